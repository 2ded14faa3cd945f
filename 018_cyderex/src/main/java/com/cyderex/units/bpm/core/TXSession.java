/*
 * Gives business-process code a Hibernate session for one unit of work and records whether it owns
 * the transaction. createNew reuses the DBTransaction stored in the local context under
 * "com.cyderex.rtx.TRANSACTION." plus the service id, or opens a new session and stores it there.
 * Either way, the stored session is a dynamic proxy: its clear() does nothing and
 * getWrappedSession() returns the raw session. Only the owner commits, rolls back and disposes the
 * stored transaction, while a non-owner only puts the unwrapped session back. Callers are expected
 * to call createNew, then commit or rollback, then dispose with the same local context.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.hibernate.Session;

/**
 * The transaction session.
 */
class TXSession {

    private static Log log = LogFactory.getLog(TXSession.class);

    /**
     * The transaction session.
     */
    public final Session session;
    
    /**
     * The transaction session owner. If it is <i>true</i> the session was created
     * in this context otherwise it was reused.
     */
    public final boolean txOwner;
    
    /**
     * The hibernate service.
     */
    public final HibernateService hbService;
    
    /**
     * The session timestamp. 
     */
    public final Timestamp ts = new Timestamp(System.currentTimeMillis());

    /**
     * Private, so createNew is the only way to build an instance.
     */
    private TXSession(Session session, boolean txOwner, HibernateService hbService) {
        this.session = session;
        this.txOwner = txOwner;
        this.hbService = hbService;
    }

    /**
     * Reuses the transaction stored under "com.cyderex.rtx.TRANSACTION.<service id>" when one
     * exists; otherwise opens a new session and records it. Either way, the stored transaction
     * ends up holding the proxied session.
     */
    protected static TXSession createNew(HibernateService hbService, Map localContext) throws RTXException {
        TXSession txSession = null;
        // The flag is read before this method sets it, and that decides ownership. For example, if
        // the flag is already TRUE but nothing is stored for service "db2", a new session is
        // opened but txOwner is false.
        boolean inTransaction = Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_TRANSACTION"));
        String txKey = "com.cyderex.rtx.TRANSACTION." + hbService.getId();
        DBTransaction dbTx = (DBTransaction) localContext.get(txKey);
        if (dbTx != null) {
            Session session = dbTx.getSession();
            // An already-proxied session is reused as is and the stored transaction is left alone,
            // so wrapping never nests.
            if (!(session instanceof SafeBPMSession)) {
                session = createSafeSession(dbTx.getSession());
                // This replaces the stored transaction with one over the proxy. The earlier
                // DBTransaction object is not kept; restoreOriginalDBTransaction later builds a
                // new one around the raw session.
                localContext.put(txKey, new DBTransaction(hbService.getId(), session));
            }
            txSession = new TXSession(session, false, hbService);
        } else {
            try {
                Session session = createSafeSession(hbService.getSessionFactory().openSession());
                localContext.put(txKey, new DBTransaction(hbService.getId(), session));
                localContext.put("com.cyderex.rtx.IN_TRANSACTION", Boolean.TRUE);
                txSession = new TXSession(session, !inTransaction, hbService);
            } catch (Throwable e) {
                throw new RTXException("Unable to locate transaction session '" + txKey + "'", e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Locating transaction session '" + txSession + "'");
        } 
        return txSession;
    }

    /**
     * Exceptions from the owner's commit reach the caller. A non-owner leaves the commit to the
     * outer owner and only restores the unwrapped session.
     */
    protected void commit(Map localContext) throws RTXException {
        String txKey = "com.cyderex.rtx.TRANSACTION." + hbService.getId();
        if (txOwner) {
            ((RTXTransaction)localContext.get(txKey)).commit();
            log.debug("Commit transaction '" + this + "'");
        } else {
            restoreOriginalDBTransaction(localContext);
        }
    }

    /**
     * Unlike commit, every exception here is logged at debug level and swallowed.
     */
    protected void rollback(Map localContext) {
        String txKey = "com.cyderex.rtx.TRANSACTION." + hbService.getId();
        try {
            if (txOwner) {
                ((RTXTransaction)localContext.get(txKey)).rollback();
                log.debug("Rolled back transaction '" + this + "'");
            } else {
                restoreOriginalDBTransaction(localContext);
            }
        } catch (Exception e) {
            log.debug("Ignoring exception occurred during rollback '" + this + "'", e);
        }
    }

    /**
     * The finally block removes the key and the flag even if dispose() throws, so the next
     * createNew opens a fresh session and becomes owner. A non-owner leaves the context untouched.
     */
    protected void dispose(Map localContext) {
        String txKey = "com.cyderex.rtx.TRANSACTION." + hbService.getId();
        try {
            if (txOwner) {
                try{
                    ((RTXTransaction)localContext.get(txKey)).dispose();
                } finally {
                    localContext.remove(txKey);
                    localContext.remove("com.cyderex.rtx.IN_TRANSACTION");
                }
            }
        } catch (Exception e) {
            log.debug("Ignoring exception occurred during dispose '" + this + "'", e);
        }
    }

    protected void restoreOriginalDBTransaction(Map localContext) {
        if (session instanceof SafeBPMSession) {
            log.debug("Restoring original non safe transaction session");
            // The context gets a new DBTransaction wrapping the raw session, so later users of
            // this key no longer have the clear() no-op.
            DBTransaction tx = new DBTransaction(hbService.getId(), ((SafeBPMSession) session).getWrappedSession());
            localContext.put("com.cyderex.rtx.TRANSACTION." + hbService.getId(), tx);
        }
    }

    /**
     * Used in log messages; hashCode tells apart sessions with the same service id and timestamp.
     */
    public String toString() {
        return hbService.getId() + "[txOwner:" + txOwner
                + "][ts:" + ts + "][#" + hashCode() + "]";
    }

    /**
     * A {@link InvocationHandler} wrapper for the hibernate {@link Session}.
     */
    private static class SessionInvocationHandler implements InvocationHandler {

        private static final String GET_SESSION_METHOD_NAME = "getWrappedSession";
        private static final String CLEAR_METHOD_NAME = "clear";
        private Session session;

        private SessionInvocationHandler(Session session) {
            this.session = session;
        }
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Any method named clear is ignored and returns null, so code holding the proxy cannot
            // clear the session's cache.
            if (CLEAR_METHOD_NAME.equals(method.getName())) {
                return null;
            }
            // This is how restoreOriginalDBTransaction recovers the raw session from the proxy.
            if (GET_SESSION_METHOD_NAME.equals(method.getName())) {
                return session;
            }
            try {
                return method.invoke(session, args);
            } catch (InvocationTargetException e) {
                // The target's own exception is rethrown, so callers see Hibernate exceptions
                // rather than InvocationTargetException.
                throw e.getTargetException();
            }
        }
    }

    /**
     * A custom hibernate Session interface marking sessions wrapped by the safe proxy.
     */
    private interface SafeBPMSession extends Session {
        Session getWrappedSession();
    }

    /**
     * Create a session wrapped with a dynamic proxy.
     * @param session the session to wrap.
     * @return a session wrapped with a dynamic proxy.
     * @throws RTXException in case of failure during creation.
     */
    private static Session createSafeSession(Session session) throws RTXException {
        try {
            SessionInvocationHandler handler = new SessionInvocationHandler(session);
            ClassLoader classLoader = session.getClass().getClassLoader();
            // The proxy implements only SafeBPMSession and is defined in the wrapped session's
            // class loader.
            Class proxyClass = Proxy.getProxyClass(classLoader, new Class[] { SafeBPMSession.class });
            return (Session) proxyClass.getConstructor(new Class[] { InvocationHandler.class }).newInstance(new Object[] { handler });
        } catch (Exception e) {
            throw new RTXException("Unable to create the safe session wrapper");
        }
    }
    
}
