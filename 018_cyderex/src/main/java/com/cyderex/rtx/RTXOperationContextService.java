/*
 * Declares the context that moves an operation chain forward. After a unit runs, its result code
 * is mapped to an outgoing link. The context for the next step is then built from the unit's
 * result bean and the operation and session maps.
 */
package com.cyderex.rtx;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The context of an operation (unit or module) in its chain: its outgoing links by result
 * code, the parameters it passes on, and its access rules.
 */
public interface RTXOperationContextService extends RTXService {

	/**
	 * @return the id of the link followed for the result code, null when there is none
	 */
	String getPrimaryOutgoingLink(String resultCode) throws RTXException;

	List getSecondaryIncomingLinkIds() throws RTXException;

	Set getContainerParameterNames() throws RTXException;

	void computeNewContext(Object resultBean, Map operationContext, Map sessionContext) throws RTXException;

	/**
	 * The counterpart of computeNewContext for the case where no result bean is at hand yet.
	 */
	void precomputeContext(Map operationContext, Map sessionContext) throws RTXException;

	/**
	 * Returns nothing, so a refusal of access can only come out as an RTXException.
	 */
	void checkAccessRights(Map operationContext, Map sessionContext) throws RTXException;

	boolean isSecure();

	boolean isProtected();
}
