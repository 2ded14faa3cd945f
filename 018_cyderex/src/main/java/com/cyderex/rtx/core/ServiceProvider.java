/*
 * Hands the creation of a fresh service instance to DefaultRTXManager.createService with the id,
 * so a manager of any other class is refused with an RTXException naming the service id.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

/**
 * Creates a new instance of a service from its descriptor, apart from the one the manager
 * keeps (a script unit in debug mode reads its script again on every run).
 */
public class ServiceProvider {

	public RTXService createService(String id, RTXManager manager) throws RTXException {
		if (!(manager instanceof DefaultRTXManager)) {
			throw new RTXException("Cannot create service '" + id + "' outside the default runtime manager");
		}
		return ((DefaultRTXManager) manager).createService(id, null);
	}
}
