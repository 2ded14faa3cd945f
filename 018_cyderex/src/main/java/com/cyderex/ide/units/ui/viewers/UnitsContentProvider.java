/*
 * Feeds a JFace tree with the units hierarchy: the model gives unit projects, each project gives
 * its sorted unit types, each type gives up to three template files plus its sub-unit types, and a
 * sub-unit type gives its nested sub-unit types and references. inputChanged stores the viewer and
 * registers this provider with the plugin's model manager, and dispose unregisters it. Model
 * change events then refresh the viewer on the display thread, so inputChanged must run before any
 * event arrives.
 */
package com.cyderex.ide.units.ui.viewers;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelChangedListener;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitModelChangedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class UnitsContentProvider implements ITreeContentProvider,
		IUnitModelChangedListener {

	/**
	 * Passed unchanged to the model to choose which unit projects appear under the model root.
	 */
	private IProject[] referencedProjects;
	/**
	 * Null until inputChanged runs; unitModelChanged dereferences it.
	 */
	private Viewer viewer;

	public UnitsContentProvider(IProject[] referencedProjects) {
		this.referencedProjects = referencedProjects;
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IUnitModel) {
			List<IUnitProject> unitProjects = ((IUnitModel)parentElement)
					.getUnitProjects(referencedProjects);
			// Collections.sort orders the list returned by the model in place, using the elements'
			// natural ordering.
			Collections.sort(unitProjects);
			return unitProjects.toArray();
		} else if (parentElement instanceof IUnitProject) {
			List<IUnitType> unitTypes = ((IUnitProject) parentElement) .getUnitTypes();
			Collections.sort(unitTypes);
			return unitTypes.toArray();
		} else if (parentElement instanceof IUnitType) {
			IUnitType unitType = (IUnitType) parentElement;
			List<Object> children = new ArrayList<Object>();
			// Workspace types are probed through IFolder resources and other types through
			// java.io.File at their absolute path. Children are therefore IFile or File depending
			// on the source, and the label provider handles both.
			if (unitType.isWorkspaceUnitType()) {
				IFolder folder = unitType.getFolder();
				// The templates are checked in the fixed order Input, Output, Logic, and missing
				// ones are skipped. A type shows between zero and three template entries before
				// its sub-unit types.
				IFile file = folder.getFile("Logic/Input.template");
				if (file.isAccessible()) {
					children.add(file);
				}
				file = folder.getFile("Logic/Output.template");
				if (file.isAccessible()) {
					children.add(file);
				}
				file = folder.getFile("Logic/Logic.template");
				if (file.isAccessible()) {
					children.add(file);
				}
			} else {
				File dir = new File(unitType.getAbsolutePath());
				if (dir.exists() && dir.isDirectory()) {
					// IOUtils.DIR_SEPARATOR is the platform separator, so the relative path
					// matches the workspace form "Logic/Input.template".
					File file = new File(dir, "Logic" + IOUtils.DIR_SEPARATOR
							+ "Input.template");
					if (file.exists() && file.isFile()) {
						children.add(file);
					}
					file = new File(dir, "Logic" + IOUtils.DIR_SEPARATOR
							+ "Output.template");
					if (file.exists() && file.isFile()) {
						children.add(file);
					}
					file = new File(dir, "Logic" + IOUtils.DIR_SEPARATOR
							+ "Logic.template");
					if (file.exists() && file.isFile()) {
						children.add(file);
					}
				}
			}
			// Sub-unit types always follow the template files.
			children.addAll(unitType.getSubUnitTypes());
			return children.toArray();
		} else if (parentElement instanceof ISubUnitType) {
			// Nested sub-unit types come first, then references.
			List<IUnitModelElement> children = new ArrayList<IUnitModelElement>();
			children.addAll(((ISubUnitType) parentElement).getSubUnitTypes());
			children.addAll(((ISubUnitType) parentElement)
					.getSubUnitTypeReferences());
			return children.toArray();
		} else {
			// Files, references and any other element are leaves.
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
	}

	public Object getParent(Object element) {
		// Only model elements know their parent; template files return null.
		if (element instanceof IUnitModelElement) {
			return ((IUnitModelElement) element).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Builds the full child array, including the file-system checks, just to test that it is
		// not empty.
		if (getChildren(element).length > 0) {
			return true;
		} else {
			return false;
		}
	}

	public Object[] getElements(Object inputElement) {
		// The tree input is expanded like any parent, so an IUnitModel input yields the unit
		// projects as roots.
		return getChildren(inputElement);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The listener is added on each input change; dispose removes it.
		this.viewer = viewer;
		UnitsPlugin.getDefault().getUnitModelManager()
				.addModelChangedListener(this);
	}

	@Override
	public void unitModelChanged(UnitModelChangedEvent event) {
		Control ctrl = viewer.getControl();
		// On the display thread the refresh runs at once. From any other thread it is queued with
		// asyncExec, and by the time it runs the control may be gone, hence the disposal check.
		if (ctrl.getDisplay().getThread() == Thread.currentThread()) {
			viewer.refresh();
		} else {
			ctrl.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					Control ctrl = viewer.getControl();
					if (ctrl == null || ctrl.isDisposed()) {
						return;
					}
					viewer.refresh();
				}
			});
		}
	}

	@Override
	public void dispose() {
		UnitsPlugin.getDefault().getUnitModelManager()
				.removeModelChangedListener(this);
	}

}
