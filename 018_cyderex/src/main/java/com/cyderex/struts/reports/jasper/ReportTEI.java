/*
 * Declares the String scripting variable that the report tag exposes, named by the tag's id.
 */
package com.cyderex.struts.reports.jasper;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.commons.lang.StringUtils;

/**
 * This class defines the scripting variable given by the
 * report tag.
 *
 */
public class ReportTEI extends TagExtraInfo {
	private static final VariableInfo EMPTY_VARIABLE_INFO_ARRAY[] = new VariableInfo[0];

	public VariableInfo[] getVariableInfo(TagData data) {
		String id = data.getId();
		// A blank id declares no variable. Otherwise, true declares a new variable, and scope 2
		// (AT_END) makes it visible after the tag.
		if (StringUtils.isBlank(id))
			return EMPTY_VARIABLE_INFO_ARRAY;
		else
			return new VariableInfo[] {
				new VariableInfo(
					id,
					"java.lang.String",
					true,
					2
				)
			};
	}
}
