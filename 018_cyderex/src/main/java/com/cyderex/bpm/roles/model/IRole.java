package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * A role.
 */
public interface IRole extends IMFElement, IBPMRolesElement {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "Role"; //$NON-NLS-1$
  /**
   * Returns the participants of this role, each with its own notes and documentation.
   */
  List<IParticipant> getParticipantList();

  /*
   * Comments the business analyst can add while design business process
   */
  IAnalystNotes getAnalystNotes();

  /*
   * The documentation associated to a business process project
   */
  IProjectDocumentation getProjectDocumentation();
}
