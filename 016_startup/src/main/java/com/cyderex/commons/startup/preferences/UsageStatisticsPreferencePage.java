/*
 * A preference page with one three-state usage-statistics checkbox bound to the startup plugin's
 * store. FieldEditorPreferencePage loads it during initialize and stores it when OK is pressed.
 */
package com.cyderex.commons.startup.preferences;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class UsageStatisticsPreferencePage extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {
    private UsageStatisticsFieldEditor enableUsageStatisticsField;

    public UsageStatisticsPreferencePage() {
	super(GRID);
	setPreferenceStore(WRUIStartupPlugin.getDefault().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
	enableUsageStatisticsField = new UsageStatisticsFieldEditor(UsageStatisticsPreferenceConstants.ENABLE_USAGE_STATISTICS, "Enable Statistics Sending", getFieldEditorParent());
	// Registering the page means toggles reach its propertyChange.
	enableUsageStatisticsField.setPropertyChangeListener(this);
	addField(enableUsageStatisticsField);
	// The help id resolves to "com.cyderex.commons.startup.UsageStatisticsPreferencePage".
	PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.cyderex.commons.startup."+getClass().getSimpleName());	
    }


    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void initialize() {
	super.initialize();
	refreshFields();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
	// Only VALUE events pass, which the editor fires on a real toggle.
	if (event.getProperty().equals(FieldEditor.VALUE)) {
	    refreshFields();
	}
    }

    private void refreshFields() {

    }
}
