/*
 * Persists active scenario ids between sessions as a marker of one fixed type on the edited
 * workspace file, with the ids joined by '|' in its message attribute. getActiveScenarioIds reads
 * them back when an editor opens, and saveScenarioMarker replaces the marker on close. Read-only
 * editors are skipped and errors are logged.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IFileEditorInput;

public final class ScenariosMarkerManager {
	
	private static final String MARKER_ACTIVE_SCENARIO_IDS = "com.cyderex.bpm.ui.activeScenarioIds";
	private static final char SEP = '|';
	
	private ScenariosMarkerManager() {}
	
	
	
	/**
	 * Returns null for a null or read-only editor or on failure, and an empty set when no marker
	 * exists. Only the first marker is read; StringUtils.split drops empty tokens, so "a|b||c"
	 * gives {a, b, c}.
	 */
	public final static Set<String> getActiveScenarioIds(MFMultiEditor multiEditor) {
		if (multiEditor==null || multiEditor.isReadOnlyEditor()) return null;
		try {
			final IFileEditorInput fileEditorInput = (IFileEditorInput) multiEditor.getEditorInput();
			final IFile iFile = fileEditorInput.getFile();
			final IMarker[] markers = iFile.findMarkers(MARKER_ACTIVE_SCENARIO_IDS, false, IResource.DEPTH_ZERO);
			String value = null;
			if (markers!=null && markers.length > 0) {
				final Object v = markers[0].getAttribute(IMarker.MESSAGE);
				if (v instanceof String) value = (String) v;
			}
			final String[] tokens = StringUtils.split(StringUtils.defaultString(value), SEP);
			final Set<String> ids = new HashSet<String>();
			ids.addAll(Arrays.asList(tokens));
			return ids;
		} catch (Throwable ex) {
			WRUIStartupPlugin.logException(ex, "com.cyderex.bpm.ui");
			return null;
		}
	}
	
	/**
	 * Existing markers of this exact type on the file alone are deleted before one new marker is
	 * created; e.g. {s1, s2} is stored as "s1|s2", in HashSet iteration order.
	 */
	public final static void saveScenarioMarker(MFMultiEditor multiEditor) {
		if (multiEditor==null || multiEditor.isReadOnlyEditor()) return;
		try {
			final ScenariosManager mgr = ScenariosManagerProvider.getDefault().getScenariosManager(multiEditor.getInputModel());
			final Set<String> activeScenarioIds = mgr.getActiveScenarioIds();
			final String value = StringUtils.join(activeScenarioIds, SEP);
			
			final IFileEditorInput fileEditorInput = (IFileEditorInput) multiEditor.getEditorInput();
			final IFile iFile = fileEditorInput.getFile();
			// Nothing is written when the file is missing or no longer exists.
			if (iFile==null || !iFile.exists()) return;
			iFile.deleteMarkers(MARKER_ACTIVE_SCENARIO_IDS, false, IResource.DEPTH_ZERO);
			
			final IMarker marker = iFile.createMarker(MARKER_ACTIVE_SCENARIO_IDS);
			marker.setAttribute(IMarker.MESSAGE, value);
		} catch (Throwable ex) {
			WRUIStartupPlugin.logException(ex, "com.cyderex.bpm.ui");
		}
	}
	
}
