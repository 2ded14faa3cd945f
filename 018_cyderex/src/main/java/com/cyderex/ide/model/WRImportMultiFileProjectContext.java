/*
 * Shared state of one id replacement: MultiFileProjectConverterHelper builds it around the
 * old-to-new map, reads new ids through getNewId while walking the model, appends a ReplaceIdInfo
 * for each rewritten attribute value, then returns the list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.internal.mf.MFElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One replacement of ids in a web project model (an import into a multi-file project, an
 * alignment of ids): the new id of each old one, and the attribute values it changed.
 */
public final class WRImportMultiFileProjectContext {

	/** An attribute value that the replacement of ids changed. */
	public static final class ReplaceIdInfo {
		public final MFElement elem;
		public final String attrName;
		public final String oldValue;
		public final String newValue;

		public ReplaceIdInfo(MFElement elem, String attrName, String oldValue, String newValue) {
			this.elem = elem;
			this.attrName = attrName;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		/**
		 * Shows one change, such as "to: sv1#page2 -> sv3#page2".
		 */
		public String toString() {
			return attrName + ": " + oldValue + " -> " + newValue;
		}
	}

	/**
	 * Held as passed in; getOldId2newIdMap only wraps it read-only.
	 */
	private final Map<String, String> oldId2newIdMap;
	private final List<ReplaceIdInfo> replaceIdInfos = new ArrayList<ReplaceIdInfo>();

	public WRImportMultiFileProjectContext(Map<String, String> oldId2newIdMap) {
		this.oldId2newIdMap = oldId2newIdMap;
	}

	public Map<String, String> getOldId2newIdMap() {
		return Collections.unmodifiableMap(oldId2newIdMap);
	}

	/** The new id of an old one, or null if it keeps its value. */
	public String getNewId(String oldId) {
		return oldId2newIdMap.get(oldId);
	}

	/**
	 * Package-private, so only code in this package records changes.
	 */
	void addReplaceIdInfo(ReplaceIdInfo info) {
		replaceIdInfos.add(info);
	}

	/**
	 * A read-only view of the live list, so later additions show through it.
	 */
	public List<ReplaceIdInfo> getReplaceIdInfos() {
		return Collections.unmodifiableList(replaceIdInfos);
	}
}
