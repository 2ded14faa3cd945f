/*
 * Handles the container of analyst notes. Paste creates a fresh element of the given type and
 * copies the listed attributes, of which there are none. AnalystNote is its only child node type,
 * and deletion is refused for any element.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.bpm.roles.model.IAnalystNote;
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

public class AnalystNotesClipboardHandler extends
		AbstractBPMRolesClipboardHandler {

	/**
	 * LinkedHashMap keeps child node types in insertion order; it is filled once in the static
	 * block.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	/**
	 * Left empty, so copyAttributes copies no attribute of the container itself.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		CHILD_NODE_TYPES.put("AnalystNote",
				IAnalystNote.class);
	}

	public AnalystNotesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * For the same container of another process model (bpmbo, bpmsignal), which names its own child type.
	 */
	protected AnalystNotesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType, String modelId) {
		super(handlers, publicType, modelId);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	/**
	 * Returns false whatever the element and selection.
	 */
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	/**
	 * The clipboard XML is used only as the source of attributes; no children are created in this
	 * method.
	 */
	protected IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {

		IMFElement newElem = createElement(publicType, clipboardContext);

		if (newElem != null) {
			copyAttributes(copy, newElem, getAttributesToCopy(),
					clipboardContext, targetElem);
		}
		// When no element could be created, a message naming the type is printed to standard
		// output and null is returned.
		if (newElem == null) {
			System.out
					.println(getClass().getSimpleName()
							+ ".createElement cannot create element for publicType='"
							+ publicType + "'");
		}
		return newElem;
	}
}
