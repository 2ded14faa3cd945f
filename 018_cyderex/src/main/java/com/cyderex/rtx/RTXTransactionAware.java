/*
 * Marks units that must put their transactions into the operation context before the chain runs
 * them.
 */
package com.cyderex.rtx;

import java.util.Map;

/**
 * A unit that joins the transaction of the operation chain: before the chain runs, it
 * registers the database (and file) transactions it needs in the context.
 */
public interface RTXTransactionAware {

	void inTransaction(Map operationContext, Map sessionContext) throws RTXException;
}
