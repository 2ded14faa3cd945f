/*
 * Declares one executable step of an operation chain, run against the shared operation and session
 * context maps.
 */
package com.cyderex.rtx;

import java.util.Map;

/**
 * A unit run as a step of an operation chain: it reads the operation context and returns
 * its result bean, whose result code chooses the outgoing link.
 */
public interface RTXOperationUnitService extends RTXService {

	Object execute(Map operationContext, Map sessionContext) throws RTXException;
}
