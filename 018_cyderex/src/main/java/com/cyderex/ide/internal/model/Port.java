package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPort;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IPort}.
 */
public class Port extends WebMLElement implements IPort {

	public static final QName QNAME = getQName("Port");

	private static final Class<IPort> PUBLIC_TYPE = IPort.class;

	public Port(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IPort> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IOperationGroup> getOperationGroupList() {
		return selectElements("OperationGroup");
	}

	public List<IOperationUnit> getOperationUnitList() {
		return selectElements("OperationUnits/*");
	}
}
