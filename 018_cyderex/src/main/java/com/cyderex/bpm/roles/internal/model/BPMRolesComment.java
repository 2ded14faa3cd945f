/*
 * Abstract base for comment elements; it adds only the IBPMRolesComment type to BPMRolesElement.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IBPMRolesComment;

import org.dom4j.Element;

public abstract class BPMRolesComment extends BPMRolesElement implements
		IBPMRolesComment {

	public BPMRolesComment(Element elem, String modelId) {
		super(elem, modelId);
	}

}
