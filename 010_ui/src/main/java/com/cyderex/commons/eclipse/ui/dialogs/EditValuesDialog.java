/*
 * Dialog with one labelled single-line text field per distinct label, prefilled from a parallel
 * list of initial values. Every edit re-runs invokeValidation, a hook that subclasses override to
 * return a status. That status drives the message line and the OK button. On OK, computeResult
 * gathers the current texts into a label-to-text map, which becomes the only element of the
 * selection result. In adding mode the first field is editable and focused; otherwise it is
 * read-only and the second field is selected for editing.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog that allows editing a set of labelled text values.
 */
public class EditValuesDialog extends SelectionStatusDialog {

	/**
	 * Chooses between adding mode, where the first field can be typed in, and editing mode, where
	 * it is locked.
	 */
	private final boolean adding;

	private final List<String> labels;

	/**
	 * Filled while the dialog area is built; until then it is empty, so validation sees no fields.
	 */
	private final Map<String, Text> textByLabels;

	private final List<String> initialValues;

	/**
	 * Shared by all fields, so a change in any field revalidates the whole set.
	 */
	private final ModifyListener listener = new ModifyListener() {

		@Override
		public void modifyText(ModifyEvent e) {
			updateStatus(validate());
		}
	};

	public EditValuesDialog(Shell parent, boolean adding, List<String> labels,
			List<String> initialValues) {
		super(parent);
		this.adding = adding;
		this.textByLabels = Maps.newHashMap();
		this.labels = labels;
		Preconditions.checkNotNull(this.labels);
		this.initialValues = initialValues;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;

		selComponent.setLayoutData(gd);

		// Set on the GridData already attached to the component, so it still applies at layout
		// time.
		gd.minimumWidth = 450;

		return area;
	}

	private static Text createStringField(Composite parent, String labelText) {
		Label label = new Label(parent, SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText(labelText);
		Text textField = new Text(parent, SWT.SINGLE | SWT.BORDER);
		textField.setFont(parent.getFont());
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		textField.setLayoutData(gd);

		return textField;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);

		Text text0 = null;
		Text text1 = null;
		int i = 0;
		for (String label : labels) {
			// A repeated label gets no second field, but i still advances, so values stay aligned
			// with positions: labels [a, b, a, c] with values [1, 2, 3, 4] give a=1, b=2, c=4.
			if (!textByLabels.containsKey(label)) {
				Text text = createStringField(composite, label);
				textByLabels.put(label, text);

				// A null list, or one shorter than the labels, leaves the remaining fields empty.
				final String value = initialValues != null && i < initialValues
						.size() ? initialValues.get(i) : null;
				text.setText(Strings.nullToEmpty(value));
				text.addModifyListener(listener);
				if (text0 == null) {
					text0 = text;
				} else if (text1 == null) {
					text1 = text;
				}
			}
			i++;
		}

		if (text0 != null) {
			text0.setEditable(adding);
		}
		IStatus status = validate();
		if (adding) {
			if (text0 != null) {
				text0.setFocus();
			}
			updateButtonsEnableState(status);
		} else {
			// With fewer than two fields, editing mode sets no focus and no status here.
			if (text1 != null) {
				text1.selectAll();
				text1.setFocus();
				updateStatus(status);
			}
		}

		return composite;
	}

	@Override
	protected void updateButtonsEnableState(IStatus status) {
		// A null status, which the default hook returns, counts as OK, so the buttons stay
		// enabled.
		if (status == null) {
			status = Status.OK_STATUS;
		}
		super.updateButtonsEnableState(status);
	}

	@Override
	public void create() {
		super.create();
		// The OK button exists only now, so apply the initial validation to it when adding.
		if (adding) {
			updateButtonsEnableState(validate());
		}
	}

	private IStatus validate() {
		return invokeValidation(Collections.unmodifiableMap(textByLabels));
	}

	/**
	 * Returns null by default, meaning no validation; the map passed in is read-only.
	 */
	protected IStatus invokeValidation(Map<String, Text> texts) {
		return null;
	}

	@Override
	protected final void computeResult() {
		Map<String, String> values = Maps.newHashMap();
		// The HashMap gives the labels no order, so callers look values up by label.
		for (String label : textByLabels.keySet()) {
			values.put(label, textByLabels.get(label).getText());
		}
		setSelectionResult(new Object[] { values });
	}
}
