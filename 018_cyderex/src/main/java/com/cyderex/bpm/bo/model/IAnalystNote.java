package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * An analyst note is a localized comment and also a BPMBO element, through ILocalizedComment.
 */
public interface IAnalystNote extends IMFElement, ILocalizedComment {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "AnalystNote"; //$NON-NLS-1$

}
