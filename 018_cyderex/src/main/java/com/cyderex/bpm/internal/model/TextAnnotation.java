/*
 * Wraps a TextAnnotation element and lists the FlowConnector elements found under it as its
 * outgoing connectors.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.ITextAnnotation;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * TextAnnotation element (ITextAnnotation).
 */
public class TextAnnotation extends BPMElement implements ITextAnnotation {

	public static final QName QNAME = getQName("TextAnnotation");

	private static final Class<ITextAnnotation> PUBLIC_TYPE = ITextAnnotation.class;

	public TextAnnotation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ITextAnnotation> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IFlowConnector> getOutgoingFlowConnectorList() {
		// Selects FlowConnector children directly. Incoming connectors are instead found through
		// the incomingFlowConnectors key, by to attribute.
		return selectElements("FlowConnector");
	}
}
