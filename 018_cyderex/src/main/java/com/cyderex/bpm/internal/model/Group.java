/*
 * Node container for a Group element; all node, group, annotation and measurement lookups come
 * from BPMNodesContainer.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IGroup;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Group element (IGroup).
 */
public class Group extends BPMNodesContainer implements IGroup {

	public static final QName QNAME = getQName("Group");

	private static final Class<IGroup> PUBLIC_TYPE = IGroup.class;

	public Group(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IGroup> getPublicType() {
		return PUBLIC_TYPE;
	}
}
