/*
 * Defines how a root element gets free ids. init ties the provider to a root and a project,
 * getFirstFreeId finds the next unused id under a parent, and dispose ends its use.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.model.Constants;

import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Hands out the ids of new model elements: an id is a prefix (by public type) followed by an index,
 * under the id of the parent when there is one ("sv1#page2").
 */
public interface IMFIdProvider {

	/**
	 * Taken from Constants, so the separator used in ids matches the model's.
	 */
	String ID_SEPARATOR_PATH = Constants.ID_SEPARATOR_PATH;

	/**
	 * A free id, the index it was built from and its prefix; as a pair, the id and the index.
	 */
	public static final class FirstFreeId extends Pair<String, Integer> {
		public final String idValue;
		public final int idIndex;
		public final String idPrefix;

		public FirstFreeId(String idValue, int idIndex, String idPrefix) {
			// The pair's first value is the id and its second the boxed index; the public fields
			// repeat them, the index unboxed, for direct access.
			super(idValue, idIndex);
			this.idValue = idValue;
			this.idIndex = idIndex;
			this.idPrefix = idPrefix;
		}
	}

	void init(IMFRootElement rootElem, IProject project);

	/**
	 * @param parentId the id under which the new id is made (may be null)
	 * @param idPrefix the prefix of the new id
	 * @param reservedIds ids that are taken though not in the model yet (may be null)
	 * @param incrementIndex whether the returned id is taken; false leaves the index as it was
	 */
	FirstFreeId getFirstFreeId(String parentId, String idPrefix, Set<String> reservedIds, boolean incrementIndex);

	/**
	 * Works like the prefix form, but the prefix is chosen from the element's public type.
	 */
	FirstFreeId getFirstFreeId(String parentId, Class<? extends IMFElement> publicType, Set<String> reservedIds,
			boolean incrementIndex);

	void dispose();
}
