/*
 * Describes style-reference attributes for the clipboard and supplies a static map of which
 * attributes may hold such references on each element of a model. The descriptor files them under
 * the appearance property type rather than the general one; the map gives every element name known
 * to the model's factory the same fixed list of layout-namespace attributes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An attribute that names a style or a layout of a style project ("Style" or "Style/layout"); it
 * follows the style project when that is renamed.
 */
public class ClipboardStyleRefAttributeDescriptor extends ClipboardAttributeDescriptor {

	/**
	 * The layout attributes that name styles and layouts.
	 */
	private static final List<String> STYLE_REF_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
			"layout:style", "layout:pageLayout", "layout:gridLayout", "layout:cellLayout", "layout:frameLayout",
			"layout:unitLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout",
			"layout:singleLayout"));

	public ClipboardStyleRefAttributeDescriptor(String attributeName, String label) {
		super(attributeName, label, ModelDocAttributeType.GENERAL, AbstractMFClipboardHandler.APPEARANCE_PROPERTY_TYPE);
	}

	/**
	 * The style-reference attributes of the model, by qualified name of the elements that may
	 * carry them.
	 */
	public static Map<String, Collection<String>> getStyleRefAttrMap(IMFRootElement model) {
		Map<String, Collection<String>> map = new HashMap<String, Collection<String>>();
		// Every qualified name shares the one unmodifiable list, so callers cannot change an
		// entry's values, though the returned HashMap itself is new and mutable on each call.
		for (String qualifiedName : MFRegistry.getModelFactory(model.getModelId()).getPublicTypesByQualifiedName()
				.keySet()) {
			map.put(qualifiedName, STYLE_REF_ATTRIBUTES);
		}
		return map;
	}
}
