package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IVRules;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IVRules}.
 */
public class VRules extends WebMLElement implements IVRules {

	public static final QName QNAME = getQName("VRules");

	private static final Class<IVRules> PUBLIC_TYPE = IVRules.class;

	public VRules(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IVRules> getPublicType() {
		return PUBLIC_TYPE;
	}
}
