/*
 * Shows a read-only summary of the unit chosen on the earlier import page and decides whether the
 * wizard may finish. Nothing is read when the page is built. Each time the page becomes visible it
 * copies the unit name, version and author out of the shared wizard context map, then checks the
 * name against the selected target project. The page stays incomplete until that check passes, so
 * Finish depends on the result of the most recent showing of this page.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

public class WR5ImportUnitSummaryWizardPage extends WizardPage {

	private StringFieldEditor nameEditor;
	private StringFieldEditor versionEditor;
	private StringFieldEditor authorEditor;
	/**
	 * Map shared with the wizard and its first page; this page only reads the keys "unitName",
	 * "version", "author" and "project".
	 */
	private Map<String, Object> wizardContext; 
	
	public WR5ImportUnitSummaryWizardPage(String pageName,
			IStructuredSelection selection,
			Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		setTitle("Import CydeRex Unit");
		setDescription("Summary of the CydeRex unit");
		setPageComplete(false);
		setErrorMessage(null);
	}
	
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.FILL_BOTH));
		topLevel.setFont(parent.getFont());

		Group summary = new Group(topLevel, SWT.NONE);
        summary.setText("Summary");
        summary.setLayout(new GridLayout());
        summary.setLayoutData(new GridData(GridData.FILL_BOTH));

        nameEditor = new StringFieldEditor("unitName", "Unit Name: ", summary);
        // Each text field is made read-only so the summary always shows the values from the
        // context rather than user edits.
        nameEditor.getTextControl(summary).setEditable(false);

        versionEditor = new StringFieldEditor("version", "Version: ", summary);
        versionEditor.getTextControl(summary).setEditable(false);

        authorEditor = new StringFieldEditor("author", "Author: ", summary);
        authorEditor.getTextControl(summary).setEditable(false);
        
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						topLevel,
						new StringBuilder("com.cyderex.ide.units.").append(
								getClass().getSimpleName()).toString());
	}

	@Override
	public void setVisible(boolean visible) {
		// Values are refreshed only when the page is shown, never when it is hidden, so they
		// reflect whatever the first page last put in the context; missing or empty entries show
		// as an empty string.
		if (visible) {
			String unitName = StringUtils.defaultIfEmpty((String)wizardContext.get("unitName"), "");
			nameEditor.setStringValue(unitName);
			versionEditor.setStringValue(StringUtils.defaultIfEmpty((String)wizardContext.get("version"), ""));
			authorEditor.setStringValue(StringUtils.defaultIfEmpty((String)wizardContext.get("author"), ""));
			// Because defaultIfEmpty turns a missing name into "", unitName is never null here, so
			// whether the checks run depends only on a project having been chosen.
			validateUnit((IProject)wizardContext.get("project"), unitName);
		}
		super.setVisible(visible);
	}
	
	private void validateUnit(IProject targetProject, String unitName){
		// With no project the method skips both checks and marks the page complete.
		if (targetProject != null && unitName != null){
			// The unit name must be a legal workspace folder name, since the wizard later opens
			// the unit under Units/<name>/ in the project.
			IStatus nameStatus = ResourcesPlugin.getWorkspace().validateName(unitName, IResource.FOLDER);
			if (!nameStatus.isOK()){
				setErrorMessage(new StringBuilder("The unit name ").append(unitName).append(" is not valid: ").append(nameStatus.getMessage()).toString());
				setPageComplete(false);
				return;
			}
			IUnitProject unitProject = UnitsPlugin.getUnitModel().getUnitProject(targetProject.getName(), null);
			IUnitType unitType = unitProject.getUnitModel().getUnitType(unitName, null);
			// An existing unit type that does not come from the workspace cannot be replaced; a
			// workspace unit type of the same name passes here and is handled by the confirmation
			// dialogs in the wizard's performFinish.
			if (unitType != null && !unitType.isWorkspaceUnitType()){
				setErrorMessage(new StringBuilder("The unit with name ").append(unitName).append(" cannot be imported. Plugin units cannot be overwritten.").toString());
				setPageComplete(false);
				return;
			}
		}
		setErrorMessage(null);
		setPageComplete(true);
	}
	
}
