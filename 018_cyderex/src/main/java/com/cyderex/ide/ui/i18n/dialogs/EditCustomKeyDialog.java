/*
 * Dialog for entering a new custom message key or editing an existing one, with its message text.
 * The key field is an ordinary text field whose validator rejects blank keys and keys already in
 * use by another entry. The message field is built by the createCustomField override as a
 * single-line text plus an edit link that opens a larger multi-line editor. getKey and getValue
 * read both fields back by their ids after the dialog closes. The title and initial focus depend
 * on whether a key is being created or edited.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.MFMultipleInputDialog;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class EditCustomKeyDialog extends MFMultipleInputDialog {

	private static final String VALUE_FIELD_ID = "VALUE";
	private static final String KEY_FIELD_ID = "KEY";
	/**
	 * True when creating a key. It picks the title, is passed on to the key field's setup, and
	 * enables auto-confirm from the multi-line editor.
	 */
	private final boolean newStateFlag;
	/**
	 * The message text control. It is assigned only inside createCustomField and is shared with
	 * the validator and the hyperlink listener created there.
	 */
	private Text text;

	public EditCustomKeyDialog(final Shell parentShell,
			final List<String> currentKeys, final boolean newStateFlag,
			final String key, final String value) {
		super(parentShell, newStateFlag ? "New Key" : "Edit Key", null);
		this.newStateFlag = newStateFlag;
		addTextField(KEY_FIELD_ID, "Key:", key, false, new Validator() {

			@Override
			public boolean validate() {
				String newText = getValue(KEY_FIELD_ID);
				// Blank keys fail. A key already in currentKeys fails unless it equals the
				// original key, so an edit may keep its own name. With currentKeys [a, b] and key
				// "a", "a" passes and "b" fails.
				if (newText == null || newText.trim().equals("")) {
					return false;
				} else if (currentKeys.contains(newText) && !key.equals(newText)) {
					return false;
				}
				return true;
			}
		}, true, newStateFlag);
		addCustomField(VALUE_FIELD_ID, "Message:", value, true, null, true,
				true);
	}

	@Override
	protected void constrainShellSize() {
		super.constrainShellSize();
		// When editing, the key is already set, so focus goes to the message field.
		if (!newStateFlag) {
			text.setFocus();
		}
	}

	@Override
	protected void createCustomField(final String id, String labelText,
			String initialValue, boolean allowEmpty, Validator validator,
			boolean enabled, boolean editable) {
		final Label label = new Label(panel, SWT.NONE);
		label.setText(labelText);
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		Composite comp = new Composite(panel, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text = new Text(comp, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Width hint in pixels that sets the preferred width of the message field.
		data.widthHint = 400;
		text.setLayoutData(data);
		text.setData("FIELD_ID", id);
		label.setSize(label.getSize().x, text.getSize().y);
		if (initialValue != null) {
			text.setText(initialValue);
		}
		// When empty input is not allowed, an extra validator rejects an empty message, and every
		// keystroke re-runs all validators.
		if (!allowEmpty) {
			validators.add(new Validator() {
				@Override
				public boolean validate() {
					return !text.getText().equals("");
				}
			});
			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(final ModifyEvent e) {
					validateFields();
				}
			});
		}
		if (validator != null) {
			validators.add(validator);
		}
		ImageHyperlink button = new ImageHyperlink(comp, SWT.NONE);
		button.setImage(MFImages.get(MFImages.Key.EDIT));
		button.setFont(JFaceResources.getDialogFont());
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		button.setLayoutData(data);
		button.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(final HyperlinkEvent e) {
				String oldValue = text.getText();
				MultiLineInputDialog editValueDialog = new MultiLineInputDialog(
						getShell(), "Edit message", null) {
					@Override
					protected int getPreferredWidthInChars() {
						return 100;
					}
				};
				editValueDialog.setHelpAvailable(false);
				// The multi-line editor opens pre-filled with the current single-line text.
				// Cancelling leaves the field unchanged.
				if (editValueDialog.open(oldValue) == Window.OK) {
					String newValue = StringUtils.defaultString(editValueDialog
							.getValue());
					if (newValue != null) {
						// The single-line text is replaced only when the edited message differs
						// from what it held.
						if (!newValue.equals(oldValue)) {
							text.setText(newValue);
						}
						// When adding a key, confirming the multi-line editor also presses OK.
						// This happens only while that button is enabled, that is, while the
						// fields pass validation.
						if (newStateFlag && getButton(IDialogConstants.OK_ID).isEnabled()) {
							buttonPressed(IDialogConstants.OK_ID);
						}
					}
				}
			}
		});
		// The message control is registered with the base dialog alongside its other field
		// controls; it was tagged earlier with its field id under the "FIELD_ID" key.
		controlList.add(text);
	}

	public String getKey() {
		return getValue(KEY_FIELD_ID);
	}

	public String getValue() {
		return getValue(VALUE_FIELD_ID);
	}
}
