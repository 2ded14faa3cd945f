/*
 * Node container for an EmbeddedProcess element. Node, group, annotation and measurement lookups
 * come from BPMNodesContainer, and getParameters adds access to its Parameters child.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IParameters;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EmbeddedProcess element (IEmbeddedProcess).
 */
public class EmbeddedProcess extends BPMNodesContainer implements IEmbeddedProcess {

	public static final QName QNAME = getQName("EmbeddedProcess");

	private static final Class<IEmbeddedProcess> PUBLIC_TYPE = IEmbeddedProcess.class;

	public EmbeddedProcess(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEmbeddedProcess> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IParameters getParameters() {
		// Only a direct Parameters child is considered.
		return selectSingleElement("Parameters");
	}
}
