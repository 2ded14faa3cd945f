/*
 * Declares the commit, rollback and dispose calls the chain makes on each transaction it keeps.
 */
package com.cyderex.rtx;

/**
 * A transaction of the runtime (database or files) kept in the operation context until the
 * chain ends.
 */
public interface RTXTransaction {

	void commit() throws RTXException;

	/** Failures come as unchecked exceptions: it is called while other errors are handled. */
	void rollback();

	void dispose();
}
