/*
 * Renders a section into an element named after its section type. It returns null when the section
 * has no content, or when its only content is a title wrapper.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.sections.AbstractSection;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MFContainerUtils {
	
	/***********************************************************************************/
	public static final Element createSectionElement(AbstractSection section) {
		Element div = DocumentHelper.createElement(section.sectionType); //$NON-NLS-1$
		boolean something = false;
		something = section.appendContents(div);
		if (!something) {
			return null;
		}
		List<?> elements = div.elements();
		if (elements != null && !elements.isEmpty()) {
			// this section is empty if we add only a "Title".
			// we don't want to add a section where there is only a title
			// div.
			if (elements.size() == 1 && elements.get(0) instanceof Element) {
				Element element = (Element) elements.get(0);
				// Only the exact nesting section > Div > Div is checked; a second child at either
				// level keeps the section.
				if ("Div".equals(element.getQualifiedName())) {
					elements = element.elements();
					if (elements != null && elements.size() == 1
							&& elements.get(0) instanceof Element) {
						element = (Element) elements.get(0);
						if ("Div".equals(element.getQualifiedName())) {
							// Class names are upper-cased and split on whitespace, so "title
							// header" gives [TITLE, HEADER], which matches.
							String[] styles = StringUtils.split(StringUtils
									.defaultString(
											element
													.attributeValue("className")).toUpperCase());
							if (ArrayUtils.contains(styles, "TITLE")) {
								return null;
							}
						}
					}
				}
			}
			return div;
		}
		// Reached when appendContents reported content but added no child element.
		return null;
	}

}
