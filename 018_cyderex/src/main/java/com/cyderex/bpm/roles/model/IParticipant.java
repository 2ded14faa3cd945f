package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * The participant of a role.
 */
public interface IParticipant extends IMFElement, IBPMRolesElement {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "Participant"; //$NON-NLS-1$

  /**
   * These are the same accessors as on IRole, so a participant carries its own notes.
   */
  IAnalystNotes getAnalystNotes();

  IProjectDocumentation getProjectDocumentation();
}
