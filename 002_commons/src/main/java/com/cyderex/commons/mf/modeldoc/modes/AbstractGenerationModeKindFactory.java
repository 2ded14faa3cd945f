/*
 * Provides the map form of the comment data types that subclasses list in getCommentDataTypes.
 */
package com.cyderex.commons.mf.modeldoc.modes;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

public abstract class AbstractGenerationModeKindFactory implements IGenerationModeKindFactory {

	@Override
	public Map<String, Item.ItemCommentDataType> getCommentDataTypesMap(GenerationSettings generationSettings) {
		Map<String, Item.ItemCommentDataType> map = new HashMap<String, Item.ItemCommentDataType>();
		List<Item.ItemCommentDataType> types = getCommentDataTypes(generationSettings);
		for(Item.ItemCommentDataType type : types) {
			String key = type.commentTypeValue;
			Assert.isTrue(!map.keySet().contains(key));
			map.put(key, type);
		}
		return map;
	}

}
