/*
 * Static helpers that delete this plugin's problem markers, subtypes included, from a single
 * resource or from a resource and all its descendants, logging any failure instead of throwing.
 */
package com.cyderex.bpm.ui.resources;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class BPMMarker {

	/**
	 * Marker type created for validator problems and deleted by both helpers.
	 */
	public static final String PROBLEM = "com.cyderex.bpm.ui.problem";

	private BPMMarker() {}

	public static void clearProblems(IResource resource) {
		try {
			// DEPTH_ZERO limits deletion to the resource itself, not its children.
			resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e,
				"Error clearing markers on "
					+ resource.getFullPath().toString(),
					"com.cyderex.bpm.ui", IStatus.ERROR);
		}
	}

	public static void clearAllProblems(IResource resource) {
		try {
			// DEPTH_INFINITE also deletes markers from every descendant, for example every file in
			// a project.
			resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e,
				"Error clearing markers on "
					+ resource.getFullPath().toString(),
					"com.cyderex.bpm.ui", IStatus.ERROR);
		}
	}
}
