/*
 * Static helpers build the white labels and bordered text fields of the startup wizard pages. Each
 * text field is wired to the Enter-key listener and to a listener told of key presses and
 * modifications. Each username, password or serial helper adds a label and then a field, one row
 * of the credentials page's two-column grid, and tags the field with a fixed marker under the
 * TEST_ID data key. The find methods walk a visible widget tree depth-first and return the first
 * Text carrying the requested marker.
 */
package com.cyderex.commons.startup.commons.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class StartupWizardFields {

	private StartupWizardFields() {
	}

	/**
	 * Data key under which the field markers are stored; it is built from the page-part class
	 * name, not from this class.
	 */
	private static final String TEST_ID = AbstractStartupWizardPagePart.class.getName() + ".TEST_ID";
	private static final String USERNAME_FIELD_TEST_ID = "USERNAME_FIELD_TEST_ID";
	private static final String PASSWORD_FIELD_TEST_ID = "PASSWORD_FIELD_TEST_ID";
	private static final String SERIAL_FIELD_TEST_ID = "SERIAL_FIELD_TEST_ID";
	
	/**
	 * A null text leaves the label empty so the caller can set it later, as the credentials page
	 * does for its "Not registered yet?" label.
	 */
	static final Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setFont(parent.getFont());
		label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		if(text != null) label.setText(text);
		return label;
	}

	/**
	 * Both listeners are added as key listeners and the second also as a modify listener; the
	 * height hint of 15 and grabbing in both directions let the field fill its grid cell.
	 */
	static final Text createTextField(Composite parent, KeyListener enterKeyListenerAbleToFinishPressed, AbstractStartupWizardPagePart._TextFieldListener textFieldListener) {
		Text textField = new Text(parent, SWT.BORDER);
		textField.addKeyListener(enterKeyListenerAbleToFinishPressed);
		textField.addKeyListener(textFieldListener);
		textField.addModifyListener(textFieldListener);
		textField.setFont(parent.getFont());
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.heightHint = 15;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		textField.setLayoutData(gridData);
		return textField;
	}

	static final Text createUsernameField(Composite fieldsPanel, KeyListener enterKeyListenerAbleToFinishPressed,
		AbstractStartupWizardPagePart._TextFieldListener listener) {
		// username label
		Label usernameLabel = createLabel(fieldsPanel, "Username:");
		// The label is centered vertically against its field and does not grab width, so the text
		// field in the second column takes the spare space.
		usernameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		// username field
		Text textField = createTextField(fieldsPanel, enterKeyListenerAbleToFinishPressed, listener);
		textField.setData(TEST_ID, USERNAME_FIELD_TEST_ID);
		return textField;
	}

	static final Text createPasswordField(Composite fieldsPanel,
		KeyListener enterKeyListenerAbleToFinishPressed, AbstractStartupWizardPagePart._TextFieldListener listener) {
		// password label
		Label passwordLabel = createLabel(fieldsPanel, "Password:");
		passwordLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		// password field
		Text textField = createTextField(fieldsPanel, enterKeyListenerAbleToFinishPressed, listener);
		// The echo char only masks what is shown; getText still returns the typed password.
		textField.setEchoChar('*');
		textField.setData(TEST_ID, PASSWORD_FIELD_TEST_ID);
		return textField;
	}

	static final Text createSerialField(Composite fieldsPanel,
		KeyListener enterKeyListenerAbleToFinishPressed, AbstractStartupWizardPagePart._TextFieldListener listener) {
		// serial label
		Label nameLabel = createLabel(fieldsPanel, "Serial:");
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		// serial field
		Text textField = createTextField(fieldsPanel, enterKeyListenerAbleToFinishPressed, listener);
		textField.setData(TEST_ID, SERIAL_FIELD_TEST_ID);
		return textField;
	}
	
	public static final Text findUsernameField(Composite composite) {
		return findField(composite, USERNAME_FIELD_TEST_ID);
	}
	
	public static final Text findPasswordField(Composite composite) {
		return findField(composite, PASSWORD_FIELD_TEST_ID);
	}
	
	public static final Text findSerialField(Composite composite) {
		return findField(composite, SERIAL_FIELD_TEST_ID);
	}
	
	/**
	 * An invisible composite is not searched at all; under a StackLayout the hidden cards are
	 * invisible, so a search from the stack parent finds fields on the shown card only.
	 */
	private static final Text findField(Composite composite, String testId) {
		if(!composite.isVisible()) {
			return null;
		}
		for(Control ctrl : composite.getChildren()) {
			if(ctrl instanceof Composite) {
				// Nested composites are searched before the child itself is tested, and the first
				// match in child order wins; if two visible panels each hold a username field, the
				// one in the earlier child is returned.
				Text text = findField((Composite) ctrl, testId);
				if(text != null) {
					return text;
				}
			}
			// testId.equals is used, so a control with no marker (null data) simply fails the
			// test.
			if((ctrl instanceof Text) && testId.equals(ctrl.getData(TEST_ID))) {
				return (Text) ctrl;
			}
		}
		return null;
	}

}
