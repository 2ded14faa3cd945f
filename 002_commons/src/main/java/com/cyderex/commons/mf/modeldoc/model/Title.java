/*
 * Renders a heading as a "Title" element with title text and an anchor name, each written only
 * when non-empty. With neither set it returns null, so callers can skip it.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Title extends AbstractModelDocElement implements IDivContent {

	public final String title;
	
	public final String anchorName;

	public Title(String title, String anchorName, IModelDocContext modelDocContext) {
		super(modelDocContext);
		// Null values become empty strings, so createElement can test for emptiness without null
		// checks.
		this.title = StringUtils.defaultString(title);
		this.anchorName = StringUtils.defaultString(anchorName);
	}

	/********************************************************************/
	@Override
	public Element createElement() {
		Element titleElement = DocumentHelper.createElement("Title");
		
		boolean something = false;
		if (!StringUtils.isEmpty(title)) {
			titleElement.addAttribute("title", title);
			something = true;
		}
		if (!StringUtils.isEmpty(anchorName)) {
			titleElement.addAttribute("anchorName", anchorName);
			something = true;
		}
		if (!something) {
			return null;
		}
		return titleElement;
	}
}
