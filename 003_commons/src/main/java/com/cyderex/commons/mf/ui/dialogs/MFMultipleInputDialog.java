/*
 * Collects field declarations first and builds the widgets only when the dialog area is created.
 * addTextField and addCustomField record FieldSummary entries. createDialogArea turns each entry,
 * in order, into a label and a control in a two-column panel, and each control's validators go
 * into one pool. Every text change re-runs validateFields, and the first run happens once the OK
 * button exists. okPressed copies each control's text into valueMap before the dialog closes, so
 * getValue answers from the live widget while it exists and from the map afterwards.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog asking for several values, one labelled field each. The fields are declared before
 * the dialog opens; OK is enabled only while every field's validators accept its text, and the
 * values stay readable by field id once the dialog has closed.
 */
public class MFMultipleInputDialog extends Dialog {

	/**
	 * Accepts or rejects the current text of a field.
	 */
	public interface Validator {
		/**
		 * Takes no arguments and is called after every change to any field. An implementation must
		 * read the widget it checks by itself.
		 */
		boolean validate();
	}

	/** Key of the field id in the data of each field's control. */
	protected static final String FIELD_ID = "FIELD_ID";

	/**
	 * May be null; the shell title is then left as it is.
	 */
	private final String title;

	/**
	 * May be null; the dialog then shows no message label.
	 */
	private final String message;

	/**
	 * Read only in createDialogArea. A field declared after the dialog area exists is never shown.
	 */
	private final List<FieldSummary> fieldList = new ArrayList<FieldSummary>();

	/** The controls holding the values, each with its field id as data {@link #FIELD_ID}. */
	protected final List<Control> controlList = new ArrayList<Control>();

	/**
	 * The validators of all fields in one pool. A single rejecting validator disables OK for the
	 * whole dialog.
	 */
	protected final List<Validator> validators = new ArrayList<Validator>();

	/**
	 * Filled at OK with each control's text, keyed by field id. When two fields share an id, the
	 * later control's text wins.
	 */
	private final Map<String, String> valueMap = new HashMap<String, String>();

	/** The composite the fields are created in. */
	protected Composite panel;

	public MFMultipleInputDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		this.title = title;
		this.message = message;
		// Adds resizing to the default shell style, so the text fields can widen with the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * One field declaration, kept until the widgets are built. custom sends creation to
	 * createCustomField instead of createTextField.
	 */
	private static final class FieldSummary {
		final boolean custom;
		final String id;
		final String label;
		final String initialValue;
		final boolean allowEmpty;
		final Validator validator;
		final boolean enabled;
		final boolean editable;

		FieldSummary(boolean custom, String id, String label, String initialValue, boolean allowEmpty,
				Validator validator, boolean enabled, boolean editable) {
			this.custom = custom;
			this.id = id;
			this.label = label;
			this.initialValue = initialValue;
			this.allowEmpty = allowEmpty;
			this.validator = validator;
			this.enabled = enabled;
			this.editable = editable;
		}
	}

	public void addTextField(String id, String label, String initialValue, boolean allowEmpty, Validator validator) {
		// A field declared this way is enabled and editable.
		addTextField(id, label, initialValue, allowEmpty, validator, true, true);
	}

	public void addTextField(String id, String label, String initialValue, boolean allowEmpty, Validator validator,
			boolean enabled, boolean editable) {
		fieldList.add(new FieldSummary(false, id, label, initialValue, allowEmpty, validator, enabled, editable));
	}

	/**
	 * A field that {@link #createCustomField} creates.
	 */
	public void addCustomField(String id, String label, String initialValue, boolean allowEmpty, Validator validator,
			boolean enabled, boolean editable) {
		fieldList.add(new FieldSummary(true, id, label, initialValue, allowEmpty, validator, enabled, editable));
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		if (message != null) {
			Label messageLabel = new Label(container, SWT.WRAP);
			messageLabel.setText(message);
			messageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		panel = new Composite(container, SWT.NONE);
		// Two columns hold a label and its control on each row. A custom field that creates more
		// or fewer than two controls shifts every row after it.
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Fields are created in declaration order, which is also the order of controlList.
		for (FieldSummary field : fieldList) {
			if (field.custom) {
				createCustomField(field.id, field.label, field.initialValue, field.allowEmpty, field.validator,
						field.enabled, field.editable);
			} else {
				createTextField(field.id, field.label, field.initialValue, field.allowEmpty, field.validator,
						field.enabled, field.editable);
			}
		}
		applyDialogFont(container);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The OK button exists only after the base class has built the button bar. Validating here
		// sets OK's first state from the initial values.
		validateFields();
	}

	protected void createTextField(String id, String labelText, String initialValue, boolean allowEmpty,
			Validator validator, boolean enabled, boolean editable) {
		Label label = new Label(panel, SWT.NONE);
		label.setText(labelText);
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		final Text text = new Text(panel, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The width hint keeps a field from collapsing to the width of a short initial value.
		data.widthHint = 200;
		text.setLayoutData(data);
		text.setData(FIELD_ID, id);
		if (initialValue != null) {
			// The initial text is set before the modify listener is added, so filling the field
			// does not start a validation while the dialog is being built.
			text.setText(initialValue);
		}
		text.setEnabled(enabled);
		text.setEditable(editable);
		// A required field adds its own length check. An empty text then disables OK, while a
		// single space counts as filled because nothing is trimmed.
		if (!allowEmpty) {
			validators.add(new Validator() {
				public boolean validate() {
					return text.getText().length() > 0;
				}
			});
		}
		// The caller's validator is added after the emptiness check, so both must accept.
		if (validator != null) {
			validators.add(validator);
		}
		// Any edit re-checks every validator of the dialog, not only this field's.
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateFields();
			}
		});
		// Registers the control for okPressed and getValue. Its FIELD_ID data is the lookup key.
		controlList.add(text);
	}

	/**
	 * Creates a field declared by {@link #addCustomField}; by default a text field.
	 */
	protected void createCustomField(String id, String labelText, String initialValue, boolean allowEmpty,
			Validator validator, boolean enabled, boolean editable) {
		createTextField(id, labelText, initialValue, allowEmpty, validator, enabled, editable);
	}

	/**
	 * Enables OK only while every validator accepts.
	 */
	public void validateFields() {
		// Returns early before the button bar exists, when getButton gives null.
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok == null) {
			return;
		}
		// Stops at the first rejecting validator, so later validators are not run once OK is
		// disabled.
		for (Validator validator : validators) {
			if (!validator.validate()) {
				ok.setEnabled(false);
				return;
			}
		}
		ok.setEnabled(true);
	}

	@Override
	protected void okPressed() {
		for (Control control : controlList) {
			// Must run before super.okPressed, which closes the dialog and disposes the controls.
			// A control that is not a Text stores null.
			valueMap.put((String) control.getData(FIELD_ID), getText(control));
		}
		super.okPressed();
	}

	/**
	 * The current text of the field, or once the dialog has been closed with OK, the text it had
	 * then; null for an unknown id.
	 */
	public String getValue(String id) {
		for (Control control : controlList) {
			// Skipping disposed controls sends lookups after closing to valueMap. The id must not
			// be null, because equals is called on it.
			if (!control.isDisposed() && id.equals(control.getData(FIELD_ID))) {
				return getText(control);
			}
		}
		// An unknown id gives null. After Cancel the controls are disposed and the map was never
		// filled, so every id gives null.
		return valueMap.get(id);
	}

	private static String getText(Control control) {
		// Only Text controls have a value here. A custom field with another control type always
		// reads as null.
		return control instanceof Text ? ((Text) control).getText() : null;
	}
}
