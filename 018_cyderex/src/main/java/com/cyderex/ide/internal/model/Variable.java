/*
 * Wraps a Variable element as an IVariable with no accessors of its own. Page and SubPage list
 * these from their direct Variable children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IVariable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IVariable}.
 */
public class Variable extends WebMLElement implements IVariable {

	public static final QName QNAME = getQName("Variable");

	private static final Class<IVariable> PUBLIC_TYPE = IVariable.class;

	public Variable(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IVariable> getPublicType() {
		return PUBLIC_TYPE;
	}
}
