/*
 * Marker interface for comment elements that adds no members of its own.
 */
package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBPMBOComment extends IMFElement, IBPMBOElement {

}
