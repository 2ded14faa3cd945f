/*
 * A marker interface with no methods that joins bpmroles elements to comments.
 */
package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBPMRolesComment extends IMFElement, IBPMRolesElement {
}
