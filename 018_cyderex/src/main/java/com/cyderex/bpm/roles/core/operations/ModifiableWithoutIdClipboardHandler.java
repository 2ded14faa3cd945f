/*
 * Base for elements without an id that may be changed. Paste creates an element of the handler's
 * own public type and copies the listed attributes from the clipboard XML.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

import org.dom4j.Element;

public abstract class ModifiableWithoutIdClipboardHandler
		extends
		AbstractBPMRolesClipboardHandler {

	public ModifiableWithoutIdClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	protected final IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
		// Uses getPublicType() rather than the publicType argument, so the created element is
		// always of the handler's own type; attributes are copied only when creation succeeded.
		IMFElement newElem = createElement(getPublicType(), clipboardContext);
		if (newElem != null) {
			copyAttributes(copy, newElem, getAttributesToCopy(),
					clipboardContext, targetElem);
		}
		return newElem;
	}

}
