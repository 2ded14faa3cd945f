/*
 * Base for clipboard handlers whose elements can be neither deleted nor cut. Pasting builds a
 * fresh element of the handler's own public type and copies into it only the attributes that the
 * subclass lists. By default it handles no child node types.
 */
package com.cyderex.bpm.signal.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public abstract class UnmodifiableWithoutIdClipboardHandler
		extends AbstractBPMSignalClipboardHandler {

	public UnmodifiableWithoutIdClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	protected IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
		// The publicType argument is ignored: getPublicType() decides the type, and
		// getAttributesToCopy() resolves to the subclass's list. A null element skips copying and
		// is returned as is.
		IMFElement newElem = createElement(getPublicType(), clipboardContext);
		if (newElem != null) {
			copyAttributes(copy, newElem, getAttributesToCopy(), clipboardContext, targetElem);
		}
		return newElem;
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return Collections.emptyMap();
	}

}
