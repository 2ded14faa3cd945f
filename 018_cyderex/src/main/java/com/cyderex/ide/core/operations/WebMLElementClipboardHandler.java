/*
 * Provides the default clipboard handler for web model element types and the factory that chooses
 * between it and the documenting subclass.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * The clipboard handler of the web model elements whose type declares nothing of its own: it
 * copies and pastes the element with all its attributes and children.
 */
public class WebMLElementClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/**
	 * The generic handler of an element type, or the documenting one for the types that the model
	 * documentation gives sheets of their own.
	 */
	public static WebMLElementClipboardHandler create(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		// List.contains uses Class.equals, so only the exact interfaces listed get the documenting
		// handler. IPage does; a type merely extending it does not.
		return WebMLDocElementClipboardHandler.DOCUMENTED_TYPES.contains(publicType)
				? new WebMLDocElementClipboardHandler(handlers, publicType)
				: new WebMLElementClipboardHandler(handlers, publicType);
	}

	public WebMLElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
}
