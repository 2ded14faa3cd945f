/*
 * Gathers the outcome of a paste: the created elements, the redo and undo lists, and the mapping
 * from old to new ids. The constructor copies that mapping into two read-only maps, one per
 * direction, then walks the created elements once to index them by new id and by old id, asserting
 * that each key is unique. The pre-redo and pre-undo lists start empty and stay modifiable.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class PasteOperationInfo {

	public final String builderName;

	public final Collection<IMFElement> createdElements;
	public final Map<String, IMFElement> createdElementsByNewId;
	public final Map<String, IMFElement> createdElementsByOldId;

	public final IMFRootElement rootElem;

	public final Collection<String> unknownTags;

	public final Collection<IMFElement> elementsToSelect;

	public final List<IMFOperation> undoOperations;
	public final List<IMFOperation> redoOperations;

	public final List<IMFOperation> preUndoOperations;
	public final List<IMFOperation> preRedoOperations;

	public final Map<String, String> oldId2newIdMap;
	public final Map<String, String> newId2oldIdMap;

	/**
	 * @param createdElements
	 * @param elementsToSelect
	 * @param redoOperations
	 * @param undoOperations
	 * @param rootElem
	 * @param oldId2newIdMap
	 * @param unknownTags
	 * @param builderName
	 */
	protected PasteOperationInfo(Collection<IMFElement> createdElements, Collection<IMFElement> elementsToSelect,
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations, IMFRootElement rootElem,
			Map<String, String> oldId2newIdMap, Collection<String> unknownTags, String builderName) {
		super();

		this.builderName = Strings.nullToEmpty(builderName);

		// A read-only view, so later changes to the caller's collection still show through it.
		this.createdElements = Collections.unmodifiableCollection(createdElements);

		this.elementsToSelect = elementsToSelect;

		// Both lists are stored as given, not copied, so this object and the caller share them.
		this.redoOperations = redoOperations;
		this.undoOperations = undoOperations;

		this.rootElem = rootElem;

		// inizializzo le mappe degli id
		this.oldId2newIdMap = Collections.unmodifiableMap(new HashMap<String, String>(oldId2newIdMap));
		// When two old ids map to the same new id, only one survives the inversion: with {a→x,
		// b→x} the entry for x ends as a or b, depending on HashMap iteration order.
		Map<String, String> newId2oldIdMap_temp = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : oldId2newIdMap.entrySet()) {
			newId2oldIdMap_temp.put(entry.getValue(), entry.getKey());
		}
		this.newId2oldIdMap = Collections.unmodifiableMap(new HashMap<String, String>(newId2oldIdMap_temp));

		preRedoOperations = new ArrayList<IMFOperation>();
		preUndoOperations = new ArrayList<IMFOperation>();

		this.unknownTags = unknownTags;

		Map<String, IMFElement> createdElementsByNewId_temp = new HashMap<String, IMFElement>();
		Map<String, IMFElement> createdElementsByOldId_temp = new HashMap<String, IMFElement>();
		for (IMFElement createdElement : createdElements) {
			String newId = createdElement.valueOf("@id");
			// Elements whose @id is blank are left out of both lookup maps.
			if (StringUtils.isNotBlank(newId)) {
				// Null when the new id is not among the map's values; two such elements both yield
				// a null old id, so the second fails the uniqueness assertion.
				String oldId = newId2oldIdMap.get(newId);

				// verifico se sono unique
				Assert.isTrue(!createdElementsByNewId_temp.keySet().contains(newId));
				createdElementsByNewId_temp.put(newId, createdElement);

				// verifico se sono unique
				Assert.isTrue(!createdElementsByOldId_temp.keySet().contains(oldId));
				createdElementsByOldId_temp.put(oldId, createdElement);
			}
		}
		this.createdElementsByNewId = Collections.unmodifiableMap(createdElementsByNewId_temp);
		this.createdElementsByOldId = Collections.unmodifiableMap(createdElementsByOldId_temp);
	}
}
