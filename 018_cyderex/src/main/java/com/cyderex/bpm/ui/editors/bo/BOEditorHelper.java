package com.cyderex.bpm.ui.editors.bo;

import com.cyderex.bpm.core.BOsResourceCache;
import com.cyderex.bpm.core.bo.BOPersister;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.ui.editors.BusinessCollectionHelper;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Renames references between business objects by applying an old-to-new identifier map to cached
 * business-object models and to the businessObject attribute of Parameter elements in diagram
 * files. Each model that changes is saved and its file added to changedFiles, and at the end every
 * file in that set is refreshed in the workspace.
 */
public class BOEditorHelper {

	private static final void changeAllReferences(Map<String, String> old2newMap,
			BusinessCollectionHelper.BOCollection businessObjectCollection,
			BusinessCollectionHelper.DiagramCollection diagramCollection, Set<IFile> changedFiles) {
		for (Object child : businessObjectCollection.getChildren()) {
			IFile file = (IFile) child;
			BOsResourceCache.BOCachedResource cachedResource = BOsResourceCache.INSTANCE
					.getCachedResourceByFile(file);
			BORoot root = cachedResource != null ? cachedResource.getModel() : null;
			if (root == null)
				continue;
			boolean changed = false;
			try {
				for (BOProperty property : root.getPropertyList()) {
					String oldRef = StringUtils.defaultString(property.getReferencedItem());
					// A missing reference counts as "", and a key with no mapping or an empty
					// mapping keeps its old value; e.g. with {"A"→"B"}, reference A becomes B
					// while C stays C.
					String newRef = StringUtils.defaultIfEmpty(old2newMap.get(oldRef), oldRef);
					if (!oldRef.equals(newRef)) {
						property.setReferencedItem(newRef);
						changed = true;
					}
				}
			} catch (Throwable e) {
				// An error keeps this file from being saved; it is only logged.
				changed = false;
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
			if (changed) {
				try {
					BOPersister.saveBO(root, file, null);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "Cannot save " + file, "com.cyderex.bpm.ui");
				}
				// Recorded after the save attempt, whether or not the save succeeded.
				changedFiles.add(file);
			}
		}
		for (Object child : diagramCollection.getChildren()) {
			IFile file = (IFile) child;
			IMFRootElement diagram = null;
			try {
				// Diagrams are read from disk with the "bpm" persister; a file that fails to read
				// is skipped without logging.
				diagram = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;
			} catch (Throwable e) {
			}
			if (diagram == null)
				continue;
			boolean changed = false;
			try {
				for (IMFElement parameter : diagram.getElementsByQName("Parameter")) {
					String oldRef = parameter.valueOf("@businessObject");
					String newRef = StringUtils.defaultIfEmpty(old2newMap.get(oldRef), oldRef);
					if (!oldRef.equals(newRef)) {
						((MFElement) parameter).setAttribute("businessObject", newRef);
						changed = true;
					}
				}
			} catch (Throwable e) {
				changed = false;
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
			if (changed) {
				try {
					MFUIPlugin.saveProject(diagram, file, null);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "Cannot save " + file, "com.cyderex.bpm.ui");
				}
				changedFiles.add(file);
			}
		}
		// Includes any files the caller had already put in the set; depth zero refreshes just each
		// file so the workspace picks up what was written above.
		for (IFile file : changedFiles) {
			try {
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
		}
	}
}
