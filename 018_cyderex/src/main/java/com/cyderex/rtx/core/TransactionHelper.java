/*
 * One helper follows one chain, and currentTransaction holds the name of the transaction that is
 * open. handleTransactionBeforeExecution sets it when a transaction-aware operation names one.
 * handleTransactionAfterExecution decides from the result code and the next operation whether to
 * roll back, commit or carry on, and handleTransactionOnException rolls back. The transaction
 * objects live as RTXTransaction values in the shared operation context, where end finds them.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.log.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.dom4j.Element;

/**
 * The transactions of an operation chain. An operation whose descriptor names a transaction
 * (attribute "transaction") joins it: before it runs, it registers its database and file
 * transactions in the operation context. When the chain leaves the transaction (the next
 * operation names another or none), the transactions are committed; an error result code
 * ("error" or "error.…") or an exception rolls them back.
 */
public class TransactionHelper {

	private static final Log LOG = LogFactory.getLog(TransactionHelper.class);

	private final Map operationContext;

	private final Map sessionContext;

	private final RTXManager manager;

	private String currentTransaction;

	public TransactionHelper(Map operationContext, Map sessionContext, RTXManager manager) {
		this.operationContext = operationContext;
		this.sessionContext = sessionContext;
		this.manager = manager;
	}

	private static String transactionOf(RTXService service) {
		// Only AbstractService subclasses carry a descriptor; any other service counts as outside
		// every transaction.
		Element d = service instanceof AbstractService ? ((AbstractService) service).getDescriptor() : null;
		return d == null ? null : d.attributeValue("transaction");
	}

	/**
	 * @param linkId the link that leads to the operation
	 */
	public void handleTransactionBeforeExecution(String linkId, RTXOperationUnitService operation) throws RTXException {
		String tx = transactionOf(operation);
		// An operation that names no transaction leaves currentTransaction as it was, so an open
		// transaction carries on across it.
		if (tx != null && operation instanceof RTXTransactionAware) {
			currentTransaction = tx;
			((RTXTransactionAware) operation).inTransaction(operationContext, sessionContext);
		}
	}

	/**
	 * @return the result code, "error" when the commit failed
	 */
	public String handleTransactionAfterExecution(String resultCode, RTXOperationContextService contextService)
			throws RTXException {
		if (currentTransaction == null) {
			return resultCode;
		}
		// Example: "error" and "error.db" roll back, but "errors" does not, since only the exact
		// word or the "error." prefix counts.
		if ("error".equals(resultCode) || resultCode.startsWith("error.")) {
			end(false);
			return resultCode;
		}
		String next = null;
		// The next operation is the target of the primary outgoing link for this result code. A
		// missing context service, link or target leaves next null, which always differs from the
		// current name and so commits.
		String linkId = contextService == null ? null : contextService.getPrimaryOutgoingLink(resultCode);
		if (linkId != null && manager.serviceExists(linkId)) {
			String targetId = ((RTXLinkService) manager.getService(linkId)).getLinkInfo().getTargetId();
			if (targetId != null && manager.serviceExists(targetId)) {
				next = transactionOf(manager.getService(targetId));
			}
		}
		// Example: if the current transaction is "tx1" and the next operation names "tx1", nothing
		// happens and the chain stays in the transaction; if it names "tx2" or none, the commit
		// happens now.
		if (!currentTransaction.equals(next)) {
			try {
				end(true);
			} catch (RTXException e) {
				// A failed commit is logged, followed by a rollback attempt, and turned into the
				// result code "error" instead of being thrown.
				LOG.error(LogHelper.getQualifier() + "Could not commit transaction " + currentTransaction, e);
				end(false);
				return "error";
			}
		}
		return resultCode;
	}

	public void handleTransactionOnException(Exception e) {
		// Rollback failures are only logged, so the exception the caller is handling stays the one
		// in play.
		if (currentTransaction != null) {
			try {
				end(false);
			} catch (RTXException e2) {
				LOG.error(LogHelper.getQualifier() + "Could not roll back transaction " + currentTransaction, e2);
			}
		}
	}

	/** Commits (or rolls back) and disposes every transaction in the operation context. */
	private void end(boolean commit) throws RTXException {
		// Transactions are collected and removed from the context, and currentTransaction is
		// cleared, before any commit or rollback runs, so a later call finds none of them again.
		List txs = new ArrayList();
		for (Iterator it = operationContext.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() instanceof RTXTransaction) {
				txs.add(e.getValue());
				it.remove();
			}
		}
		currentTransaction = null;
		try {
			for (Iterator it = txs.iterator(); it.hasNext();) {
				RTXTransaction tx = (RTXTransaction) it.next();
				if (commit) tx.commit();
				else tx.rollback();
			}
		} finally {
			// Dispose runs in finally, so every collected transaction is disposed even when a
			// commit or rollback throws part way and the remaining ones are skipped.
			for (Iterator it = txs.iterator(); it.hasNext();) {
				((RTXTransaction) it.next()).dispose();
			}
		}
	}
}
