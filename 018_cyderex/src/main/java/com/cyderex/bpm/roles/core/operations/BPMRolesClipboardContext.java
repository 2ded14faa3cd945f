/*
 * Holds the state of one paste into the roles model. Both constructors pass to the shared base the
 * project of the file that holds the target root element.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.IDPrefixComponentType;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

public final  class BPMRolesClipboardContext extends MFAbstractClipboardContext {

	/**
	 * Passes false for the cursor-location flag, so x and y are handed on without being marked as
	 * the place of the elements.
	 */
	public BPMRolesClipboardContext(Set<ClipboardElement> copiedElemSet,
			IMFRootElement targetRootElement, IMFElement mainTargetElem, int x,
			int y, boolean translateCoordinates,
			boolean excludeExternalConnections,
			Map<String, String> initOldId2newIdMap
			) {
		// Resolves the project from the target root's file through MFPlugin before the base
		// context is built.
		super(copiedElemSet, targetRootElement, mainTargetElem, x, y,
				false, translateCoordinates, excludeExternalConnections, initOldId2newIdMap,
				MFPlugin.getDefault().getFile(targetRootElement).getProject());
	}

	/**
	 * For the process model's pastes, where hasCursorLocation tells whether x and y are where the
	 * elements go.
	 */
	public BPMRolesClipboardContext(Set<ClipboardElement> copiedElemSet,
			IMFRootElement targetRootElement, IMFElement mainTargetElem, int x,
			int y, boolean hasCursorLocation, boolean translateCoordinates,
			boolean excludeExternalConnections,
			Map<String, String> initOldId2newIdMap) {
		// The same as the constructor above, except that the caller decides the cursor-location
		// flag.
		super(copiedElemSet, targetRootElement, mainTargetElem, x, y,
				hasCursorLocation, translateCoordinates, excludeExternalConnections, initOldId2newIdMap,
				MFPlugin.getDefault().getFile(targetRootElement).getProject());
	}

	/**
	 * Returns null for any sub-unit path and referenced projects, so this context supplies no id
	 * prefix information.
	 */
	protected final  IdPrefixInfo computeIdPrefix(
			String subUnitPath, IProject[] referencedProjects) {
		return null;
	}

	
}
