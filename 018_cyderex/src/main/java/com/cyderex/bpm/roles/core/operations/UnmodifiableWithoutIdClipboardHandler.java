package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * This abstract class extends {@link AbstractBPMRolesClipboardHandler} and it
 * is intended to be used for all operational (unmodifiable, can not be the
 * source of a cut-paste action) element type that have their owned IDs managed
 * internally.
 * 
 */
public abstract class UnmodifiableWithoutIdClipboardHandler extends
		AbstractBPMRolesClipboardHandler {

	public UnmodifiableWithoutIdClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> opBaseType) {
		super(clipboardHandlers, opBaseType);
	}

	/**
	 * For the same elements of another process model (bpmbo, bpmsignal).
	 */
	protected UnmodifiableWithoutIdClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> opBaseType, String modelId) {
		super(clipboardHandlers, opBaseType, modelId);
	}

	/**
	 * The new element's type always comes from getPublicType(); commandType and both path
	 * arguments are ignored. When creation returns null, no attributes are copied and null is
	 * returned.
	 */
	protected IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String sourceParentPath,
			Class<? extends IMFElement> commandType, String targetParent, IMFElement targetElem) {
		IMFElement newElem = createElement(getPublicType(), clipboardContext);
		if (newElem != null) {
			copyAttributes(copy, newElem, getAttributesToCopy(),
					clipboardContext, targetElem);
		}
		return newElem;
	}

	/**
	 * Neither delete nor cut is ever allowed for these element types.
	 */
	public boolean canDelete(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	/**
	 * Default of no child types; subclasses such as RolesClipboardHandler override it.
	 */
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return Collections.emptyMap();
	}

}
