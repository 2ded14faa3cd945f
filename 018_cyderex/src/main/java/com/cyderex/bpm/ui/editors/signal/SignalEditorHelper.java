/*
 * Rewrites references to signals in a project's diagram files from a map of old to new reference
 * values, saves each diagram it changes and refreshes every file in the changed set. Signal files
 * are looked up in the signals resource cache and skipped when no cached model exists, and the
 * caller's set collects every file the method saves.
 */
package com.cyderex.bpm.ui.editors.signal;

import com.cyderex.bpm.core.SignalsResourceCache;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalPersister;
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

public class SignalEditorHelper {
	private final static void changeAllReferences(Map<String, String> old2newMap, BusinessCollectionHelper.SignalCollection signalCollection, BusinessCollectionHelper.DiagramCollection diagramCollection, Set<IFile> changedFiles) {		
		for (Object child: signalCollection.getChildren()) {
			IFile file = (IFile) child;
			SignalsResourceCache.SignalCachedResource cachedResource = SignalsResourceCache.INSTANCE.getCachedResourceByFile(file);
			Signal signal = cachedResource!=null ? cachedResource.getModel() : null;
			if (signal == null) {
				continue;
			}
			
			boolean changed = false;
			
			if (changed) {
				try {
					SignalPersister.saveSignal(signal, file, null);
				} 
				catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "Cannot save " + file, "com.cyderex.bpm.ui");
				}
				changedFiles.add(file);
			}
		}		
		
		for (Object child: diagramCollection.getChildren()) {
			IFile file = (IFile) child;
			IMFRootElement diagram = null;
			try {
				// Diagrams that fail to read are skipped without logging.
				diagram = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement;
			} 
			catch (Throwable e) {
			}

			if (diagram == null) {
				continue;
			}

			boolean changed = false;
			
			try {
				// rewrite the signal references of the diagram parameters
				for (IMFElement parameter: diagram.getElementsByQName("Parameter")) {
					// A reference with no entry, or an empty one, in the map keeps its old value;
					// with a map from a to b, a signal attribute a becomes b while c stays c.
					String oldRef = parameter.valueOf("@signal");
					String newRef = StringUtils.defaultIfEmpty(old2newMap.get(oldRef), oldRef);
					if (!oldRef.equals(newRef)) {
						((MFElement) parameter).setAttribute("signal", newRef);
						changed = true;
					}
				}
			}
			catch (Throwable e) {
				// Any error while rewriting discards the change flag, so a partially rewritten
				// diagram is not saved.
				changed = false;
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}

			if (changed) {
				try {
					MFUIPlugin.saveProject(diagram, file, null);
				} 
				catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "Cannot save " + file, "com.cyderex.bpm.ui");
				}
				changedFiles.add(file);
			}
		}
		
		// Refreshing at depth zero makes the workspace pick up the new contents of each file,
		// including any the caller had already put in the set.
		for (IFile file : changedFiles) {
			try {
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			} 
			catch (CoreException e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
		}		
	}		

}
