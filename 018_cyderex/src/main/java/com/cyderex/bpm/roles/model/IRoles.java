package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

/**
 * The Roles .
 */
public interface IRoles extends IMFRootElement, IBPMRolesElement {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "Roles"; //$NON-NLS-1$

  /**
   * Returns lists of Role elements.
   * 
   * @return the list of Role elements
   */
  List<IRole> getRoleList();
}
