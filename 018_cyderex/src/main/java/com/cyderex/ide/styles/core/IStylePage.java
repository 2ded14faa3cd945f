/*
 * Describes a special page of a style. Type ties each page kind to its file suffix and builds the
 * web model attribute and the label from the enum name.
 */
package com.cyderex.ide.styles.core;

import org.apache.commons.lang.StringUtils;

/**
 * A special page of a style: the file <name>.<suffix>.page.
 */
public interface IStylePage extends IStyleModelElement {

	enum Type {
		ERROR("error"), //$NON-NLS-1$
		LOGIN("login"); //$NON-NLS-1$

		private final String suffix;

		private Type(String suffix) {
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}

		/** The web model attribute naming the page: ERROR gives "errorPage". */
		public String getAttributeName() {
			return name().toLowerCase() + "Page"; //$NON-NLS-1$
		}

		/** ERROR gives "Error". */
		public String getLabel() {
			return StringUtils.capitalize(name().toLowerCase());
		}
	}

	Type getType();

	String getName();

	IStyleProject getStyleProject();
}
