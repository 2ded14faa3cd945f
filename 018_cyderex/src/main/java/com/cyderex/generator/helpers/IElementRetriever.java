/*
 * Contract for looking up model elements by id and style or unit directories by name.
 */
package com.cyderex.generator.helpers;

import java.io.File;

import org.dom4j.Element;

public interface IElementRetriever {
	public Element getById(String id);

	public File getStyleDirectory(String styleName);

	public File getUnitDirectory(String unitName);

	public void reset();
	
}
