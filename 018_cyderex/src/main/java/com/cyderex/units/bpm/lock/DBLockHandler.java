/*
 * Named locks held as rows of the Lock entity's table, so they are shared through the database.
 * Taking a lock inserts a row with the name and a timestamp, retrying while the insert fails, and
 * releasing it deletes that row. The constructor builds both native SQL statements once, from the
 * Hibernate mapping of the entity's table and its lockName and lockTimestamp columns. Each thread
 * records the names it holds in a thread-local set, so asking again for a held name returns true
 * at once and only the holder may release. All database work goes through one shared session.
 */
package com.cyderex.units.bpm.lock;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.core.BPHelper;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

public class DBLockHandler implements ILockHandler {

	/**
	 * The $$ placeholders are replaced by the quoted table and column names in the constructor;
	 * the named parameters are bound on each call.
	 */
	public static final String INSERT_LOCK = "INSERT INTO $$TABLE$$($$NAME_COLUMN$$, $$TS_COLUMN$$ ) VALUES (:lockName, :lockTimestamp)";
	public static final String DELETE_LOCK = "DELETE FROM $$TABLE$$ WHERE $$NAME_COLUMN$$ = :lockName";
	private final static Log log = LogFactory.getLog(DBLockHandler.class);

	private HibernateService hbService;
	/**
	 * Per thread, the set of lock names that thread holds on this handler, created on first use by
	 * getThreadLocks.
	 */
	private ThreadLocal lockOwners = new ThreadLocal();
	private String insertSql;
	private String deleteSql;
	private String table;

	/**
	 * Opened lazily, and reopened whenever it is null or closed. Shared by all threads, so opening it and
	 * each insert or delete try are synchronized on the handler; the sleep between tries is not.
	 */
	private Session session;

	/**
	 * Constructs the DBLockHandler using the DB settings defined in the
	 * model for the lock entity
	 * @throws RTXException
	 */
	public DBLockHandler(BPHelper helper, RTXManager rtxManager) throws RTXException {
		// get the Hibernate service of the database holding the lock entity
		String dbId = rtxManager.getModelService().getDatabaseId("Lock");
		// With a database id of "main" the service name is "main.hibernate"; a null id gives
		// "null.hibernate".
		String hibernateServiceName = new StringBuffer(String.valueOf(dbId)).append(".hibernate").toString();
		this.hbService = (HibernateService)rtxManager.getService(hibernateServiceName, HibernateService.class);



		PersistentClass lockMapping  = hbService.getEntityMapping("Lock");
		table = getQualifiedTable(lockMapping, hbService.getDialect());

		// The helper turns the attribute name into the field name, which is then looked up as a
		// property of the mapping.
		Property lockNameProperty  = lockMapping.getProperty(helper.getAttributeFieldName("lockName"));
		// always only one column since is a string
		Column lockNameCol = (Column)lockNameProperty.getColumnIterator().next();
		// Quoted for the dialect, so the name can be pasted directly into native SQL.
		String lockNameColumn = lockNameCol.getQuotedName(hbService.getDialect());

		Property lockTimestampProperty  = lockMapping.getProperty(helper.getAttributeFieldName("lockTimestamp"));
		// always only one column since is a date
		Column lockTsCol = (Column)lockTimestampProperty.getColumnIterator().next();
		String lockTsColumn = lockTsCol.getQuotedName(hbService.getDialect());

		// For table LOCKS with columns NAME and TS the insert becomes "INSERT INTO LOCKS(NAME, TS
		// ) VALUES (:lockName, :lockTimestamp)".
		insertSql = StringUtils.replace(INSERT_LOCK, "$$TABLE$$", table);
		insertSql = StringUtils.replace(insertSql, "$$NAME_COLUMN$$", lockNameColumn);
		insertSql = StringUtils.replace(insertSql, "$$TS_COLUMN$$", lockTsColumn);

		deleteSql = StringUtils.replace(DELETE_LOCK, "$$TABLE$$", table);
		deleteSql = StringUtils.replace(deleteSql, "$$NAME_COLUMN$$", lockNameColumn);
	}

	/**
	 * Returns the dialect-quoted table name, prefixed by the quoted schema and a dot when the
	 * mapping has a non-empty schema, as in SCH.LOCKS.
	 */
	private String getQualifiedTable(PersistentClass lockMapping, Dialect dialect) {
		String schema = lockMapping.getTable().getSchema();
		if (StringUtils.isEmpty(schema))
			return lockMapping.getTable().getQuotedName(dialect);
		return new StringBuffer(String.valueOf(lockMapping.getTable().getQuotedSchema(dialect))).append(".").append(
		        lockMapping.getTable().getQuotedName(dialect)).toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean obtainLock(String name, boolean vetoable) throws RTXException {
		// Interning gives one String object for equal names, so the synchronized block below makes
		// threads in this JVM that ask for the same name wait for each other while other names
		// proceed.
		name = name.intern();
		if( log.isDebugEnabled() ){
			log.debug(new StringBuffer(String.valueOf(Thread.currentThread().getName())).append(" obtaining lock '").append(name).append("'").toString());
		}
		// Re-entrant: a thread that already holds the name returns true without touching the
		// database.
		if (isLockOwner(name))
			return true;
		// The name is added to the thread's set only after the insert succeeds; if insertLock
		// throws, the thread does not own the lock.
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
		// The name leaves the thread's set only after deleteLock returns, so a failed delete
		// leaves the thread still listed as owner.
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

	private boolean isLockOwner(String name) {
		return getThreadLocks().contains(name);
	}

	private void insertLock(String name) throws RTXException {
		// The session is captured once, and each try is a separate synchronized call of doInsert,
		// so other threads can use the session during the 100 ms sleeps; after about 100 seconds
		// of failures the last exception becomes the cause.
		initHibernateSession();

		long time = System.currentTimeMillis();
		Exception exc = doInsert(name, session);
		// retry every 100 ms for up to 100 seconds
		while (exc != null && System.currentTimeMillis() - time <= 100000) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
			exc = doInsert(name, session);
		}
		if (exc != null) {
			throw new RTXException(new StringBuffer("Unable to obtaining a lock for : ").append(name).toString(), exc);
		}
	}

	/**
	 * Runs one insert in its own transaction and returns the failure instead of throwing, so
	 * insertLock can loop on it; null means the row was committed.
	 */
	private synchronized Exception doInsert(String name, Session session) {
		Exception result = null;
		try {
			session.beginTransaction();
			Query query = session.createSQLQuery(insertSql);
			query.setParameter("lockName", name);
			query.setParameter("lockTimestamp", new Timestamp(System.currentTimeMillis()));
			query.executeUpdate();
			session.getTransaction().commit();
		} catch (Exception e) {
			result = e;
			try {
				// The failed transaction is ended, so the next try begins a new one.
				session.getTransaction().rollback();
			} catch (Throwable t) {
				log.error("Unable to rollback transaction", t);
			}
		}
		return result;
	}

	private synchronized void deleteLock(String name) throws RTXException {
		initHibernateSession();

		try {
			session.beginTransaction();
			Query query = session.createSQLQuery(deleteSql);
			query.setParameter("lockName", name);
			int numUpdate = query.executeUpdate();
			session.getTransaction().commit();
			// Zero rows deleted means no row existed for the name; this RTXException is not a
			// HibernateException, so it passes the catch below without a rollback, after the
			// commit.
			if( numUpdate < 1 ){
				throw new RTXException(new StringBuffer("No row found in table ").append(table).append(" for lock: ").append(name).toString());
			}
		} catch (HibernateException exception) {
			// On a Hibernate failure the transaction is rolled back and the error rethrown as
			// RTXException.
			try {
				session.getTransaction().rollback();
			} catch (Throwable t) {
				log.error("Unable to rollback transaction", t);
			}
			if( log.isDebugEnabled() ){
				log.debug(new StringBuffer("Lock '").append(name).append("' was not released by: ").append(Thread.currentThread().getName()).toString());
			}
			throw new RTXException(new StringBuffer("Unable to release the lock for : ").append(name).toString(), exception);

		}
	}

	/**
	 * Each thread sees only its own set, so the set needs no synchronization.
	 */
	private Set getThreadLocks() {
		Set threadLocks = (Set)lockOwners.get();
		if (threadLocks == null) {
			threadLocks = new HashSet();
			lockOwners.set(threadLocks);
		}
		return threadLocks;
	}

	private synchronized void initHibernateSession() throws RTXException {
		// A missing or closed session is replaced by a new one from the service's session factory.
		if (session == null || !session.isOpen()) {
			try {
				session = hbService.getSessionFactory().openSession();
			} catch (HibernateException e) {
				throw new RTXException("Unable to obtaining the Hibernate session", e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
		// The field is cleared after closing so a later lock call opens a new session; if close
		// throws, the exception is ignored and the field is left as it was.
		if (session != null) {
			try {
				session.close();
				session = null;
			} catch (Exception e) {
			}
		}
	}

}
