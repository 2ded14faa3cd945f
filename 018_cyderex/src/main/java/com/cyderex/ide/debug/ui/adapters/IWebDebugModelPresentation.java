/*
 * Declares what the web debugger's presentation supplies beyond the standard Eclipse debug and
 * editor presentations: its model id, the text, image and path elements of web breakpoints, and
 * the value text of web variables.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.core.model.WebVariable;

import org.eclipse.debug.ui.IDebugEditorPresentation;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The presentation of the web model debugger ("web.debugModel"): labels, images and editors of
 * its elements, plus what the breakpoint and variable views show of web breakpoints and
 * variables.
 */
public interface IWebDebugModelPresentation extends IDebugModelPresentation, IDebugEditorPresentation {

	/**
	 * The debug model id whose elements this presentation renders.
	 */
	String getModelIdentifier();

	/** The breakpoint's element and its containers, outermost first. */
	Iterable<Object> getPathElements(WebBreakpoint breakpoint);

	String getElementText(WebBreakpoint breakpoint);

	/** Null when no image is to be shown. */
	ImageDescriptor getBreakpointImageDescriptor(WebBreakpoint breakpoint);

	/**
	 * Text the variables view shows for a web variable's value.
	 */
	String getValueText(WebVariable variable);
}
