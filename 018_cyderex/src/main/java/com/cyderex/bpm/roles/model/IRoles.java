package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

/**
 * The Roles .
 */
public interface IRoles extends IMFRootElement, IBPMRolesElement {

  /**
   * Returns lists of Role elements.
   * 
   * @return the list of Role elements
   */
  List<IRole> getRoleList();
}
