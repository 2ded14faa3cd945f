/*
 * Wraps one Hibernate session for the length of an operation chain. commit or rollback ends the
 * work, and dispose then closes the session.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;

import org.hibernate.Session;

/**
 * The database transaction of an operation chain on one database: a Hibernate session with
 * its transaction begun. It is kept in the operation context under
 * "com.cyderex.rtx.TRANSACTION." plus the id of the Hibernate service, so that every unit of
 * the chain on that database uses the same session.
 */
public class DBTransaction implements RTXTransaction {

	private final String hibernateServiceId;

	private final Session session;

	public DBTransaction(String hibernateServiceId, Session session) {
		this.hibernateServiceId = hibernateServiceId;
		this.session = session;
		// A session whose transaction is already active is used as it is rather than begun a
		// second time.
		if (!session.getTransaction().isActive()) {
			session.beginTransaction();
		}
	}

	public Session getSession() {
		return session;
	}

	public String getHibernateServiceId() {
		return hibernateServiceId;
	}

	public void commit() throws RTXException {
		try {
			if (session.isOpen()) {
				// Flushing before the commit writes pending changes; a closed session is skipped
				// without error.
				session.flush();
				session.getTransaction().commit();
			}
		} catch (RuntimeException e) {
			throw new RTXException("Could not commit the transaction on " + hibernateServiceId, e);
		}
	}

	public void rollback() {
		// Rolls back only when the session is open and its transaction is active, so a repeated
		// call does nothing.
		if (session.isOpen() && session.getTransaction().isActive()) {
			session.getTransaction().rollback();
		}
	}

	public void dispose() {
		if (session.isOpen()) {
			session.close();
		}
	}
}
