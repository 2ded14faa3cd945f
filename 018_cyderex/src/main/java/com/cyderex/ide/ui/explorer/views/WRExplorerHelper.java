package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

/**
 * Static helpers that classify workspace projects by their natures and group them by working set
 * for the explorer tree.
 */
public class WRExplorerHelper {
	private static final WorkingSetGroupNode cyderexGroup = new WorkingSetGroupNode();

	public static final boolean isWebProject(IProject prj) {
		try {
			// hasNature throws for a closed or missing project, so such projects report false
			// here.
			return prj
					.hasNature("com.cyderex.ide.wrprojectnature"); //$NON-NLS-1$
		} catch (CoreException e) {
			return false;
		}
	}

	public static final boolean isWebProjectMultiFile(IProject prj) {
		if (!isWebProject(prj)) {
			return false;
		}
		
		IResource modelFolder = null;
		try {
			// Only the existence of a member named "Model" is tested, whatever its type; any
			// failure counts as absent.
			modelFolder = prj.findMember("Model"); //$NON-NLS-1$
		} catch (Throwable e) {}
		
		if (modelFolder != null) {
			return true;
		}
		
		return false;
	}
	
	public static final boolean isUnitsProject(IProject prj) {
		try {
			return prj
					.hasNature("com.cyderex.ide.units.wrunitsnature"); //$NON-NLS-1$
		} catch (CoreException e) {
			return false;
		}
	}

	public static final boolean isStyleProject(IProject prj) {
		try {
			return prj
					.hasNature("com.cyderex.ide.styles.wrstylenature"); //$NON-NLS-1$
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * @param prj
	 * @return true if <code>prj</code> is either a Web or a Unit or a Style Project
	 */
	public static final boolean isCydeRexProject(IProject prj) {
		return isWebProject(prj) || isStyleProject(prj) || isUnitsProject(prj);
	}

	/**
	 * @param prj
	 * @return true if <code>prj</code> is a Business Modeling Project
	 */
	public static final boolean isBusinessModelingProject(IProject prj) {
		try {
			// Unlike the other nature checks, this one accepts null and maps any Throwable to
			// false.
			return prj != null && prj
					.hasNature("com.cyderex.bpm.businessmodelingnature"); //$NON-NLS-1$
		} catch (Throwable e) {
			return false;
		}
	}
	
	public static final WorkingSetGroupNode getCyderexGroup() {
		return cyderexGroup;
	}

	public static final List<IProject> getCydeRexProjects(IWorkingSet ws) {

		try {

			IAdaptable[] elements = ws.getElements();
			List<IProject> cydeRexProjects = new ArrayList<IProject>();

			for (IAdaptable element : elements) {
				if (element != null) {
					IProject prj = element
							.getAdapter(IProject.class);

					// Closed projects are kept: their natures cannot be read while closed, so they
					// are not dropped as non-CydeRex.
					if (prj != null && (isCydeRexProject(prj) || !prj.isOpen())) {
						cydeRexProjects.add(prj);
					}
				}
			}
			return cydeRexProjects;
		} catch (NumberFormatException e) {
			// The preference is switched off before the exception is rethrown, so the caller still
			// sees the failure.
			WRUIPlugin.getDefault().getPreferenceStore().setValue("showWorkingSets", false);
			throw e;
		}
	}

	/**
	 * Values hold IWorkingSet instances or the others group node. A project in two working sets
	 * gets both sets.
	 */
	public static final Map<IProject, Set<Object>> getGroupNodesMap() {
		Map<IProject, Set<Object>> result = new HashMap<IProject, Set<Object>>();

		IWorkingSet[] workingSets = PlatformUI.getWorkbench()
				.getWorkingSetManager().getWorkingSets();

		for (IWorkingSet ws : workingSets) {
			Iterator<IProject> i = getCydeRexProjects(ws).iterator();
			while (i.hasNext()) {
				IProject prj = i.next();

				Set<Object> set = result.get(prj);

				if (set == null) {
					set = new HashSet<Object>();
					result.put(prj, set);
				}
				
				set.add(ws);
			}
		}

		// Every workspace project ends up with at least one group; projects not picked up above
		// get only the others group.
		for(IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if(!result.containsKey(prj)) {
				Set<Object> projectGroups = new HashSet<Object>();
				projectGroups.add(MFExplorerHelper.getOthersGroup());
				result.put(prj, projectGroups);
			}
		}
		
		return result;
	}

	/**
	 * @return A Set which contains all Projects that do not belong to any WorkingSet
	 */
	public static Set<IProject> getOtherProjects() {
		Set<IProject> otherProjects = new HashSet<IProject>();
		
		Set<IProject> projectsInWorkingSet = new HashSet<IProject>();
		
		for(IWorkingSet set : PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSets()) {
			// Membership follows getCydeRexProjects, so an open non-CydeRex project inside a
			// working set still counts as other.
			projectsInWorkingSet.addAll(getCydeRexProjects(set));
		}
		
		for(IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if(!projectsInWorkingSet.contains(project)) {
				otherProjects.add(project);
			}
		}
		
		return otherProjects; 
	}
	
	/**
	 * Return true if the given IFolder parameter is beneath folder with
	 * name "Model" (it is a descendant); otherwise return false.
	 * 
	 * @param folder
	 * @return true, if IFolder is contained in "Model" folder, false otherwise.
	 */
	public static boolean isModelDescendant(IFolder folder) {
		if (folder == null) {
            return false;
        }
		IProject project = folder.getProject();
		if (project == null || !isWebProject(project)) {
			return false;
		}
		IFolder modelFolder = project.getFolder("Model");
		if (modelFolder == null || !modelFolder.exists()) {
			return false;
		}
		// Returns true if given folder is equal to "Model" folder
		if (folder != null && folder.equals(modelFolder)) {
			return true;
		}
		IContainer parent = folder.getParent();
		// Reaching the project root means the chain never passed through Model.
		if (parent instanceof IProject) {
			return false;
		}
		else if (parent instanceof IFolder) {
			return isModelDescendant((IFolder) parent);
		} else {
			return false;
		}
	}

}
