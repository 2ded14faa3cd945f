package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * The documentation associated to a business process project
 */
public interface IProjectDocumentation extends IMFElement, IBPMRolesElement {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "ProjectDocumentation"; //$NON-NLS-1$
  /**
   * Returns the documentation entries held by this project documentation.
   */
  List<IDocumentation> getDocumentationList();
}
