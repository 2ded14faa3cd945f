/*
 * Named locks kept in one in-memory set per handler, so they only exclude threads using the same
 * handler instance. Taking a lock waits while the name is in the shared set and then adds it;
 * releasing removes it. Each thread also keeps its own set of held names, which makes taking a
 * held name again return true at once and lets only the holder release.
 */
package com.cyderex.units.bpm.lock;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.log.LogFactory;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.set.SynchronizedSet;
import org.apache.commons.logging.Log;

public class MemoryLockHandler implements ILockHandler {

	private final static Log log = LogFactory.getLog(MemoryLockHandler.class);

	private ThreadLocal lockOwners = new ThreadLocal();
	/**
	 * Names locked by any thread; single calls are synchronized by the wrapper, while the
	 * check-then-add in insertLock relies on the block on the interned name.
	 */
	private Set locks = SynchronizedSet.decorate(new HashSet());

	/**
	 * {@inheritDoc}
	 */
	public boolean obtainLock(String name, boolean vetoable) throws RTXException {
		name = name.intern();
		if( log.isDebugEnabled() ){
			log.debug(new StringBuffer(String.valueOf(Thread.currentThread().getName())).append(" obtaining lock '").append(name).append("'").toString());
		}
		if (isLockOwner(name))
			return true;
		// Threads asking for the same interned name are serialized here, so two of them cannot
		// both pass the wait in insertLock and add the name.
		synchronized (name) {
			insertLock(name);
			getThreadLocks().add(name);
		}
		if( log.isDebugEnabled() ){
			log.debug(new StringBuffer("Lock '").append(name).append("' obtained by: ").append(Thread.currentThread().getName()).toString());
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void releaseLock(String name) throws RTXException {
		name = name.intern();
		if( log.isDebugEnabled() ){
			log.debug(new StringBuffer(String.valueOf(Thread.currentThread().getName()))
					.append(" releasing lock '").append(name).append("'").toString());
		}

		if (isLockOwner(name)) {
			deleteLock(name);
			getThreadLocks().remove(name);
			if( log.isDebugEnabled() ){
				log.debug(new StringBuffer("Lock '").append(name).append("' released by: ").append(Thread.currentThread().getName()).toString());
			}
		} else {
			throw new RTXException(new StringBuffer("Lock '").append(name)
					.append("' attempted to be released by: ").append(Thread.currentThread().getName())
					.append(" which is not the owner").toString());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
		// Clears only the calling thread's set but every name in the shared set; other threads'
		// sets still list their names.
		getThreadLocks().clear();
		locks.clear();
	}

	private boolean isLockOwner(String name) {
		return getThreadLocks().contains(name);
	}

	private void insertLock(String name) throws RTXException {
		long time = System.currentTimeMillis();
		// wait every 100 ms for up to 100 seconds
		while (locks.contains(name) && System.currentTimeMillis() - time <= 100000) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		if (locks.contains(name)) {
			throw new RTXException(new StringBuffer("Unable to obtaining a lock for : ").append(name).toString());
		}
		locks.add(name);
	}

	private void deleteLock(String name) throws RTXException {
		if (!locks.contains(name))
			throw new RTXException(new StringBuffer("Unable to release the lock, '").append(name).append("' not found in locks").toString());
		locks.remove(name);
	}

	private Set getThreadLocks() {
		Set threadLocks = (Set)lockOwners.get();
		if (threadLocks == null) {
			threadLocks = new HashSet();
			lockOwners.set(threadLocks);
		}
		return threadLocks;
	}
}
