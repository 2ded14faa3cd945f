/*
 * Each constant carries the plug-in path of its icon and is registered under its name(). get and
 * getDescriptor look it up by that same key, and both go through the running plug-in's registry.
 */
package com.cyderex.ide.components.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

import com.cyderex.ide.components.ui.ComponentsUI;

/**
 * The images of validation rules, kept in the components UI plug-in's image registry.
 */
public enum ValidationImage {

	VALIDATION_RULE("icons/obj16/vrule_obj.png"), //$NON-NLS-1$
	SUB_ELEMENT("icons/obj16/vrule_sub_obj.png"), //$NON-NLS-1$
	UNKNOWN_VALIDATION_RULE("icons/obj16/vrule_unknown_obj.png"); //$NON-NLS-1$

	/** The image file in the plug-in. */
	public final String path;

	private ValidationImage(String path) {
		this.path = path;
	}

	public Image get() {
		return ComponentsUI.getDefault().getImageRegistry().get(name());
	}

	public ImageDescriptor getDescriptor() {
		return ComponentsUI.getDefault().getImageRegistry().getDescriptor(name());
	}
}
