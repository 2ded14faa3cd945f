/*
 * Connect unit that keeps the base class flow of selecting source and target objects but replaces
 * the disconnect step with a no-op, so execute only adds connections.
 */
package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ConnectUnitService extends AbstractConnectUnitService {

	public ConnectUnitService(String unitId, RTXManager manager,
			Element descriptor) throws RTXException {
		super(unitId, manager, descriptor);
	}

	// A plain connect never removes existing connections
	protected void doDisconnect(List sourceObjects, List targetObjects,
			Map sessionContext) throws RTXException {
	}

}
