/*
 * Marker sub-type of IBPMBOComment that declares no further members.
 */
package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

public interface ILocalizedComment extends IMFElement, IBPMBOComment {
}
