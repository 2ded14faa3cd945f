/*
 * Describes one layout template and the layout types it may have. Each Type ties an enum name to
 * the suffix used in template file names. getType reverses that mapping by matching the end of a
 * file name. The enum name, not the suffix, gives the web model attribute and the label.
 */
package com.cyderex.ide.styles.core;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

/**
 * A layout template of a style: the file <name>.<suffix>.template of one layout type.
 */
public interface IElementLayout extends IStyleModelElement {

	enum Type {
		ATTRIBUTE("attr"), //$NON-NLS-1$
		CELL("cell"), //$NON-NLS-1$
		FIELD("field"), //$NON-NLS-1$
		FRAME("frame"), //$NON-NLS-1$
		GRID("grid"), //$NON-NLS-1$
		LINK("link"), //$NON-NLS-1$
		PAGE("page"), //$NON-NLS-1$
		UNIT("unit"); //$NON-NLS-1$

		private final String suffix;

		private Type(String suffix) {
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}

		/** The web model attribute (layout namespace) naming the layout: FIELD gives "fieldLayout". */
		public String getAttributeName() {
			// ATTRIBUTE gives attributeLayout, built from the name, not attrLayout from the
			// suffix.
			return name().toLowerCase() + "Layout"; //$NON-NLS-1$
		}

		/** FIELD gives "Field". */
		public String getLabel() {
			return StringUtils.capitalize(name().toLowerCase());
		}

		/** The layout type of a template file; null for any other file. */
		public static Type getType(IFile file) {
			return getType(file.getName());
		}

		/** The layout type of a template file of an installed style; null for any other file. */
		public static Type getType(File file) {
			return getType(file.getName());
		}

		private static Type getType(String fileName) {
			for (Type type : values()) {
				// main.field.template gives FIELD. A name ending in .template with an unknown
				// suffix, or any other file, gives null.
				if (fileName.endsWith('.' + type.suffix + ".template")) { //$NON-NLS-1$
					return type;
				}
			}
			return null;
		}
	}

	Type getType();

	String getName();

	IStyleProject getStyleProject();

	/** The template in the workspace; null for an installed style. */
	IFile getWorkspaceFile();

	/** The template in an installed style; null for a workspace style. */
	File getFileSystemFile();
}
