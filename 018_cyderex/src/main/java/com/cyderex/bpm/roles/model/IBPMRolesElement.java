package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Base interface for all bpmroles model elements.
 */
public interface IBPMRolesElement extends IMFElement {

  /**
   * The id for this model.
   */
  String MODEL_ID = "bpmroles";

  /**
   * Returns the ancestor Roles.
   * 
   * @return the ancestor Roles
   */
  IRoles getRoles();

  /**
   * Returns the XPath of the ancestor Roles.
   * 
   * @return the XPath of the ancestor Roles
   */
  String getRootXPath();
}
