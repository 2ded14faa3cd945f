package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * The comments a business analyst can add while design business process
 */
public interface IAnalystNotes extends IMFElement, IBPMRolesElement {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "AnalystNotes"; //$NON-NLS-1$
  /**
   * Returns the analyst notes contained in this element.
   */
  List<IAnalystNote> getAnalystNoteList();
}
