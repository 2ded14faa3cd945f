/*
 * Collects the settings for one JDBC database connection as a wizard page and hands them back as a
 * string-keyed map through getValues. The optional flag chooses between two forms: a named
 * design-time connection, or a run-time connection that has a runtime-properties checkbox, JNDI
 * name and connection count instead of the name field. Picking a database type fills in its sample
 * URL and enables the verify button, which runs an Ant script against the typed settings and
 * reports its XML result in a dialog. The widgets exist only after createControl, so getValues
 * must be called after it.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBConfig;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.eclipse.osgi.Bundles;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class NewDatabaseWizardPage extends WizardPage {
	/**
	 * Used three ways: as the pre-filled connection count text, as the fallback passed to
	 * putIntegerValue, and as the stored count when no type is chosen.
	 */
	private static final int DEFAULT_CONN_COUNT = 5;
	/**
	 * True builds the run-time form: no name field, but the runtime-properties checkbox, JNDI name
	 * and connection count. Fields belonging only to the other form stay null.
	 */
	private boolean optional;
	private Button rtPropsCheckbox;
	private Text nameText;
	private Combo typeCombo;
	private Text urlText;
	private Text sampleURLText;
	private Text usernameText;
	private Text passwordText;
	private Button cryptedPswBtn;
	private Text connCountText;
	private Text jndiNameText;
	private Button verifyButton;

	public NewDatabaseWizardPage(String pageName, boolean optional) {
		super(pageName);
		this.optional = optional;
		if (!optional) {
			setTitle("Create Database Connection");
			setDescription("Configure the JDBC-enabled database connection");
		} else {
			setTitle("Create Run-Time Database Connection");
			setDescription("Configure the run-time JDBC-enabled database connection");
		}
		
		// The page stays incomplete until createControl has built the widgets and marks it
		// complete.
		setPageComplete(false);
	}

	/**
	 * Reads the widgets into a map. A non-empty type copies every connection field. A blank type,
	 * which is the first combo entry, stores empty strings and the default count instead, so those
	 * keys are still filled. The name key is read from nameText, which only the non-optional form
	 * creates.
	 */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		if (this.optional) {
			DialogUtils.putBooleanValue(this.rtPropsCheckbox, "runtimeProperties", values);
		}
		DialogUtils.putStringValue(this.nameText, "name", values);
		if (!this.typeCombo.getText().equals("")) {
			values.put("type", this.typeCombo.getText());
			DialogUtils.putStringValue(this.urlText, "url", values);
			DialogUtils.putStringValue(this.usernameText, "username", values);
			DialogUtils.putStringValue(this.passwordText, "password", values);
			DialogUtils.putBooleanValue(this.cryptedPswBtn, "cryptedPassword", values);
			// With Crypted checked, cryptedPassword is overwritten with the string "true",
			// replacing what putBooleanValue stored. A non-null, non-empty password is then
			// replaced by its PasswordHelper encryption; an empty one is left as it is.
			if (this.cryptedPswBtn.getSelection()) {
				values.put("cryptedPassword", "true");
				String psw = (String) values.get("password");
				if (psw != null && !psw.equals("")) {
					psw = PasswordHelper.encrypt(psw);
					values.put("password", psw);
				}
			}
			DialogUtils.putIntegerValue(this.connCountText, "connectionCount", values, DEFAULT_CONN_COUNT);
			DialogUtils.putStringValue(this.jndiNameText, "jndiName", values);
		} else {
			values.put("type", "");
			values.put("url", "");
			values.put("username", "");
			values.put("password", "");
			values.put("cryptedPassword", "");
			values.put("connectionCount", DEFAULT_CONN_COUNT);
			values.put("jndiName", "");
		}
		return values;
	}

	public void createControl(Composite parent) {

		// create the top level composite for the dialog area
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		// create a two-column composite without margins
		Composite generalArea = new Composite(topLevel, SWT.NONE);
		generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);
				
		
		// The Name field is created only in the design-time form.
		if (!this.optional) {
			this.nameText = DialogUtils.createStringField(generalArea, "Name:");
			this.nameText.setText("Database 1");
		}
		
		final IDBConfig dbConfig = DBPlugin.getDefault().getDBConfig();
		List dbTypes = dbConfig.getDBTypes();
		// A blank entry goes first so the combo can mean "no connection type"; the initial
		// capacity counts that extra slot.
		List<String> dbTypeNames = new ArrayList<String>(dbTypes.size() + 1);
		dbTypeNames.add("");
		Iterator i = dbTypes.iterator();
		while (i.hasNext()) {
			dbTypeNames.add(((IDBType) i.next()).getName());
		}
		
		// Run-time-only fields; the connection count starts as "5".
		if (this.optional) {
			this.rtPropsCheckbox = DialogUtils.createCheckBoxField(generalArea, "Runtime Properties");
			this.jndiNameText = DialogUtils.createStringField(generalArea, "JNDI Name:");
			this.connCountText = DialogUtils.createStringField(generalArea, "Nr. of Connections:");
			this.connCountText.setText(Integer.toString(DEFAULT_CONN_COUNT));
		}
		this.typeCombo = DialogUtils.createComboField(generalArea, "Type:", dbTypeNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		
		this.urlText = DialogUtils.createStringField(generalArea, "URL:");
		
		this.sampleURLText = DialogUtils.createStringField(generalArea, "Sample URL:");
		// Read-only; it is filled by the type combo listener below.
		this.sampleURLText.setEditable(false);
		
		this.usernameText = DialogUtils.createStringField(generalArea, "Username:");
		this.passwordText = DialogUtils.createStringField(generalArea, "Password:");
		this.passwordText.setEchoChar('*');
		this.cryptedPswBtn = DialogUtils.createCheckBoxField(generalArea, "Crypted:");
		this.verifyButton = DialogUtils.createButton(generalArea,"Verify the Connection..");
		
		// Verify stays off until a known type is picked, because testConnection looks up the
		// driver details by the combo text.
		this.verifyButton.setEnabled(false);
		this.verifyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				testConnection(dbConfig);
			}
		});
		// For a known type, show its sample URL and allow verification. For a blank or unknown
		// name, clear the sample and disable verification.
		this.typeCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				IDBType dbType = dbConfig.getDBTypeByName(NewDatabaseWizardPage.this.typeCombo.getText());
				if (dbType != null) {
					NewDatabaseWizardPage.this.sampleURLText.setText(dbType.getSampleURL());
					NewDatabaseWizardPage.this.verifyButton.setEnabled(true);
				} else {
					NewDatabaseWizardPage.this.sampleURLText.setText("");
					NewDatabaseWizardPage.this.verifyButton.setEnabled(false);
				}
			}
		});
		// In the run-time form the checkbox starts cleared, and each click or JNDI keystroke
		// reruns adjustPropertyEnabledState. The direct call here makes the form open with the
		// connection fields disabled.
		if (optional) {
			this.rtPropsCheckbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					adjustPropertyEnabledState();
				}
			});
			this.rtPropsCheckbox.setSelection(false);
			this.jndiNameText.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					adjustPropertyEnabledState();
				}
			});
			adjustPropertyEnabledState();
		}
		// The page counts as complete as soon as the controls exist; no field is validated.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		// The help id is built from the class name, giving
		// "com.cyderex.ide.ui.NewDatabaseWizardPage".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, "com.cyderex.ide.ui." + getClass().getSimpleName());
	}

	/**
	 * Checks the typed settings by running the default target of SQL.xml, taken from the
	 * com.cyderex.commons.db bundle, in an in-process Ant project, with every setting passed as a
	 * user property. The script is expected to write its result XML to outputPath. A DBError root
	 * shows its ErrorMessage and StackTrace; any other root shows a success message. Any
	 * exception, whether from Ant, file access or XML parsing, goes to the same error dialog.
	 */
	private void testConnection(IDBConfig dbConfig) {
		File outputFile = null;
		try {
			Map<String, String> properties = new HashMap<String, String>();
			// The temp file is marked for deletion on exit and is also deleted in the finally
			// block.
			outputFile = File.createTempFile("wrdb", ".xml");
			outputFile.deleteOnExit();
			properties.put("outputPath", outputFile.getAbsolutePath());
			// Each commons library plugin directory is exposed as "<pluginId>.dir". A bundle whose
			// directory cannot be resolved simply gets no property.
			for (String pluginId : CydeRexClassPath.getCommonsLibPluginIds()) {
				Bundle bundle = Platform.getBundle(pluginId);
				try {
					File libDir = Bundles.getDirectory(bundle);
					properties.put(pluginId + ".dir", libDir.getAbsolutePath());
				} catch (IOException e) {
				}
			}
			IDBType dbType = dbConfig.getDBTypeByName(this.typeCombo.getText());
			properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
			// A type with no driver file names still passes dummy.jar, so this property is never
			// empty.
			properties.put("driverFiles", StringUtils.defaultIfEmpty(dbType.getDriverFileNames(), "dummy.jar"));
			properties.put("driverClass", dbType.getDriverClass());
			properties.put("url", this.urlText.getText());
			properties.put("username", this.usernameText.getText());
			// The password is passed exactly as typed, whether or not Crypted is checked.
			properties.put("password", this.passwordText.getText());
			Bundle commonsDBBundle = Platform.getBundle("com.cyderex.commons.db");
			URL antScriptURL = FileLocator.toFileURL(commonsDBBundle.getEntry("SQL.xml"));
			File antScriptFile = new File(antScriptURL.getFile());
			Project project = new Project();
			project.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			// The user properties are set before parsing so the script sees them; ant.file names
			// the script itself.
			for (Map.Entry<String, String> prop : properties.entrySet())
				project.setUserProperty(prop.getKey(), prop.getValue());
			project.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
			helper.parse(project, antScriptFile);
			project.executeTarget(project.getDefaultTarget());
			SAXReader saxReader = new SAXReader();
			Document outputDoc = saxReader.read(outputFile);
			Element rootElem = outputDoc.getRootElement();
			if (rootElem != null && rootElem.getName().equals("DBError")) {
				Element message = (Element) rootElem.selectSingleNode("ErrorMessage");
				Element stackTrace = (Element) rootElem.selectSingleNode("StackTrace");
				ExceptionDialog.openException(Workbenches.getActiveShell(), "Connection Problems",
						"An exception occurred opening the database connection.", message.getText(), stackTrace.getText());
			} else
				MessageDialog.openInformation(Workbenches.getActiveShell(), "Connection Success",
						"Connection successfully verified.");
		} catch (Exception e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Connection Problems",
					"An exception occurred opening the database connection.", e);
		} finally {
			outputFile.delete();
		}
	}


	/**
	 * The runtime-properties checkbox enables the JNDI field. The connection fields are enabled
	 * only when the box is checked and the JNDI name is empty; for example, a checked box with the
	 * JNDI name jdbc/app disables them all. Verify also needs a non-blank type. It uses fields
	 * that only the run-time form creates.
	 */
	private void adjustPropertyEnabledState() {
		this.jndiNameText.setEnabled(this.rtPropsCheckbox.getSelection());
		boolean enabled = this.jndiNameText.getText().equals("") && this.rtPropsCheckbox.getSelection();
		this.typeCombo.setEnabled(enabled);
		this.sampleURLText.setEnabled(enabled);
		this.urlText.setEnabled(enabled);
		this.usernameText.setEnabled(enabled);
		this.passwordText.setEnabled(enabled);
		this.cryptedPswBtn.setEnabled(enabled);
		this.connCountText.setEnabled(enabled);
		this.verifyButton.setEnabled(enabled && !this.typeCombo.getText().equals(""));
	}

}
