package com.cyderex.generator.contributors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class that represents a warning in the model.
 *
 */
public final class Warning {
  /**
   * A detached dom4j element that collects the attributes, messages and resolutions rendered by
   * asXML().
   */
  private Element warning;

  /**
   * Constructor
   * 
   * @param error if this warning is an error
   * @param xpath the xpath of the offending element
   * @param rootXPath the xpath of the parent element
   * @param tab the tab where the offending element is located
   * @param label the label of the offending element
   */
  public Warning(boolean error, String xpath, String rootXPath, String tab, String label) {
    // The element opened in the graph editor defaults to the root element.
    this(error, xpath, rootXPath, rootXPath, tab, label);
  }

  /**
   * Constructor
   * 
   * @param error if this warning is an error
   * @param xpath the xpath of the offending element
   * @param rootXPath the xpath of the parent element
   * @param graphEditorInputPath the xpath of the element opened in the WRML editor when performing the quick fix
   * @param tab the tab where the offending element is located
   * @param label the label of the offending element
   */
  public Warning(boolean error, String xpath, String rootXPath, String graphEditorInputPath, String tab, String label) {
    warning = DocumentFactory.getInstance().createElement("Warning");
    warning.addAttribute("error", error ? "true" : "false");
    // A null value leaves the attribute out, because dom4j removes an attribute whose value is
    // null.
    warning.addAttribute("xpath", xpath);
    warning.addAttribute("rootXPath", rootXPath);
    warning.addAttribute("graphEditorInputPath", graphEditorInputPath);
    warning.addAttribute("tab", tab);
    warning.addAttribute("label", label);
  }

  /**
   * Adds a message to the warning
   * 
   * @param message the message to add to the warning
   */
  public void addMessage(String message) {
    // Each call appends another Message child, and messages keep the order they were added in.
    warning.addElement("Message").setText(message);
  }

  /**
   * Adds a possible quick fix for the warning
   * 
   * @param className a quick fix for the warning
   * @param attributeName the attribute to fix in the offending element
   * @param attributeValue the new value of the attribute
   * @param description the description of the new value
   */
  public void addResolution(String className, String attributeName, String attributeValue, String description) {
    Element resolution = warning.addElement("Resolution");
    resolution.addAttribute("class", className);
    // Blank attribute names and values are omitted, so a resolution may carry only its class and
    // description text.
    if (!StringUtils.isBlank(attributeName)) {
      resolution.addAttribute("attribute", attributeName);
    }
    if (!StringUtils.isBlank(attributeValue)) {
      resolution.addAttribute("value", attributeValue);
    }
    resolution.setText(description);
  }

  /**
   * Returns the warning as XML
   * 
   * @return the warning as XML
   */
  public String asXML() {
    return warning.asXML();
  }
}
