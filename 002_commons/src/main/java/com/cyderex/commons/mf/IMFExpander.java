/*
 * Element expander that is also initialised with a project and a destination root element.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.dom4j.IElementExpander;

import org.eclipse.core.resources.IProject;

public interface IMFExpander extends IElementExpander {
	void init(IProject project, IMFRootElement dest);
}
