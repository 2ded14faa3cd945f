/*
 * Maps the references of global task files from an old name to a new one when a business project
 * or a single global task file is renamed or moved, then works over the diagrams that may hold
 * those references. The two public entry points each build an old-to-new reference map and pass it
 * to changeAllReferences. changeAllReferences reads each diagram through the "bpm" model
 * persister, skipping any it cannot read. It then refreshes every file the caller collected in
 * changedFiles.
 */
package com.cyderex.bpm.ui.editors.gt;

import com.cyderex.bpm.core.gt.GTHelper;
import com.cyderex.bpm.ui.editors.BusinessCollectionHelper;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class GTEditorHelper {

	/**
	 * Project names come from the last segment of each path. Each .gt file directly under the old
	 * project's GlobalTasks folder gives one map entry. For example, with oldRef "A/x" and new
	 * project "B", the entry is "A/x" to "B/x".
	 */
	public static final void changeAllBusinessProjectReferences(IPath oldPath, IPath newPath, Set<IFile> changedFiles) {
		String oldProjectName = oldPath.lastSegment();
		String newProjectName = newPath.lastSegment();
		BusinessCollectionHelper.GTCollection globalTaskCollection = new BusinessCollectionHelper.GTCollection();
		BusinessCollectionHelper.DiagramCollection diagramCollection = new BusinessCollectionHelper.DiagramCollection();
		Map<String, String> old2newMap = new HashMap<String, String>();
		IProject bpProject = globalTaskCollection.workspace.getRoot().getProject(oldProjectName);
		// With no GlobalTasks folder the map stays empty, but changeAllReferences below still
		// runs.
		IResource res = bpProject.findMember("GlobalTasks");
		if (res instanceof IFolder) {
			try {
				for (IResource res2 : ((IFolder) res).members()) {
					if (res2 instanceof IFile && res2.getName().endsWith(".gt")) {
						IFile oldFile = (IFile)res2;
						String oldRef = GTHelper.getGTUUID(oldFile);
						// If oldRef has no '/', substringAfterLast yields an empty string, giving
						// just "B/".
						String newRef = newProjectName + '/' + StringUtils.substringAfterLast(oldRef, "/");
						// The assertion fails when the old and new project names match. Its
						// exception, like any other, is caught below, which ends the loop and
						// leaves only the entries collected so far in the map.
						Assert.isTrue(!oldRef.equals(newRef));
						old2newMap.put(oldRef, newRef);
					}
				}
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
		}
		changeAllReferences(old2newMap, globalTaskCollection, diagramCollection, changedFiles);
	}

	/**
	 * Acts only when the parent directory of both paths is named GlobalTasks; otherwise it does
	 * nothing. The single map entry pairs the UUID read from the old file with the UUID read from
	 * the new file.
	 */
	public static final void changeAllGlobalTaskReferences(IPath oldPath, IPath newPath, Set<IFile> changedFiles) {
		String oldParentName = oldPath.toFile().getParentFile().getName();
		String newParentName = newPath.toFile().getParentFile().getName();
		if ("GlobalTasks".equals(oldParentName) && "GlobalTasks".equals(newParentName)) {
			Map<String, String> old2newMap = new HashMap<String, String>();
			BusinessCollectionHelper.GTCollection globalTaskCollection = new BusinessCollectionHelper.GTCollection();
			IWorkspaceRoot workspaceRoot = globalTaskCollection.workspace.getRoot();
			String oldGTRef = GTHelper.getGTUUID(workspaceRoot.getFile(oldPath));
			String newGTRef = GTHelper.getGTUUID(workspaceRoot.getFile(newPath));
			old2newMap.put(oldGTRef, newGTRef);
			BusinessCollectionHelper.DiagramCollection diagramCollection = new BusinessCollectionHelper.DiagramCollection();
			changeAllReferences(old2newMap, globalTaskCollection, diagramCollection, changedFiles);
		} 
	}

	private static final void changeAllReferences(
			Map<String, String> old2newMap,
			BusinessCollectionHelper.GTCollection globalTaskCollection,
			BusinessCollectionHelper.DiagramCollection diagramCollection,
			Set<IFile> changedFiles) {
		// Each child is cast to IFile, so any other child type throws a ClassCastException that is
		// not caught here.
		for (Object child : diagramCollection.getChildren()) {
			IFile file = (IFile)child;
			IMFRootElement diagram = null;
			try {
				diagram = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;
			} catch (Throwable e) {
				// Unreadable diagrams are skipped
			}
			if (diagram == null) {
				continue;
			}
			boolean changed = false;
			if (changed) {
				Throwable throwable = null;
				try {
					MFUIPlugin.saveProject(diagram, file, null);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(throwable, "Cannot save " + file, "com.cyderex.bpm.ui");
				}
				changedFiles.add(file);
			}
		}
		// DEPTH_ZERO refreshes only the file itself. A failure is logged for that file alone, so
		// the remaining files are still refreshed.
		for (IFile file : changedFiles) {
			try {
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
		}
	}
}
