/*
 * Gives a script Hibernate sessions per database. In transaction mode it shares the DBTransaction
 * kept in the local context and never ends it. Otherwise it caches one session per database in
 * pending, and the caller must end them with commitAndClosePendingSessions or
 * rollbackAndClosePendingSessions.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import groovy.lang.GroovyObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.Session;

/**
 * The database access of a Groovy script, set as its property "dbAccess": getSession(database
 * id) gives a Hibernate session, the one of the chain's transaction when the script runs in
 * one, else a session of its own, which the caller commits (or rolls back) and closes after
 * the script.
 */
public class ScriptDBAccess {

	private final boolean inTransaction;

	private final RTXService service;

	private final Map localContext;

	/**
	 * The script's own sessions by database id, in the order first asked for, which is also the
	 * order they commit in.
	 */
	private final Map pending = new LinkedHashMap();

	public ScriptDBAccess(GroovyObject script, boolean inTransaction, RTXService service, Map localContext) {
		this.inTransaction = inTransaction;
		this.service = service;
		this.localContext = localContext;
		// Registering in the constructor makes the object visible to the script before it runs.
		script.setProperty("dbAccess", this);
	}

	public Session getSession(String databaseId) throws RTXException {
		HibernateService hb = HibernateService.get(databaseId, service);
		if (inTransaction) {
			DBTransaction tx = hb.locateDBTransaction(localContext);
			if (tx == null) {
				// Created on first use and stored in the context so that later units of the chain
				// share it; it is not added to pending and is left to its owner.
				tx = hb.createAndStoreDBTransaction(localContext);
			}
			return tx.getSession();
		}
		Session s = (Session) pending.get(databaseId);
		if (s == null) {
			s = hb.openSession(localContext, null);
			// Keeps one session per database for the script's whole run.
			pending.put(databaseId, s);
		}
		return s;
	}

	public void commitAndClosePendingSessions() throws RTXException {
		try {
			for (Iterator it = pending.values().iterator(); it.hasNext();) {
				Session s = (Session) it.next();
				if (s.isOpen() && s.getTransaction().isActive()) {
					s.getTransaction().commit();
				}
			}
		} catch (RuntimeException e) {
			// Sessions already committed stay committed because their transactions are no longer
			// active; only the rest are rolled back.
			rollbackAndClosePendingSessions();
			throw new RTXException("Could not commit the script's sessions", e);
		} finally {
			// After a rollback this finds pending already empty.
			closeAll();
		}
	}

	public void rollbackAndClosePendingSessions() {
		try {
			for (Iterator it = pending.values().iterator(); it.hasNext();) {
				Session s = (Session) it.next();
				if (s.isOpen() && s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
			}
		} finally {
			closeAll();
		}
	}

	private void closeAll() {
		for (Iterator it = pending.values().iterator(); it.hasNext();) {
			Session s = (Session) it.next();
			if (s.isOpen()) {
				s.close();
			}
		}
		pending.clear();
	}
}
