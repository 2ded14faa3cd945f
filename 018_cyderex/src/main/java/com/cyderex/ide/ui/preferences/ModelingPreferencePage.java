/*
 * Edits general modeling-editor options: a default locale and five checkboxes. The locale and
 * three of the checkboxes use the page's own WRUIPlugin store; highlight and Quartz-table ignoring
 * use MFUIPlugin's store. The constructor parses the stored locale, and createContents builds one
 * group per option and seeds each checkbox from the store that owns its key. The Change button
 * only updates the locale field and its text. performOk writes everything back, and
 * performDefaults resets the controls from each store's defaults without saving.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.i18n.dialogs.LocaleSelectionDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 *  Global preferences for Modeling editor
 *
 */
public class ModelingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Current choice, built from a stored "language_country" or "language" string and written back
	 * only in performOk.
	 */
	private Locale locale;
	/**
	 * Last locale returned by the dialog; it is compared with the previous locale before being
	 * adopted.
	 */
	private Locale newInfo;
	/**
	 * Read-only display of the locale as its English language name followed by the country in
	 * brackets.
	 */
	private Text text;
	private Button autoplacement;
	private Button ignoreQuartzTables;
	private Button urlKeywords;
	private Button oldValiationFramework;
	private Button highlight;

	/**
	 * Create the preference page
	 */
	public ModelingPreferencePage() {
		super();
		
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
		String storedValue = getPreferenceStore().getString("MODELING_LOCALE");
		// "en_US" splits into two parts and gives Locale("en", "US"), and "de" gives a
		// language-only Locale. Any other count uses only the first part, so "en_US_x" keeps just
		// "en".
		String[] values = StringUtils.split(storedValue, "_");
		if(values.length==2){
			locale = new Locale(values[0], values[1]);		
		} else{
			locale = new Locale(values[0]);		
		}
	}

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(1, false);
		composite.setLayout(glComposite);
		GridData gdComposite = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		composite.setLayoutData(gdComposite);
		
		Group localeGroup = createGroup(composite, "Locale");
		GridLayout gl = new GridLayout(3, false);
		localeGroup.setLayout(gl);
		
		DialogUtils.createLabel(localeGroup, "Default Locale: ", SWT.NONE);
		
		text = DialogUtils.createText(localeGroup);
		text.setEditable(false);
		// Locale("en", "US") shows "English [United States]"; a language-only locale shows empty
		// brackets.
		text.setText(locale.getDisplayLanguage(Locale.ENGLISH) + " ["+ locale.getDisplayCountry(Locale.ENGLISH)+"]");
		
		Button button = new Button(localeGroup, SWT.NONE);
		button.setText("Change...");
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Locale oldLocale = locale;
				// The dialog starts from the current locale, and only the first element of its
				// result is used.
				LocaleSelectionDialog selDialog = new LocaleSelectionDialog(locale, null, getShell());
				int res = selDialog.open();
				if (res == Dialog.OK) {
					List<?> newInfos = Arrays.asList(selDialog.getResult());
					newInfo = (Locale)newInfos.get(0);
					// An unchanged choice leaves both the field and the text as they were.
					if (!newInfo.equals(oldLocale)) {
						text.setText(newInfo.getDisplayLanguage(Locale.ENGLISH)+" ["+newInfo.getDisplayCountry(Locale.ENGLISH)+"]");
						locale = newInfo;
					}                    		
				}
			}
		});
		
		Group layoutGroup = createGroup(composite, "Layout");
		GridLayout glLayout = new GridLayout(1, false);
		layoutGroup.setLayout(glLayout);

		autoplacement = new Button(layoutGroup, SWT.CHECK);
		autoplacement.setText("Place units in grid automatically");
		autoplacement.setSelection(getPreferenceStore().getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT"));

		Group editingGroup = createGroup(composite, "Editing");
		GridLayout glEditing = new GridLayout(1, false);
		editingGroup.setLayout(glEditing);

		highlight = new Button(editingGroup, SWT.CHECK);
		highlight.setText("Enable highlight objects on mouse over");
		// This option and the Quartz one live in MFUIPlugin's store, so performOk and
		// performDefaults must use that same store for these keys.
		highlight.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_ENABLE_HIGHLIGHT"));

		Group jobStoreGroup = createGroup(composite, "Database Synchronization");
		GridLayout glJobStore = new GridLayout(1, false);
		jobStoreGroup.setLayout(glJobStore);

		ignoreQuartzTables = new Button(jobStoreGroup, SWT.CHECK);
		ignoreQuartzTables.setText("Ignore Quartz tables");
		ignoreQuartzTables.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getBoolean("IGNORE_QUARTZ_TABLES"));

		Group urlKeywordsGroup = createGroup(composite, "URL Keywords");
		GridLayout glUrlKeywordsGroup=new GridLayout(1, false);
		urlKeywordsGroup.setLayout(glUrlKeywordsGroup);
		urlKeywords = new Button(urlKeywordsGroup, SWT.CHECK);
		urlKeywords.setText("Show URL keyword properties");
		urlKeywords.setSelection(getPreferenceStore().getBoolean("MODELING_SHOW_URL_KEYWORDS"));

		Group oldValiationFrameworkGroup = createGroup(composite, "Validation Framework");
		GridLayout glValiationFrameworkGroup=new GridLayout(1, false);
		oldValiationFrameworkGroup.setLayout(glValiationFrameworkGroup);
		oldValiationFramework = new Button(oldValiationFrameworkGroup, SWT.CHECK);
		oldValiationFramework.setText("Enable old validation framework");
		oldValiationFramework.setSelection(getPreferenceStore().getBoolean("ENABLE_OLD_VALIDATION_FRAMEWORK"));



		return composite;
	}
	
	private Group createGroup(Composite parent, String title){
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		GridData gdGroup = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		group.setLayoutData(gdGroup);
		return group;
	}

	@Override
	public boolean performOk() {
		// Rebuilds the form the constructor parses, so Locale("en", "US") is stored as "en_US" and
		// a language-only locale as its language code.
		String value = "";
		if(locale.getCountry()!=""){
			value=(locale.getLanguage()+"_"+locale.getCountry());	
		} else{
			value=(locale.getLanguage());	
		}
		getPreferenceStore().setValue("MODELING_LOCALE", value);
		// Each checkbox state is saved as a boolean under the key it was read from.
		getPreferenceStore().setValue("MODELING_LAYOUT_UNIT_AUTOPLACEMENT", autoplacement.getSelection());
		MFUIPlugin.getDefault().getPreferenceStore().setValue("MODELING_ENABLE_HIGHLIGHT", highlight.getSelection());
		MFUIPlugin.getDefault().getPreferenceStore().setValue("IGNORE_QUARTZ_TABLES", ignoreQuartzTables.getSelection());
		getPreferenceStore().setValue("MODELING_SHOW_URL_KEYWORDS", urlKeywords.getSelection());
		getPreferenceStore().setValue("ENABLE_OLD_VALIDATION_FRAMEWORK", oldValiationFramework.getSelection());
		// Returning true lets the page close.
		return true;
	}

	@Override
	public void performApply() {
		// Apply saves exactly as OK does.
		performOk();
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	public void performDefaults() {
		// The default locale is parsed with the same split rule as the constructor.
		String storedValue = getPreferenceStore().getDefaultString("MODELING_LOCALE");
		String[] values = StringUtils.split(storedValue, "_");
		Locale defaultLocale = new Locale("");
		if(values.length==2){
			defaultLocale = new Locale(values[0], values[1]);		
		} else{
			defaultLocale = new Locale(values[0]);		
		}
		// Only the fields and checkboxes are reset here; they reach the store on OK or Apply.
		locale = defaultLocale;
		text.setText(defaultLocale.getDisplayLanguage(Locale.ENGLISH)+"["+defaultLocale.getDisplayCountry(Locale.ENGLISH)+"]");
		
		autoplacement.setSelection(getPreferenceStore().getDefaultBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT"));
		// Each default is read from the store that owns its key, matching createContents and
		// performOk.
		highlight.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getDefaultBoolean("MODELING_ENABLE_HIGHLIGHT"));
		ignoreQuartzTables.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getDefaultBoolean("IGNORE_QUARTZ_TABLES"));
		urlKeywords.setSelection(getPreferenceStore().getDefaultBoolean("MODELING_SHOW_URL_KEYWORDS"));
		oldValiationFramework.setSelection(getPreferenceStore().getDefaultBoolean("ENABLE_OLD_VALIDATION_FRAMEWORK"));
	}

}
