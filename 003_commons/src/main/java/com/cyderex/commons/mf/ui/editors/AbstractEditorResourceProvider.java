package com.cyderex.commons.mf.ui.editors;

/**
 * This abstract class implements a {@link IMFResourceProvider} that serves as
 * base class for the objects that must provide resources for some
 * {@link MFGraphEditor} based components.
 *
 */
public abstract class AbstractEditorResourceProvider implements IMFResourceProvider {
	
}
