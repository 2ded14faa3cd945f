/*
 * Reads one XPDL Transition: its id, name, texts, From and To ends, condition expression and
 * routing points. The points come from ConnectorGraphicsInfo coordinates in document order. If any
 * coordinate fails to parse, a warning is logged and the whole list is cleared, so it ends up
 * either complete or empty. The project comes from whichever IXPDLElement is passed in; XPDLPool
 * passes itself.
 */
package com.cyderex.bpm.ui.xpdl;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Point;

public class XPDLTransition implements IXPDLFlowElement {
  private final XPDLProject project;
  
  private final String id;
  private final String name;
  private final String documentation;
  private final String description;
  private final String from;
  private final String to;
  private final String expression;

  /**
   * Each point is built from two parsed floats through draw2d's Point constructor. The list is
   * filled only in the constructor.
   */
  private final List<Point> points = new ArrayList<Point>();
  
  public XPDLTransition(
      final Element element,
      final IXPDLElement xElement
      ) {
    
    this.project = xElement.getProject();

    this.id = XPDLElementFactory.readId(element);

    this.name = element.valueOf("@Name");
    this.documentation = element.valueOf("string(XPDL_NS:Documentation)");
    this.description = element.valueOf("string(XPDL_NS:Description)");
    
    this.from = element.valueOf("@From");
    this.to = element.valueOf("@To");
    
    // Without an Expression child, the text of the Condition child is used (its Expression
    // included), not that of the other children, such as Documentation and Description.
    String expr = element.valueOf("string(XPDL_NS:Expression)");
    // isEmpty also covers an Expression child whose text is empty, which falls back to the
    // Condition text too.
    if (StringUtils.isEmpty(expr)) {
      expr = element.valueOf("string(XPDL_NS:Condition)");
    }
    // Null becomes "", so getExpression returns the field without defaulting.
    this.expression = StringUtils.defaultString(expr);

    // Only NumberFormatException is caught. A missing attribute yields "", which parseFloat
    // rejects with that same exception.
    try {
      for(Object child : element.selectNodes("XPDL_NS:ConnectorGraphicsInfos/XPDL_NS:ConnectorGraphicsInfo/XPDL_NS:Coordinates")) {
        Element coordinates = (Element) child;
        this.points.add(new Point(
            Float.parseFloat(coordinates.valueOf("@XCoordinate")), 
            Float.parseFloat(coordinates.valueOf("@YCoordinate"))
            ));
      }
    } catch(NumberFormatException e) {
      project.logger.logWarning(
          new XPDLWizardHelper.XPDLWizardException(
              "Wrong coordinates parsing for activity " +  element.valueOf("@Id") + "'",
              XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_COORDINATE)
          );
      // Drops points already parsed: if the first pair parses and the second does not, the list
      // ends up empty rather than holding one point.
      points.clear();
    }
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

  /**
   * @return the expression
   */
  public String getExpression() {
    return this.expression;
  }

  /**
   * @return the points
   */
  public List<Point> getPoints() {
    // Returns the live list, so changes made by callers affect this transition.
    return this.points;
  }
}
