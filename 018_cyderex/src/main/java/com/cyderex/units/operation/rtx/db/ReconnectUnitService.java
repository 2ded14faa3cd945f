/*
 * Adds only a constructor that passes its arguments to the same-package
 * AbstractConnectUnitService, so all behaviour is inherited from it.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

public class ReconnectUnitService extends AbstractConnectUnitService {

	public ReconnectUnitService(String unitId, RTXManager manager,
			Element descriptor) throws RTXException {
		super(unitId, manager, descriptor);
	}

}
