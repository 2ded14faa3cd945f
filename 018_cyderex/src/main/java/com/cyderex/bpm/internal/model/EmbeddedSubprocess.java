/*
 * Task-like node that owns an EmbeddedProcess child, input and output couplings and an Expression.
 * Two gr: attributes decide whether the inner process is drawn in the diagram and whether it gets
 * an editor of its own.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IOutputCoupling;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EmbeddedSubprocess element (IEmbeddedSubprocess).
 */
public class EmbeddedSubprocess extends AbstractTask implements IEmbeddedSubprocess {

	public static final QName QNAME = getQName("EmbeddedSubprocess");

	private static final Class<IEmbeddedSubprocess> PUBLIC_TYPE = IEmbeddedSubprocess.class;

	public EmbeddedSubprocess(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEmbeddedSubprocess> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IEmbeddedProcess getEmbeddedProcess() {
		return selectSingleElement("EmbeddedProcess");
	}

	public IEmbeddedProcess getGraphicalEmbeddedProcess() {
		// Null unless gr:expanded is exactly the string true. A missing attribute, or a value such
		// as TRUE, hides the inner process even when it exists.
		return isExpanded() ? getEmbeddedProcess() : null;
	}

	public List<IInputCoupling> getInputCouplingList() {
		return selectElements("InputCoupling");
	}

	public List<IOutputCoupling> getOutputCouplingList() {
		return selectElements("OutputCoupling");
	}

	public boolean hasStandaloneEditor() {
		// A case-sensitive comparison, the same test the project uses when it collects graphical
		// embedded processes.
		return "true".equals(valueOf("@gr:hasStandaloneEditor"));
	}

	public boolean isExpanded() {
		return "true".equals(valueOf("@gr:expanded"));
	}

	public IExpression getExpression() {
		return selectSingleElement("Expression");
	}
}
