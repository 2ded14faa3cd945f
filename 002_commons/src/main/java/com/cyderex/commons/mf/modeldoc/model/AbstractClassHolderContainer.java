/*
 * Collects a space-separated list of class names and writes it as a "className" attribute. Blank
 * values are ignored; for example appending "Group" then "Header" to the initial empty string
 * gives "Group Header", because trimming removes the leading space.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class AbstractClassHolderContainer extends
		AbstractModelDocElement {
	private String className = "";

	protected AbstractClassHolderContainer(String className,
			IModelDocContext modelDocContext) {
		super(modelDocContext);
		appendClassName(className);
	}

	public final void appendClassName(String className) {
		if (!StringUtils.isBlank(className)) {
			String previousClassName = this.className;
			this.className = previousClassName + " " + className;
			this.className = this.className.trim();
		}
	}

	/**
	 * Colons become underscores on output, so "a:b" is written as "a_b"; returns whether the
	 * attribute was written.
	 */
	protected final boolean appendClassName(Element element) {
		if (!StringUtils.isEmpty(className)) {
			element.addAttribute("className", StringUtils.replace(className, ":",
					"_"));
			return true;
		}
		return false;
	}
}
