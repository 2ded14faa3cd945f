/*
 * Wraps a ServiceView element and lists its direct Port and Job children.
 * WebMLElement.getRootXPath stops at a ServiceView, so ports and jobs directly under this view
 * report this view's path as their root.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IServiceView;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IServiceView}.
 */
public class ServiceView extends WebMLElement implements IServiceView {

	public static final QName QNAME = getQName("ServiceView");

	private static final Class<IServiceView> PUBLIC_TYPE = IServiceView.class;

	public ServiceView(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IServiceView> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IPort> getPortList() {
		return selectElements("Port");
	}

	public List<IJob> getJobList() {
		return selectElements("Job");
	}
}
