/*
 * Abstract layer between BPMRolesComment and the concrete note and documentation elements; it adds
 * only the ILocalizedComment type.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.ILocalizedComment;

import org.dom4j.Element;

public abstract class LocalizedComment extends BPMRolesComment implements
		ILocalizedComment {

	public LocalizedComment(Element elem, String modelId) {
		super(elem, modelId);
	}

}
