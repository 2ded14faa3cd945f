/*
 * Edits runtime settings: an Apache Tomcat home directory and two name/value lists, one of crypt
 * algorithms and one of digest providers. createContents fills the controls from the preference
 * stores, and performOk writes them back. The Tomcat home is kept in MFUIPlugin's preference
 * store. Both lists use the page's own store, which init sets to WRUIPlugin's, so init must run
 * before createContents, as the workbench arranges.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class RuntimePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Text tomcatHomeText;
	private NameValueTable cryptAlgorithms;
	private NameValueTable digestProviders;

	
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.LEFT);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		
		// Create group for apache tomcat
		Group tomcatGroup = new Group(composite, SWT.NONE);
		tomcatGroup.setText("Apache Tomcat");
		tomcatGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Three columns hold the label, the text field and the Change button on one row.
		GridLayout tomcatGroupLayout = new GridLayout(3, false);
		tomcatGroup.setLayout(tomcatGroupLayout);
	    // Row 1
		DialogUtils.createLabel(tomcatGroup, "Home directory: ", SWT.NONE);
		tomcatHomeText = DialogUtils.createText(tomcatGroup);
		// Read from MFUIPlugin's store, not from the page's own store.
		tomcatHomeText.setText(MFUIPlugin.getDefault().getPreferenceStore()
				.getString("RUNTIME_TOMCAT_HOME"));
		Button changeButton = new Button(tomcatGroup, SWT.NONE);
		changeButton.setText("Change...");
		changeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Browsing starts at the path already in the text field; open returns null on
				// cancel, which leaves the field unchanged.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				dialog.setMessage("Select the Apache Tomcat home directory");
				dialog.setFilterPath(tomcatHomeText.getText());
				String dir = dialog.open();
				if (dir != null) {
					tomcatHomeText.setText(dir);
				}
			}
		});
		
		// Encryption algorithms
		String algorithms = getPreferenceStore().getString("RUNTIME_CRYPTALGORITHMS");
		// Each table is given its stored string through setInput after createControl builds its
		// widgets. It returns the edited string through getNewPreferenceValue, which performOk
		// saves.
		cryptAlgorithms = new NameValueTable("Crypt Algorithms", "Algorithm", "Class Name", 2);
		cryptAlgorithms.setValidateJavaClassNames(true);
		cryptAlgorithms.createControl(composite);
		cryptAlgorithms.setInput(algorithms);
		
		// Digest providers
		algorithms = getPreferenceStore().getString("RUNTIME_DIGEST_PROVIDERS");
		digestProviders = new NameValueTable("Digest Providers", "Provider", "Class Name", 1);
		digestProviders.setValidateJavaClassNames(true);
		digestProviders.createControl(composite);
		digestProviders.setInput(algorithms);
		
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.ui." + getClass().getSimpleName());
		
		return new Composite(composite, SWT.NONE);
	}

	public boolean performOk() {
		// A blank field, such as "" or only spaces, is not saved, so the stored home directory
		// keeps its previous value.
		String newValue = tomcatHomeText.getText();
		if (!StringUtils.isBlank(newValue)) {
			MFUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_TOMCAT_HOME", newValue);
		}
		
		// Both lists are written every time, even when unchanged.
		newValue = cryptAlgorithms.getNewPreferenceValue();
		getPreferenceStore().setValue("RUNTIME_CRYPTALGORITHMS", newValue);
		
		newValue = digestProviders.getNewPreferenceValue();
		getPreferenceStore().setValue("RUNTIME_DIGEST_PROVIDERS", newValue);
		
		return true;
	}
	
	public void performApply() {
		performOk();
	}

	public void performDefaults() {
		tomcatHomeText.setText(MFUIPlugin.getDefault().getPreferenceStore()
				.getString("RUNTIME_TOMCAT_HOME"));
		
		String algorithms = getPreferenceStore().getString("RUNTIME_CRYPTALGORITHMS");
		cryptAlgorithms.setInput(algorithms);
		
		algorithms = getPreferenceStore().getString("RUNTIME_DIGEST_PROVIDERS");
		digestProviders.setInput(algorithms);
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
	}

}
