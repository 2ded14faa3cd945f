/*
 * Collects the fields of a new SMTP server and hands them to the wizard as a key/value map.
 * createControl builds a two-column grid of labelled fields and attaches validate to the JNDI
 * name, URL and port fields. A non-blank JNDI name disables the direct-connection fields and
 * completes the page. Otherwise the page is complete only when the URL is non-blank. getValues
 * reads every widget under fixed keys, so it must run after createControl.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewSMTPServerWizardPage extends WizardPage {

	private Text nameText;

	private Text jndiNameText;

	/**
	 * Number taken from the wizard's first free id and appended to the default name.
	 */
	private int index;

	private String elementTitle = WebMLElementLabelProvider.getGenericText(ISMTPServer.class);
	private Text urlText;
	private Text portText;
	private Text usernameText;
	private Text passwordText;
	private Button cryptedPswBtn;
	private Text defaultFromText;

	public NewSMTPServerWizardPage(String pageName, int index) {
		super(pageName);
		setTitle(elementTitle);
		setDescription("Create a " + elementTitle + " in the project.");
		this.index = index;
		// Since only the modify listeners call validate, Finish stays disabled until the user
		// edits the JNDI name, URL or port.
		setPageComplete(false);
	}
	
	/**
	 * Keys here must match what the SMTP server command reads. Values of fields disabled by a JNDI
	 * name are collected as well, since this method does not look at the JNDI choice.
	 */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		DialogUtils.putStringValue(nameText, "name", values);
		DialogUtils.putStringValue(jndiNameText, "jndiName", values);
		
		DialogUtils.putStringValue(urlText, "url", values);
		DialogUtils.putStringValue(portText, "port", values);
		DialogUtils.putStringValue(usernameText, "username", values);
		DialogUtils.putStringValue(passwordText, "password", values);
		// The checkbox state goes in as a boolean under "cryptedPassword", unlike the string
		// fields around it.
		DialogUtils.putBooleanValue(cryptedPswBtn, "cryptedPassword", values);
		DialogUtils.putStringValue(defaultFromText, "defaultFrom", values);
		
		return values;
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		
		Composite generalArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout generalGridLayout = new GridLayout(2, false);		
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);
		
		nameText = DialogUtils.createStringField(generalArea, "Name:");
		// For index 3 the name becomes the element title, a space, and "3". Selecting it all lets
		// the first keystroke replace the suggestion.
		nameText.setText(elementTitle + " " + index);
		nameText.setSelection(0, nameText.getText().length());		
		
		jndiNameText = DialogUtils.createStringField(generalArea, "JNDI Name:");
		// Each edit of the JNDI name re-runs validate, which switches the connection fields on or
		// off.
		jndiNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
	
		urlText = DialogUtils.createStringField(generalArea, "URL:");
		urlText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		// Port edits trigger validate too, but validate does not read the port, so any port text,
		// including empty, is accepted.
		portText = DialogUtils.createStringField(generalArea, "Port:");
		portText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		// Username, password, crypted flag and default sender have no listener and never affect
		// completeness.
		usernameText = DialogUtils.createStringField(generalArea, "Username:");
		
		passwordText = DialogUtils.createStringField(generalArea, "Password:");		
		// The echo char only masks what is shown; the text is still read in clear by getValues.
		passwordText.setEchoChar('*');
		
		cryptedPswBtn = DialogUtils.createCheckBoxField(generalArea, "Crypted:");
		
		defaultFromText = DialogUtils.createStringField(generalArea, "Default From:");
		
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
	}
	
	private void validate() {
		// isBlank treats whitespace-only text as empty, so a JNDI name of "  " still means a
		// direct connection.
		boolean useJNDI = !StringUtils.isBlank(jndiNameText.getText());
		// Both editable and enabled are switched so the fields also look greyed out, not merely
		// read-only.
		usernameText.setEditable(!useJNDI);
		passwordText.setEditable(!useJNDI);
		urlText.setEditable(!useJNDI);
		portText.setEditable(!useJNDI);
		usernameText.setEnabled(!useJNDI);
		passwordText.setEnabled(!useJNDI);
		urlText.setEnabled(!useJNDI);
		portText.setEnabled(!useJNDI);		
		// Name and Default From stay enabled in both modes.
		cryptedPswBtn.setEnabled(!useJNDI);	
		if (useJNDI) {
			setPageComplete(true);
		} else {
			// Example: JNDI blank and URL "   " gives an incomplete page; any URL with a
			// non-whitespace character completes it whatever the port holds.
			setPageComplete(!StringUtils.isBlank(urlText.getText()));				
		}
	}

}
