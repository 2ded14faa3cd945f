/*
 * Looks up the plug-in's images by Key. StylesPlugin.initializeImageRegistry fills the registry
 * once, storing each key's descriptor under the key's name. get and getDescriptor only read from
 * that registry. The style and layout-type helpers pick a key and pass it to get.
 */
package com.cyderex.ide.styles;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * The images of the style projects and of the layout elements of web models, kept in the styles
 * plug-in's image registry under their key's name.
 */
public final class StylesImages {

	public static enum Key {

		ATTRIBUTE_LAYOUT,
		CELL,
		CELL_LAYOUT,
		CUSTOM_LOCATION,
		DEFINED_PARAMETER,
		ELEMENT_LAYOUT_NODE,
		ERROR_PAGE,
		FIELD_LAYOUT,
		FRAME_LAYOUT,
		GRID,
		GRID_LAYOUT,
		LINK_LAYOUT,
		LOGIN_PAGE,
		PAGE_LAYOUT,
		PARAMETER,
		PARAMETER_OVR,
		ROW,
		STYLE,
		STYLE_PLUGIN,
		STYLE_PROJECT,
		UNIT_LAYOUT;

		/** The image file in the plug-in: icons/obj16/ and the key's name in lower case. */
		public String getPath() {
			// STYLE_PROJECT gives icons/obj16/style_project_obj.png.
			return "icons/obj16/" + name().toLowerCase() + "_obj.png"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private StylesImages() {
	}

	public static final Image get(Key key) {
		if (key == null) {
			return null;
		}
		// key.toString() is the enum name, the same string the registry was filled with.
		return StylesPlugin.getDefault().getImageRegistry().get(key.toString());
	}

	public static final ImageDescriptor getDescriptor(Key key) {
		if (key == null) {
			return null;
		}
		return StylesPlugin.getDefault().getImageRegistry().getDescriptor(key.toString());
	}

	/** The image of a style: a workspace project, or an installed plug-in. */
	public static final Image get(IStyleProject styleProject) {
		// A workspace style gets STYLE_PROJECT and an installed one STYLE_PLUGIN.
		return get(styleProject.isWorkspaceProject() ? Key.STYLE_PROJECT : Key.STYLE_PLUGIN);
	}

	/** The image of a layout type: the key of its name with _LAYOUT. */
	public static final Image getByLayoutType(IElementLayout.Type type) {
		// FIELD gives FIELD_LAYOUT. Every current Type has a matching Key; a Type without one
		// would make valueOf throw IllegalArgumentException.
		return get(Key.valueOf(type.name() + "_LAYOUT")); //$NON-NLS-1$
	}
}
