/*
 * Shows a single instruction label as a top-level preferences page, registers a context-help id
 * for it, and binds the page to the startup plugin's preference store.
 */
package com.cyderex.commons.startup.preferences;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class GeneralPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage {

    @Override
    protected Control createContents(Composite parent) {
	DialogUtils.createLabel(parent, "Expand the tree to edit CydeRex preferences.", SWT.NONE);
	// The help id is the prefix plus the class's simple name, giving
	// "com.cyderex.ide.ui.GeneralPreferencePage" here.
	PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyderex.ide.ui."+getClass().getSimpleName());	
	// The label goes straight into parent, so the composite returned as the page's control stays
	// empty.
	return new Composite(parent, SWT.NONE);
    }

    @Override
    public void init(IWorkbench workbench) {
	setPreferenceStore(WRUIStartupPlugin.getDefault().getPreferenceStore());
    }
}
