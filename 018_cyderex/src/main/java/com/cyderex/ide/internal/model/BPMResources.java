/*
 * Exposes the "BPMResources" container element and lists the BPMResource elements directly inside
 * it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IBPMResources}.
 */
public class BPMResources extends WebMLElement implements IBPMResources {

	public static final QName QNAME = getQName("BPMResources");

	private static final Class<IBPMResources> PUBLIC_TYPE = IBPMResources.class;

	public BPMResources(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IBPMResources> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Only child BPMResource elements are listed, as the relative path selects.
	 */
	public List<IBPMResource> getBPMResourceList() {
		return selectElements("BPMResource");
	}
}
