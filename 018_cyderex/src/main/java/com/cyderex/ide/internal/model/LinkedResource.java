/*
 * Wraps a LinkedResource element and reports ILinkedResource as its public type; it defines no
 * accessors beyond those of WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILinkedResource;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILinkedResource}.
 */
public class LinkedResource extends WebMLElement implements ILinkedResource {

	public static final QName QNAME = getQName("LinkedResource");

	private static final Class<ILinkedResource> PUBLIC_TYPE = ILinkedResource.class;

	public LinkedResource(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILinkedResource> getPublicType() {
		return PUBLIC_TYPE;
	}
}
