/*
 * Builds an editor action that opens the validation rule editor on the ValidationRule.xml of each
 * rule tied to the selected diagram parts and positions it on that rule.
 * getSelectedValidationRules gathers the rules and admits only those whose project is reachable
 * from the web project of the first selected element. calculateEnabled and run share that method,
 * so enablement matches exactly what run would open. run opens the rules in name order and shows
 * one dialog naming every rule whose opening threw.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.EditorInputs;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.editors.validation.ValidationRuleEditor;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.AbstractWebViewEditorPaletteHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;

public class GoToValidationRuleAction extends LazySelectionAction {

	public GoToValidationRuleAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	public void run() {
		// Recomputed at run time; a null or empty set ends the run without opening anything.
		Set<IValidationRule> set = getSelectedValidationRules();
		if (set == null || set.isEmpty()) {
			return;
		}
		List<IValidationRule> validationRules = new ArrayList<IValidationRule>(set);
		// Name order is case-sensitive by String.compareTo, e.g. "Rule2" before "rule1", and
		// determines both the opening order and the order of the failure list.
		Collections.sort(validationRules, new Comparator<IValidationRule>() {
			@Override
			public int compare(IValidationRule o1, IValidationRule o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		// Filled only by the outer catch, so the loop always continues past a failing rule.
		List<String> failedNames = new ArrayList<String>();
		for (IValidationRule validationRule : validationRules) {
			if (validationRule == null) {
				continue;
			}

			try {
				IEditorInput editorInput = null;
				// A workspace folder takes precedence over a bundle entry. In both cases the
				// ValidationRule.xml inside it is opened. If neither exists, the rule is skipped
				// without an error.
				if (validationRule.getWorkspaceFolder() != null) {
					editorInput = new FileEditorInput(validationRule.getWorkspaceFolder().getFile("ValidationRule.xml")); //$NON-NLS-1$
				} else if (validationRule.getBundleEntry() != null) {
					editorInput = EditorInputs.bundleEntryStorageEditorInput(validationRule.getBundleEntry().append(new Path("ValidationRule.xml"))); //$NON-NLS-1$
				}
				if (editorInput != null) {
					try {
						// Opens the editor and activates it (the true argument), using the id
						// registered for ValidationRuleEditor.
						IEditorPart editor = Workbenches.getActivePage().openEditor(editorInput, Editors.getId(ValidationRuleEditor.class), true);
						// Positioning happens only when the editor implements IGotoMarker; the
						// marker comes from ComponentsCore for this rule.
						if (editor instanceof IGotoMarker) {
							try {
								((IGotoMarker) editor).gotoMarker(ComponentsCore.getDefault().newGotoMarker(validationRule));
							} catch (CoreException e) {
								Logs.logError(e, null, ComponentsUI.getDefault().getBundle());
							}
						}
					} catch (PartInitException e) {
						// Logged against this class's bundle; like the CoreException above, it
						// does not mark the rule as failed.
						Logs.logError(e, null, Bundles.getDeclaringBundle(getClass()));
					}
				}
			} catch (Throwable e) {
				// Any other throwable is logged and the rule's name recorded, so the remaining
				// rules still open.
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui"); //$NON-NLS-1$
				failedNames.add(validationRule.getName());
			}
		}
		if (!failedNames.isEmpty()) {
			// Failures for rules A and B produce "Unable to open the validation rule(s) of A, B"
			// in a single dialog.
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Open Validation Rule Error", "Unable to open the validation rule(s) of " + StringUtils.join(failedNames, ", "), new MFException()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Override
	protected boolean calculateEnabled() {
		// Shares the selection scan with run, so a selection without a web project or without
		// reachable rules leaves the action disabled.
		Set<IValidationRule> set = getSelectedValidationRules();
		if (set == null || set.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * While true, getSelectedValidationRules yields null, which both disables the action and makes
	 * run a no-op.
	 */
	private boolean DISABLE = false;

	protected final Set<IValidationRule> getSelectedValidationRules() {
		if (DISABLE) {
			return null;
		}
		List<?> selection = getSelectedObjects();
		if (selection == null || selection.isEmpty()) {
			return null;
		}
		IWebProject webProject = null;
		// The web project comes from the first selected edit part only; its reachable components
		// projects filter every element in the selection.
		Object firstModel = ((EditPart) selection.iterator().next()).getModel();
		if (firstModel instanceof IWebMLElement) {
			webProject = ((IWebMLElement) firstModel).getWebProject();
		}
		if (webProject == null) {
			return null;
		}
		// Looked up once per call instead of once per selected element.
		List<IComponentsProject> pluginProjects = getAvailabelComponentsProjects(webProject);
		Set<IValidationRule> set = new HashSet<IValidationRule>();
		for (Object o : selection) {
			if (!(o instanceof EditPart)) {
				continue;
			}

			EditPart editPart = (EditPart) o;
			Object element = editPart.getModel();
			// Only validation-rule elements that have a validation container contribute a rule.
			if (element instanceof IAbstractVRuleElement) {
				IValidationContainer validationContainer = VRuleHelper.getValidationContainer((IAbstractVRuleElement)element);
				if (validationContainer != null) {
					IValidationRule validationRule = validationContainer.getValidationRule();
					// Rules from projects outside the reachable list are left out, so they neither
					// enable the action nor open.
					if (pluginProjects.contains(validationRule.getProject())) {
						set.add(validationRule);
					}
				}
			}
		}
		// Never null at this point, though it may be empty.
		return set;
	}

	/**
	 * Keeps every components project that has a workspace project. Keeps any other referenced
	 * components project unless its name is in the palette handler's hidden list. A null reference
	 * array reaches filterProjects as null.
	 */
	private static List<IComponentsProject> getAvailabelComponentsProjects(IWebProject webProject) {
		List<IComponentsProject> componentsProjects = new ArrayList<IComponentsProject>();
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);
		for (IComponentsProject componentsProject : ComponentsCore.getDefault().filterProjects(referencedProjects != null ? Arrays.asList(referencedProjects) : null)) {
			if (componentsProject.getWorkspaceProject() != null || (!AbstractWebViewEditorPaletteHandler.getHiddenUnitProjects().contains(componentsProject.getName()))) {
				componentsProjects.add(componentsProject);
			}
		}
		return componentsProjects;
	}

}
