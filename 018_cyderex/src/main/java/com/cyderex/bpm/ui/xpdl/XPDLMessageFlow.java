/*
 * Holds one XPDL MessageFlow element read once in the constructor: its id, name, documentation and
 * description texts, and its Source and Target references. Each String getter passes its value
 * through defaultString, so a null field comes back as "".
 */
package com.cyderex.bpm.ui.xpdl;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class XPDLMessageFlow implements IXPDLFlowElement {
  private final XPDLProject project;
  
  private final String id;
  private final String name;
  private final String documentation;
  private final String description;
  private final String from;
  private final String to;
  
  public XPDLMessageFlow(
      final Element element,
      final XPDLProject project
      ) {
    
    this.project = project;

    this.id = XPDLElementFactory.readId(element);
    this.name = element.valueOf("@Name");
    this.documentation = element.valueOf("string(XPDL_NS:Documentation)");
    this.description = element.valueOf("string(XPDL_NS:Description)");
    // Endpoints come from the Source and Target attributes, whereas XPDLTransition reads From and
    // To.
    this.from = element.valueOf("@Source");
    this.to = element.valueOf("@Target");
  }
  
  /* (non-Javadoc)
   * @see com.cyderex.bpm.ui.xpdl.IXPDLElement#getProject()
   */
  public XPDLProject getProject() {
    return this.project;
  }

  /**
   * @return the id
   */
  public String getId() {
    return StringUtils.defaultString(this.id);
  }

  /**
   * @return the name
   */
  public String getName() {
    return StringUtils.defaultString(this.name);
  }

  /**
   * @return the documentation
   */
  public String getDocumentation() {
    return StringUtils.defaultString(this.documentation);
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return StringUtils.defaultString(this.description);
  }

  /**
   * @return the from
   */
  public String getFrom() {
    return StringUtils.defaultString(this.from);
  }

  /**
   * @return the to
   */
  public String getTo() {
    return StringUtils.defaultString(this.to);
  }
}
