/*
 * Wraps a validation rule element, which has no fixed name and so no QNAME constant. Its sub-rules
 * are the children whose model element is an ISubVRule, whatever their element names.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IVRule}, bound by the factory filter of the initializer.
 */
public class VRule extends WebMLElement implements IVRule {

	private static final Class<IVRule> PUBLIC_TYPE = IVRule.class;

	public VRule(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IVRule> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ISubVRule> getSubVRuleList() {
		return selectChildren(ISubVRule.class);
	}
}
