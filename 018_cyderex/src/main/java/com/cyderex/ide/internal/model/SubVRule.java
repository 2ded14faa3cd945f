/*
 * Wraps a validation sub-rule, an element with no fixed name and so no QNAME. getSubVRuleList
 * finds nested sub-rules by testing each child's model type, one level per call.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISubVRule;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISubVRule}, bound by the factory filter of the initializer.
 */
public class SubVRule extends WebMLElement implements ISubVRule {

	private static final Class<ISubVRule> PUBLIC_TYPE = ISubVRule.class;

	public SubVRule(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISubVRule> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ISubVRule> getSubVRuleList() {
		return selectChildren(ISubVRule.class);
	}
}
