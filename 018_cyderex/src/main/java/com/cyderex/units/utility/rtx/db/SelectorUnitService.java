/*
 * Lists data through a DataProvider built from the descriptor's Query element and exposes each
 * output column as an array property of an ExtendedOperationUnitBean cached in the page context.
 * Requests go through getUnitBean, which reuses the bean stored under "_" plus the unit id unless
 * it is missing, has dataSize 0, or an operation is running; SelectorUnitHelper then reads single
 * parameter values from that bean. createUnitBean returns dataSize 0 at once when the provider's
 * empty policy applies. Otherwise it lists within the session of a transaction registered by
 * inTransaction, or in a session it opens and closes itself.
 */
package com.cyderex.units.utility.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.units.utility.rtx.SelectorUnitHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class SelectorUnitService extends AbstractDBService
                                 implements RTXCachedContentUnitService,
                                            RTXOperationUnitService,
                                            RTXTransactionAware {

  protected DataProvider dataProvider;
  protected int maxResults;
  protected SelectorUnitHelper unitHelper;
  
  public SelectorUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
    this.dataProvider  = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
    // MaxResults is a required element; text that is not numeric gives -1, which is passed
    // unchanged to dataProvider.list.
    this.maxResults  = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MaxResults", true, this), -1);
    this.unitHelper = new SelectorUnitHelper(this);
  }

  /**
   * Creates and stores a transaction for the provider's Hibernate service only if the operation
   * context has none yet.
   */
  public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
    DBTransaction tr = locateDBTransaction(this.dataProvider.getHibernateService(), operationContext);
    if (tr == null)
      createAndStoreDBTransaction(this.dataProvider.getHibernateService(), operationContext);
  }
  
  @SuppressWarnings("unchecked")
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
  	Object unitBean = getUnitBean(pageContext, sessionContext);
  	return this.unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
  }

  @SuppressWarnings("unchecked")
	public Object execute(Map localContext, Map sessionContext) throws RTXException {
  	return getUnitBean(localContext, sessionContext);
  }
  
  /**
   * Rebuilds the bean when it is absent, during an operation, or when its dataSize is 0; the
   * chosen bean is always stored back under "_" plus the unit id.
   */
  protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
    Object unitBean = localContext.get(new StringBuffer(String.valueOf('_')).append(getId()).toString());
    if ((unitBean == null) || (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")))) {
      unitBean = createUnitBean(localContext, sessionContext);
    } else {
      int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
      if (dataSize == 0) {
        unitBean = createUnitBean(localContext, sessionContext);
      } 
    }
    localContext.put(new StringBuffer(String.valueOf('_')).append(getId()).toString(), unitBean);
    return unitBean;
  }

  @SuppressWarnings("unchecked")
	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
    ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
    // Checked before any session is opened, so no database work happens when the empty policy
    // applies.
    if ( this.dataProvider.isEmptyPolicyApplicable(localContext, sessionContext)) {
      bean.put("dataSize", NumberUtils.INTEGER_ZERO);
      return bean;
    }
    Session hbSession = null;
    boolean inTransaction = false;
    try {
      // A session from an existing transaction is used but not owned, so false is passed to
      // flushAndClear, commit and close.
      hbSession = locateTransactionSession(this.dataProvider.getHibernateService(), localContext);
      if (hbSession != null) {
        inTransaction = true;
      } else {
        hbSession = openSession(this.dataProvider.getHibernateService(), localContext, sessionContext); 
      }
      List data  = this.dataProvider.list(hbSession, this.maxResults, localContext, sessionContext);
      logOIDs("", data, this.dataProvider.getEntityId(), localContext, this);
      List outputIds = this.dataProvider.getOutputIds();
      // Output names select the columns, and output ids name the bean properties; the two lists
      // are used by the same index.
      List arrays    = BeanHelper.toArrays(this.dataProvider.getOutputNames(), data.toArray(), this);
      for (int i = 0 ; i < outputIds.size() ; i ++) {
        // Column i is stored under its output id plus "Array", for example "nameArray" for id
        // "name".
        bean.put(new StringBuffer().append(outputIds.get(i)).append("Array").toString(), arrays.get(i));
      }
      bean.put("dataSize", new Integer(data.size()));
      // The session is flushed and cleared before the commit, both with the same ownership flag.
      flushAndClear(hbSession, !inTransaction);
      commit(hbSession, !inTransaction);
    } catch (Throwable e) {
      // Failures are logged. Inside an operation the method returns a bean built with false
      // instead of throwing.
      logError("Unable to execute the selector unit service", e);
      if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
        return new ExtendedOperationUnitBean(false);
      } else {
        throw new RTXException(e);
      }
    } finally {
    	// Runs after both success and failure, with the same ownership flag.
    	close(hbSession, !inTransaction);
    }
    return bean;
	}

  public void dispose() {
  }

}
