/*
 * Persists filter values as a single marker on the editor's file, whose message holds sorted
 * key=value pairs joined by "|", such as "a=5|b=0". saveFilters gathers one value per alpha figure
 * manager key across the multi-editor's graph editors, and getFilterValue reads back the value for
 * one key. Read-only editors and missing files are skipped both when reading and when saving.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IFileEditorInput;

public final class AlphaConnectionFilterMarkerManager {
	private static final String MARKER_ID = "com.cyderex.commons.mf.ui.alphaConnectionFilter";
	private static final String SEP = "|";
	
	private AlphaConnectionFilterMarkerManager() {
	}
	
	public static int getFilterValue(MFGraphEditor graphEditor) throws CoreException {
		MFMultiEditor multiEditor = graphEditor.getMultiEditor();
		if (multiEditor == null || multiEditor.isReadOnlyEditor()) {
			return 0;
		}
		IFile file = ((IFileEditorInput) multiEditor.getEditorInput()).getFile();
		if (file == null || !file.exists()) {
			return 0;
		}
		
		String key = StringUtils.defaultString((graphEditor.getAlphaFigureManager() != null) ? graphEditor.getAlphaFigureManager().key : null);
		
		final IMarker[] markers = file.findMarkers(MARKER_ID, false, IResource.DEPTH_ZERO);
		String markerMessage = null;
		if (markers != null && markers.length > 0) {
			// Only the first marker's message is read; a non-String attribute is treated as no
			// message.
			Object o = markers[0].getAttribute(IMarker.MESSAGE, "");
			if (o instanceof String) {
				markerMessage = (String) o;
			}
		}
		
		// Keys match case-insensitively, so for "a=5|b=0" and key "B" the result is 0, taken from
		// b=0. A matching token whose value is not an integer raises a RuntimeException, and no
		// match gives 0.
		for (String token : StringUtils.split(StringUtils.defaultString(markerMessage), SEP)) {
			String k = StringUtils.substringBefore(token, "=").trim();
			String v = StringUtils.substringAfter(token, "=").trim();
			
			if (key.equalsIgnoreCase(k)) {
				try {
					return Integer.parseInt(v);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Cannot process token " + token, e);
				}
			}
		}
		return 0;
	}

	public static void saveFilters(MFMultiEditor multiEditor) throws CoreException {
		if (multiEditor == null || multiEditor.isReadOnlyEditor()) {
			return;
		}
		IFile file = ((IFileEditorInput) multiEditor.getEditorInput()).getFile();
		if (file == null || !file.exists()) {
			return;
		}
		
		List<String> messages = new ArrayList<String>();
		String[] alphaFigureManagerKeys = multiEditor.getAlphaFigureManagerKeys();
		Set<String> visitedKeys = new HashSet<String>();
		for (MFGraphEditor graphEditor : multiEditor.getGraphEditorList()) {
			AlphaFigureManager alphaFigureManager = graphEditor.getAlphaFigureManager();
			if (alphaFigureManager == null) {
				continue;
			}
			
			String key = alphaFigureManager.key;
			// The first graph editor with a given key wins; later editors sharing that key are
			// skipped, as are empty keys.
			if (StringUtils.isEmpty(key) || visitedKeys.contains(key)) {
				continue;
			} else {
				visitedKeys.add(key);
			}
				
			AlphaConnectionFilterManager filterManager = alphaFigureManager.getFilterManager();
			if (filterManager == null) {
				continue;
			}
			
			int filterValue = filterManager.getFilterValue();
			messages.add(key + "=" + filterValue);
		}
		
		// Keys the multi-editor lists but no graph editor supplied are saved with the
		// multi-editor's default value for that key.
		if (alphaFigureManagerKeys != null) {
			for (String key : alphaFigureManagerKeys) {
				if (visitedKeys.contains(key)) {
					continue;
				}
				int filterValue = multiEditor.getDefaultFilterValue(key);
				messages.add(key + "=" + filterValue);
			}
		}
		
		saveMarker(file, messages);
	}

	public static void saveMarker(IFile file, List<String> messages) throws CoreException {
		// Sorting happens in place on the caller's list and makes the message order independent of
		// editor order.
		Collections.sort(messages);
		String message = StringUtils.join(messages, SEP);
		// Old markers of this type on the file itself are removed first, so a single marker holds
		// the whole state.
		file.deleteMarkers(MARKER_ID, false, IResource.DEPTH_ZERO);
		final IMarker marker = file.createMarker(MARKER_ID);
		marker.setAttribute(IMarker.MESSAGE, message);
	}
}
