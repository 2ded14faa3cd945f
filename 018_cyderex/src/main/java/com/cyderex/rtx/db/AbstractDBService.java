/*
 * Gives database services one pattern for a call. It gets the HibernateService for a database id,
 * looks for the chain's DBTransaction in the local context and takes its session, or otherwise
 * opens one, then ends the session with the helpers here. Each helper takes an own flag; commit,
 * rollback, close and commitAndClose act only when it is true, so a session that belongs to the
 * chain's transaction is committed and closed by that transaction instead.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Base of the services that work on a database through Hibernate: sessions opened for one
 * call, or the session of the transaction of the operation chain (see {@link DBTransaction}).
 * The boolean argument of commit, rollback, flushAndClear, close and commitAndClose says
 * whether the session is the service's own; a session of the chain's transaction is left to
 * the chain.
 */
public abstract class AbstractDBService extends AbstractService {

	public AbstractDBService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	protected HibernateService getHibernateService(String databaseId) throws RTXException {
		return HibernateService.get(databaseId, this);
	}

	/**
	 * The session of the chain's transaction on the database when there is one, else a new
	 * session with its transaction begun.
	 */
	protected Session openSession(HibernateService hbService, Map localContext, Map sessionContext) {
		return hbService.openSession(localContext, sessionContext);
	}

	protected Session locateTransactionSession(HibernateService hbService, Map localContext) {
		// Null when no DBTransaction for this Hibernate service is in the context; callers treat
		// null as the signal to open their own session.
		DBTransaction tx = locateDBTransaction(hbService, localContext);
		return tx == null ? null : tx.getSession();
	}

	protected DBTransaction locateDBTransaction(HibernateService hbService, Map localContext) {
		return hbService.locateDBTransaction(localContext);
	}

	protected DBTransaction createAndStoreDBTransaction(HibernateService hbService, Map localContext) {
		return hbService.createAndStoreDBTransaction(localContext);
	}

	protected void commit(Session session, boolean own) throws RTXException {
		// Commits only when the service owns the session, the session is open and its transaction
		// is active; otherwise nothing happens. Hibernate's runtime exceptions are wrapped in
		// RTXException.
		if (own && session != null && session.isOpen() && session.getTransaction().isActive()) {
			try {
				session.getTransaction().commit();
			} catch (RuntimeException e) {
				throw new RTXException("Could not commit", e);
			}
		}
	}

	protected void rollback(Session session, boolean own) {
		if (own && session != null && session.isOpen() && session.getTransaction().isActive()) {
			try {
				session.getTransaction().rollback();
			} catch (RuntimeException e) {
				// A failed rollback is logged rather than thrown, so it can run inside failure
				// paths without hiding the first error.
				logError("Could not roll back", e);
			}
		}
	}

	protected void flushAndClear(Session session, boolean own) {
		if (session != null && session.isOpen()) {
			// Both kinds of session are flushed, so pending changes reach the database. Only an
			// own session is cleared, since clearing the chain's session would detach objects that
			// other units of the chain still hold.
			session.flush();
			if (own) {
				session.clear();
			}
		}
	}

	protected void close(Session session, boolean own) {
		if (own && session != null && session.isOpen()) {
			session.close();
		}
	}

	/**
	 * Ends a session used for reading: the service's own session is committed and closed, a
	 * session of the chain's transaction (found in no way here) is left open when own is
	 * false.
	 */
	protected void commitAndClose(Session session, boolean own) {
		if (!own || session == null) {
			return;
		}
		try {
			// A commit failure is logged and followed by a rollback, and close runs in finally
			// either way, so this method never throws RTXException.
			commit(session, true);
		} catch (RTXException e) {
			logError("Could not commit", e);
			rollback(session, true);
		} finally {
			close(session, true);
		}
	}

	/**
	 * Logs (debug) the key values of the objects or rows read or written.
	 */
	protected void logOIDs(String prefix, Object data, String entityId, Map localContext, RTXService service) {
		if (!getLog().isDebugEnabled() || data == null) {
			return;
		}
		try {
			List keyFields = getManager().getModelService().getKeyAttributeFieldNames(entityId);
			Collection rows;
			// data may be a Collection, an array or one object, and each case becomes a collection
			// of rows. Example: with key fields [oid] and rows with oid 3 and 5, it logs [3, 5]; a
			// two-field key logs one list per row, like [[1, a], [2, b]].
			if (data instanceof Collection) {
				rows = (Collection) data;
			} else if (data instanceof Object[]) {
				rows = java.util.Arrays.asList((Object[]) data);
			} else {
				rows = java.util.Collections.singletonList(data);
			}
			List oids = new ArrayList();
			for (Iterator it = rows.iterator(); it.hasNext();) {
				Object row = it.next();
				List values = BeanHelper.getBeanProperties(row, keyFields, service);
				oids.add(values.size() == 1 ? values.get(0) : values);
			}
			logDebug(prefix + "OIDs of " + entityId + ": " + oids);
		} catch (RTXException e) {
			logDebug(prefix + "OIDs of " + entityId + " not available: " + e.getMessage());
		}
	}
}
