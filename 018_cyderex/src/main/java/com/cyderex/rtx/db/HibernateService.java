/*
 * Builds one Hibernate SessionFactory per database from the service descriptor and hands out
 * sessions for it. openSession and close work as a pair with the DBTransaction stored in the local
 * context. When one is present, its session is shared and left alone. Otherwise each session gets
 * its own transaction, which close commits. The Configuration is kept after the build so that
 * entity mappings and attribute types can be looked up against the model service later.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.Type;

/**
 * The Hibernate session factory of one database. Its service id is the database id plus
 * ".hibernate"; its descriptor is a Hibernate configuration
 * (&lt;hibernate-configuration&gt;&lt;session-factory&gt;...), whose properties may also
 * hold the runtime's own settings ("cyderex.*"). Entities are mapped under their entity ids
 * (entity-name or class).
 */
public class HibernateService extends AbstractService {

	/**
	 * Kept after the build because the mapping lookups and getConfigProperty read it.
	 */
	private final Configuration configuration;

	private final SessionFactory sessionFactory;

	public HibernateService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		try {
			// The clone has no parent, so it can become the root of a new document while the
			// descriptor stays in its own tree.
			final Document doc = DocumentHelper.createDocument((Element) descr.clone());
			// The anonymous subclass reaches the protected doConfigure(Document), which its
			// initializer runs before buildSessionFactory.
			configuration = new Configuration() {
				private static final long serialVersionUID = 1L;
				{
					doConfigure(doc);
				}
			};
			sessionFactory = configuration.buildSessionFactory();
		} catch (HibernateException e) {
			// Wraps the Hibernate failure so that the constructor only throws RTXException.
			throw new RTXException("Could not build the Hibernate session factory " + id, e);
		}
	}

	/**
	 * @return the Hibernate service of the database
	 */
	public static HibernateService get(String databaseId, RTXService service) throws RTXException {
		// Looks the service up by the id convention "<database id>.hibernate".
		return (HibernateService) service.getManager().getService(databaseId + ".hibernate", HibernateService.class);
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public Dialect getDialect() {
		// The dialect is only exposed on the implementor interface, hence the cast.
		return ((SessionFactoryImplementor) sessionFactory).getDialect();
	}

	public String getConfigProperty(String name) {
		return configuration.getProperty(name);
	}

	/**
	 * The session of the transaction stored in the context, else a new session with a
	 * transaction begun.
	 */
	public Session openSession(Map localContext, Map sessionContext) {
		// A stored transaction wins: its session is returned without starting a new transaction,
		// and close later leaves it open.
		DBTransaction tx = locateDBTransaction(localContext);
		if (tx != null) {
			return tx.getSession();
		}
		Session s = sessionFactory.openSession();
		// The new session owns its transaction, which close commits.
		s.beginTransaction();
		return s;
	}

	/**
	 * Ends a session opened by {@link #openSession}, unless it belongs to the transaction
	 * stored in the context: commits and closes it. A failed commit comes as the Hibernate
	 * exception (unchecked: callers close in their finally blocks).
	 */
	public void close(Session session, Map localContext) {
		if (session == null) {
			return;
		}
		// Uses the same lookup as openSession, so the session of a shared transaction is
		// recognised and left to its owner.
		DBTransaction tx = locateDBTransaction(localContext);
		if (tx != null && tx.getSession() == session) {
			return;
		}
		try {
			// Only an open session with an active transaction is committed; one already rolled
			// back is just closed.
			if (session.isOpen() && session.getTransaction().isActive()) {
				session.getTransaction().commit();
			}
		} finally {
			// Runs even when the commit throws, so the session never stays open.
			if (session.isOpen()) {
				session.close();
			}
		}
	}

	public DBTransaction locateDBTransaction(Map localContext) {
		return (DBTransaction) localContext.get(transactionKey());
	}

	public DBTransaction createAndStoreDBTransaction(Map localContext) {
		// Storing it under the per-database key makes later openSession and close calls with the
		// same context share it and leave it alone.
		DBTransaction tx = new DBTransaction(getId(), sessionFactory.openSession());
		localContext.put(transactionKey(), tx);
		return tx;
	}

	private String transactionKey() {
		// Keyed by service id, so transactions of different databases sit side by side in one
		// context.
		return "com.cyderex.rtx.TRANSACTION." + getId();
	}

	/**
	 * The mapping of the model entity (mapped under its entity id or its class name).
	 */
	public PersistentClass getEntityMapping(String entityId) throws RTXException {
		// Tries the entity id first, then the class name that the model gives for it.
		PersistentClass pc = configuration.getClassMapping(entityId);
		if (pc != null) {
			return pc;
		}
		return configuration.getClassMapping(getManager().getModelService().getEntityClassName(entityId));
	}

	/**
	 * The mapping of the entity whose class (or entity name) is given.
	 */
	public PersistentClass getEntityMappingByName(String name) {
		// Scans every mapping in turn and returns null when none matches either name.
		for (Iterator it = configuration.getClassMappings(); it.hasNext();) {
			PersistentClass pc = (PersistentClass) it.next();
			if (name.equals(pc.getEntityName()) || name.equals(pc.getClassName())) {
				return pc;
			}
		}
		return null;
	}

	/**
	 * The Hibernate type of the model attribute.
	 */
	public Type getAttributeType(String attributeId) throws RTXException {
		String entityId = null;
		// Stops at the first entity, in model order, whose attributes include the id.
		for (Iterator it = getManager().getModelService().getEntityIds().iterator(); it.hasNext() && entityId == null;) {
			String e = (String) it.next();
			if (getManager().getModelService().getAttributeIds(e).contains(attributeId)) {
				entityId = e;
			}
		}
		String field = getManager().getModelService().getAttributeFieldName(attributeId);
		PersistentClass pc = entityId == null ? null : getEntityMapping(entityId);
		if (pc == null) {
			throw new RTXException("No mapping for attribute " + attributeId);
		}
		// The identifier is not among the ordinary properties, so it is checked first.
		if (pc.getIdentifierProperty() != null && field.equals(pc.getIdentifierProperty().getName())) {
			return pc.getIdentifierProperty().getType();
		}
		Property p = pc.getProperty(field);
		return p.getType();
	}

	public RTXLobPersister createBlobPersister() {
		return new RTXLobPersister(true);
	}

	public RTXLobPersister createClobPersister() {
		return new RTXLobPersister(false);
	}

	public void dispose() {
		// After this the factory can no longer open sessions for this service.
		sessionFactory.close();
	}
}
