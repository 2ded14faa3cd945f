/*
 * Edits a name and a second value in a two-field dialog, checking the value as a Java class name
 * when validateJavaClass is set. The dialog works on a copy of the caller's two-string array. Each
 * field's modify listener writes its text into that copy and reruns validate, storing the outcome
 * in isValid. getResult then returns the copy, or null when the last check failed. fieldNames
 * gives the two labels and dialogInput the starting texts, both read at indexes 0 and 1.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class EditNameValueDialog extends SelectionStatusDialog {

	private String[] dialogInput;
	private String[] fieldNames;
	private Text nameText;
	private Text classText;
	private boolean isValid = true;
	private boolean validateJavaClass;

	public EditNameValueDialog(Shell parent, String[] dialogInput, String[] fieldNames,
			boolean add, boolean validateJavaClass) {
		super(parent);
		setTitle((add ? "New " : "Edit ") + " Preference");
		// Cloned so that edits in the fields do not write into the caller's array; this copy is
		// what getResult returns.
		this.dialogInput = (String[]) ArrayUtils.clone(dialogInput);
		this.fieldNames = fieldNames;
		this.validateJavaClass = validateJavaClass;
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		// Set after setLayoutData, and still in effect because the layout holds this same GridData
		// object.
		gd.minimumWidth = 450;
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 7;
		layout.marginWidth = 7;
		composite.setLayout(layout);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		nameText = DialogUtils.createStringField(composite, fieldNames[0]);
		nameText.setText(dialogInput[0]);
		classText = DialogUtils.createStringField(composite, fieldNames[1]);
		classText.setText(dialogInput[1]);
		nameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// The fields are copied into the result array on every modification, so the array
				// mirrors the text as edited.
				dialogInput[0] = nameText.getText();
				isValid = validate();
			}
		});
		classText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				dialogInput[1] = classText.getText();
				isValid = validate();
			}
		});
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."
				+ this.getClass().getSimpleName());
		return composite;
	}

	/**
	 * A blank name fails first, before the class field's colour is touched. With class checking
	 * on, a class name with a bad character turns red and fails; otherwise it is drawn black and
	 * fails only when blank. For example, "java.util.List" passes, "my class" fails on the space,
	 * and "" passes the character check but fails as blank.
	 */
	protected boolean validate() {
		String name = nameText.getText();
		if (StringUtils.isBlank(name)) {
			return false;
		}
		if (validateJavaClass) {
			String className = classText.getText();
			if (!isValidClassName(className)) {
				classText.setForeground(JFaceColors.getErrorText(classText.getDisplay()));
				return false;
			} else {
				classText.setForeground(ColorConstants.black);
				if (StringUtils.isBlank(className)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks each character on its own, allowing Java identifier characters and dots. Position is
	 * not checked, and an empty string passes because the loop never runs.
	 */
	protected boolean isValidClassName(String className) {
		for (int i = 0; i < className.length(); i++) {
			char c = className.charAt(i);
			if (!(Character.isJavaIdentifierPart(c) || c == '.')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Empty because getResult is overridden to hand back the edited array directly.
	 */
	protected void computeResult() {
	}

	public Object[] getResult() {
		// isValid starts true and changes only when a field is modified, so with no editing the
		// initial values are returned as they came.
		if (isValid) {
			return dialogInput;
		}
		return null;
	}
}
