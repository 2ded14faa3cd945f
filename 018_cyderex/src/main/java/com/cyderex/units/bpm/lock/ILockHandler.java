package com.cyderex.units.bpm.lock;

import com.cyderex.rtx.RTXException;

/**
 * Handles locks for the activity instances' execution.
 */
public interface ILockHandler {

	/**
	 * Obtains a lock on the activity instance to be able to perform transitions.
	 *
	 * @param actInstId The activity instance identifier to be able to lock.
	 * @param wait Denotes whether the caller should wait for the lock acquisition.
	 * @return <code>true</code> if the lock has been obtained, <code>false</code> otherwise.
	 * @throws RTXException
	 */
	boolean obtainLock(String actInstId, boolean wait) throws RTXException;

	/**
	 * Releases a lock on the activity instance to be able to perform transitions.
	 *
	 * @param actInstId The activity instance identifier to {@link #obtainLock(String, boolean) unlock}.
	 * @throws RTXException
	 */
	void releaseLock(String actInstId) throws RTXException;

	/**
	 * Releases all the resources held by this handler.
	 */
	void dispose();

}
