/*
 * Opens the descriptor editor for each unit type behind the selected diagram parts.
 * getSelectedUnits maps each selected unit, or a sub-unit's ancestor unit, to its unit type. It
 * keeps only types whose unit project is reachable from the first selected element's web project.
 * calculateEnabled enables the action only when that set is non-empty. run sorts the types by
 * name, opens each one in UnitTypeEditor, and lists any types that threw in one dialog after the
 * loop.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.AbstractWebViewEditorPaletteHandler;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.editors.UnitTypeEditor;
import com.cyderex.ide.units.editors.UnitTypeEditorInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Open a Unit Descriptor editor
 */
public class GoToUnitDescriptorAction extends LazySelectionAction {

	public GoToUnitDescriptorAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	public void run() {
		Set<IUnitType> set = getSelectedUnits();
		if (set == null || set.isEmpty()) {
			return;
		}
		List<IUnitType> unitTypes = new ArrayList<IUnitType>(set);
		// Case-sensitive name order, e.g. "Zeta" before "alpha", fixes the order in which the
		// editors open.
		Collections.sort(unitTypes, new Comparator<IUnitType>() {
			@Override
			public int compare(IUnitType o1, IUnitType o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		List<String> failedUnitTypeNames = new ArrayList<String>();
		// The page and editor id are looked up once and reused for every type; the id is the
		// UnitTypeEditor class name, so the editor must be registered under that id.
		IWorkbenchPage page = Workbenches.getActivePage();
		String editorId = UnitTypeEditor.class.getName();
		for (IUnitType unitType : unitTypes) {
			if (unitType == null) {
				continue;
			}
			try {
				IEditorInput editorInput = null;
				// A workspace unit type opens its Unit.xml as a file; any other type opens through
				// a UnitTypeEditorInput built from the type itself.
				if (unitType.isWorkspaceUnitType()) {
					IFile file = unitType.getFolder().getFile("Unit.xml"); //$NON-NLS-1$
					editorInput = new FileEditorInput(file);
				} else {
					editorInput = new UnitTypeEditorInput(unitType);
				}
				page.openEditor(editorInput, editorId);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui"); //$NON-NLS-1$
				failedUnitTypeNames.add(unitType.getName());
			}
		}
		if (!failedUnitTypeNames.isEmpty()) {
			// Failed types A and B give "Unable to open the unit descriptor(s) of A, B".
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Open Unit Descriptor Error", "Unable to open the unit descriptor(s) of " + StringUtils.join(failedUnitTypeNames, ", "), new MFException()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Override
	protected boolean calculateEnabled() {
		Set<IUnitType> set = getSelectedUnits();
		if (set == null || set.isEmpty()) {
			return false;
		}
		return true;
	}
	/**
	 * While true, getSelectedUnits returns null, which disables the action and makes run return at
	 * once.
	 */
	private boolean DISABLE = false;
	
	protected final Set<IUnitType> getSelectedUnits() {
		if (DISABLE) {
			return null;
		}
		List<?> selection = getSelectedObjects();
		if (selection == null || selection.isEmpty()) {
			return null;
		}
		IWebProject webProject = null;
		// The first selected edit part alone decides the web project, and so the reachable unit
		// projects for the whole selection.
		Object firstModel = ((EditPart) selection.iterator().next()).getModel();
		if (firstModel instanceof IWebMLElement) {
			webProject = ((IWebMLElement) firstModel).getWebProject();
		}
		if (webProject == null) {
			return null;
		}
		List<IUnitProject> pluginProjects = getAvailabelUnitProjects(webProject);
		// A HashSet keeps one entry for equal unit types, e.g. when a unit and one of its
		// sub-units are selected together.
		Set<IUnitType> set = new HashSet<IUnitType>();
		for (Object o : selection) {
			if (!(o instanceof EditPart)) {
				continue;
			}
			EditPart editPart = (EditPart) o;
			Object element = editPart.getModel();
			// A selected sub-unit stands for its ancestor unit, so it opens the enclosing unit's
			// descriptor.
			if (element instanceof ISubUnit) {
				element = UnitHelper.getAncestorUnit((ISubUnit)element);
			}
			if (element instanceof IUnit) {
				IUnit u = (IUnit)element;
				IUnitType unitType = UnitHelper.getUnitType(u);
				if (unitType != null) {
					// The type's parent is cast to IUnitProject; a type whose project is not
					// reachable is set to null and so never added.
					IUnitProject unitProject = (IUnitProject) unitType.getParent();
					if (!pluginProjects.contains(unitProject)) {
						unitType = null;
					} 
				}
				if (unitType != null) {
					set.add(unitType);
				}
			}
		}
		return set;
	}

	/**
	 * Keeps every workspace unit project, and keeps other unit projects only when their external
	 * name is absent from the palette handler's hidden list.
	 */
	private static List<IUnitProject> getAvailabelUnitProjects(IWebProject webProject) {
		List<IUnitProject> pluginProjects = new ArrayList<IUnitProject>();
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);
		List<IUnitProject> projects = UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects);
		for (IUnitProject project : projects) {
			if (project.isWorkspaceProject() || (!AbstractWebViewEditorPaletteHandler.getHiddenUnitProjects().contains(project.getExternalName()))) {
				pluginProjects.add(project);
			}
		} 
		return pluginProjects;
	}

}
