/*
 * Exposes a model "BPMResource" element; it adds nothing to the shared element base class but its
 * qualified name and public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IBPMResource;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IBPMResource}.
 */
public class BPMResource extends WebMLElement implements IBPMResource {

	/**
	 * Qualified element name this class is bound to.
	 */
	public static final QName QNAME = getQName("BPMResource");

	private static final Class<IBPMResource> PUBLIC_TYPE = IBPMResource.class;

	public BPMResource(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IBPMResource> getPublicType() {
		return PUBLIC_TYPE;
	}
}
