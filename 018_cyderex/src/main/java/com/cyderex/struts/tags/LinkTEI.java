/*
 * Declares a java.lang.String scripting variable named by the tag's id, available from the start
 * of the tag; when the id is blank or the literal "null", no variable is declared.
 */
package com.cyderex.struts.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.commons.lang.StringUtils;

public class LinkTEI extends TagExtraInfo {

  public VariableInfo[] getVariableInfo(TagData tagData) {
    String id = tagData.getId();
    if (!StringUtils.isBlank(id) && !"null".equals(id)) { //$NON-NLS-1$
      return new VariableInfo[] { new VariableInfo(id,
                                                   "java.lang.String", //$NON-NLS-1$
                                                   true, VariableInfo.AT_BEGIN) };
    }

    return new VariableInfo[0];
  }
}
