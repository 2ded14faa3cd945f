package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * The clipboard handler of the web model elements whose type declares nothing of its own: it
 * copies and pastes the element with all its attributes and children.
 */
public class WebMLElementClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public WebMLElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
}
