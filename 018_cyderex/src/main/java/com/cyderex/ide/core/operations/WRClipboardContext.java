package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.IDPrefixComponentType;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Clipboard context of pastes into a web project model.
 */
public final class WRClipboardContext extends MFAbstractClipboardContext {

	/** The kind of id prefix that a unit type gives its units. */
	public static final IDPrefixComponentType UNIT = new IDPrefixComponentType() {
		public String toString() {
			return "UNIT";
		}
	};

	/** The kind of id prefix that a sub-unit type gives its sub-units. */
	public static final IDPrefixComponentType SUB_UNIT = new IDPrefixComponentType() {
		public String toString() {
			return "SUB_UNIT";
		}
	};

	public WRClipboardContext(Set<ClipboardElement> copiedElemSet, IMFRootElement targetRootElement,
			IMFElement mainTargetElem, int x, int y, boolean hasCursorLocation, boolean translateCoordinates,
			boolean excludeExternalConnections, Map<String, String> initOldId2newIdMap, IProject project) {
		super(copiedElemSet, targetRootElement, mainTargetElem, x, y, hasCursorLocation, translateCoordinates,
				excludeExternalConnections, initOldId2newIdMap, project);
	}

	/**
	 * The prefixes of units and sub-units come from their types, which the units model defines;
	 * elements without such a type keep the ids of the model's id provider (null here).
	 */
	protected IdPrefixInfo computeIdPrefix(String subUnitPath, IProject[] referencedProjects) {
		return null;
	}
}
