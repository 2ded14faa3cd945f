/*
 * Base for process operations: each subclass implements execute, which receives a local context, a
 * session context and the runtime service and may return a ProcessTransition. The base class finds
 * the BPM manager registered as "_bpm" and hands out Hibernate sessions wrapped in
 * HibernateSession, which records whether the session belongs to an enclosing transaction. Callers
 * get a session, do their work, commit or roll back, then close; for a borrowed session those
 * three calls do nothing, so the owner of the enclosing transaction decides its outcome.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.ProcessTransition;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class AbstractProcessOperation {

  protected static Log log = null;
  
  protected AbstractProcessOperation() {
    // The log field is static and shared by every subclass, so each construction replaces it with
    // a log named after the newest instance's concrete class.
    log = LogFactory.getLog(getClass());
  }
  
  public abstract ProcessTransition execute(final Map localContext, final Map sessionContext, final RTXService service) throws RTXException;
  
  protected BPManager getBPManager(final RTXService service) throws RTXException {
    return (BPManager) service.getManager().getService("_bpm");
  }
  
  /**
   * Picks the session in this order: a DB transaction already found in the local context; else,
   * when the context flag marks the call as transactional, a new transaction created and stored in
   * the context; else a fresh session with its own begun transaction. Only the last case is marked
   * as not in a transaction. Any failure, including the manager lookup, becomes an RTXException.
   */
  protected HibernateSession getHibernateSession(final Map localContext, final RTXService service) throws RTXException {
    HibernateSession hbSession = null;
    try {
      final HibernateService hbService = getBPManager(service).getHibernateService();
      final DBTransaction dbTx = hbService.locateDBTransaction(localContext);
      if(dbTx!=null) {
        hbSession = new HibernateSession(dbTx.getSession(), true);
      }else if(Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_TRANSACTION"))) {
        hbSession = new HibernateSession(hbService.createAndStoreDBTransaction(localContext).getSession(), true);
      }else {
        final Session session = hbService.getSessionFactory().openSession();
        session.beginTransaction();
        hbSession = new HibernateSession(session, false);
      }
      
    }catch (final Throwable e) {
      throw new RTXException("Could not locate an Hibernate session",e);
    }
    return hbSession;
  }
  
  protected class HibernateSession{
    public final Session session;
    public final boolean inTransaction;
    
    public HibernateSession(Session session, boolean inTransaction){
      this.session = session;
      this.inTransaction = inTransaction;
    }
    
    /**
     * Commits only a self-owned session whose transaction is still active; an inactive transaction
     * is left as it is.
     */
    public void commit() throws RTXException {
      if(!inTransaction){
        try {
          Transaction tx = session.getTransaction();
          if(tx.isActive()){
            tx.commit();
          }
        } catch (final Throwable e) {
          throw new RTXException("Could not commit the Hibernate session",e);
        }
      }
    }
    public void rollback() {
      if(!inTransaction){
        try {
          Transaction tx = session.getTransaction();
          if(tx.isActive()){
            tx.rollback();
          }
        } catch (final Throwable e) {
          AbstractProcessOperation.log.error("Could not rollback the Hibernate session",e);
        }
      }
    }
    public void close() {
      if(!inTransaction){
        try {
          session.close();
        } catch (final Throwable e) {
          AbstractProcessOperation.log.error("Could not close the Hibernate session",e);
        }
      }
    }
  }
  
}
