package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Listed by IProperty.getCaseValueList().
 */
public interface ICaseValue extends IMFElement, IBPMBOElement {

}
