package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Listed by IProperty.getCaseValueList().
 */
public interface ICaseValue extends IMFElement, IBPMBOElement {

    /**
     * The qualified name of the element.
     */
    String QUALIFIED_NAME = "CaseValue"; //$NON-NLS-1$

}
