/*
 * Clipboard handler for the project documentation container. Its only allowed child node is a
 * Documentation element, and it copies no attributes of its own. Deletion is refused for every
 * element, and paste creates a new element of the requested target type.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.bpm.roles.model.IDocumentation;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class ProjectDocumentationClipboardHandler extends
		AbstractBPMRolesClipboardHandler {

	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	/**
	 * No descriptor is ever added, so createElement always passes an empty list to copyAttributes.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		CHILD_NODE_TYPES.put("Documentation", IDocumentation.class);
	}

	public ProjectDocumentationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> opBaseType) {
		super(clipboardHandlers, opBaseType);
	}

	/**
	 * For the same container of another process model (bpmbo, bpmsignal), which names its own child type.
	 */
	protected ProjectDocumentationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> opBaseType, String modelId) {
		super(clipboardHandlers, opBaseType, modelId);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> elems) {
		// Returns false whatever the element and selection are.
		return false;
	}

	/**
	 * The new element is built from targetType, not from getPublicType as in
	 * UnmodifiableWithoutIdClipboardHandler; copyId and targetId are not used.
	 */
	protected IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String copyId,
			Class<? extends IMFElement> targetType, String targetId, IMFElement targetElem) {
		IMFElement newElem = createElement(targetType, clipboardContext);
		if (newElem != null) {
			copyAttributes(copy, newElem, getAttributesToCopy(),
					clipboardContext, targetElem);
		} else {
			// When creation fails, only a message goes to standard output, and null is still
			// returned to the caller.
			System.out.println(getClass().getSimpleName()
					+ ".createElement cannot create element for publicType='"
					+ targetType + "'");
		}
		return newElem;
	}

}
