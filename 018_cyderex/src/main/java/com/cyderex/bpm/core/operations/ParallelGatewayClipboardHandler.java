/*
 * Lists what a parallel gateway copies: its name, its uuid and its x/y position, with comment
 * nodes as its only children. The static lists are filled once when the class loads and shared by
 * every instance.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the parallel gateways: their name and comments.
 */
public class ParallelGatewayClipboardHandler extends AbstractBPMClipboardHandler {

	/**
	 * Whether the model documentation shows the parallel gateways (a generation setting, set
	 * before each generation).
	 */
	public static boolean ENABLE_FOR_MODEL_DOC = true;

	/**
	 * Holds only the comment node types added in the static block.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(UUID_PROPERTY);
		ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
		// There are no structural children, so a copied gateway brings along only its comments.
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public ParallelGatewayClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
