/*
 * Runs one configured HQL or SQL query through a Hibernate session and packs the results into an
 * ExtendedOperationUnitBean that is cached in the page context. The constructor reads the
 * descriptor once: the database id selects a HibernateService, the query text comes from a
 * resource file or an inline element, and the QueryInput and QueryOutput children become Parameter
 * records. At request time, execute and computeParameterValue both go through getUnitBean, which
 * either reuses the cached bean or calls createUnitBean. createUnitBean uses the session of a
 * transaction registered by inTransaction when there is one, and otherwise opens its own. It then
 * dispatches to doQuery for select and update modes or to doDynamicQuery for dynamic mode.
 */
package com.cyderex.units.utility.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.localization.LocalizationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.jdbc.util.BasicFormatterImpl;

public class QueryUnitService extends AbstractDBService
                              implements RTXCachedContentUnitService,
                                         RTXOperationUnitService,
                                         RTXTransactionAware {

  private final static String HQL = "HQL";
  private final static String SQL = "SQL";
  private final static String SELECT_MODE = "select";
  private final static String UPDATE_MODE = "update";
  private final static String DYNAMIC_MODE = "dynamic";
  /**
   * Splits a default value into several values; for example, default text "1|2|3" yields three
   * values, which doQuery binds with setParameterList.
   */
  private final static String VALUES_SEPARATOR_STRING = "|";

  
  private String language;
  private String mode;
  private List inputs; 
  /**
   * QueryOutput parameters in descriptor order; position i must match column i of each result row,
   * because resultRowToBean maps them by index.
   */
  List outputs;
  /**
   * Kept parallel to outputs and used as the property names when BeanHelper.toArrays splits rows
   * into columns.
   */
  private List outputNames;
  private String queryText;
  protected HibernateService hbService;
  /**
   * Set to -1 when the attribute is missing or not numeric; getMaxResults lets a per-request
   * context value override it.
   */
  protected int maxResults;
  protected int blockFactor;
  protected int blockWindow;
  /**
   * Loaded lazily by the first constructor call and then shared by all instances.
   */
  static Class hibernateServiceClass;

  /**
   * Immutable view of one QueryInput or QueryOutput descriptor element.
   */
  private class Parameter {
    public final boolean input;
    public final String id;
    public final String name;
    public final String label;
    public final Class javaType;
    public final boolean required;
    public final String defaultValue;
    
    public Parameter(Element queryParameter) throws RTXException {
      this.input = queryParameter.getName().equals("QueryInput");
      this.id = queryParameter.valueOf("@id");
      this.name = queryParameter.valueOf("@name");
      this.label = queryParameter.valueOf("@label");
      try {
        // The type attribute must name a loadable class such as java.lang.Integer; any failure to
        // load it is wrapped in an RTXException.
        this.javaType = Class.forName(queryParameter.valueOf("@type"));
      } catch (Throwable t) {
        throw new RTXException("Invalid java type '" + queryParameter.valueOf("@type") + "'", t);
      }
      // The element text is the fallback value used when the context supplies none, and it may
      // hold several values separated by "|".
      this.defaultValue = queryParameter.getText();
      // Only the exact text "true" makes a parameter required.
      this.required = "true".equals(queryParameter.valueOf("@required"));
    }
  }
  
  public QueryUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
    String dbId = DescriptorHelper.getChildValue(descr, "Database", true, this);
    // The Hibernate service is looked up under the key "<Database>.hibernate", for example
    // "main.hibernate".
    String hbServiceKey = dbId + ".hibernate";
    Class serviceClass = hibernateServiceClass;
    if ( serviceClass == null ) {
      try {
        serviceClass = Class.forName("com.cyderex.rtx.db.HibernateService");
      } catch (final ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      hibernateServiceClass = serviceClass;
    }
    hbService = (HibernateService)mgr.getService(hbServiceKey, serviceClass);
    this.language = DescriptorHelper.getChildValue(descr, "Language", true, this);
    // The comparison is case-sensitive, so "hql" is rejected.
    if (!this.language.equals(HQL) && !this.language.equals(SQL)) {
      throw new RTXException("Invalid query language '" + language + "' expected " + HQL + " of " + SQL);
    }
    // The mode is not validated here; createUnitBean runs neither query path for values other than
    // select, update or dynamic.
    this.mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
    Element results  = DescriptorHelper.getChild(descr, "Results", true, this);
    // Missing or non-numeric attributes give -1 for all three settings.
    maxResults = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
    blockFactor  = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
    blockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);

    // A non-blank QueryFile takes precedence over QueryText.
    String queryFile = DescriptorHelper.getChildValue(descr, "QueryFile", false, this);
    if (!StringUtils.isBlank(queryFile)) {
      InputStream inStream = null;
      try {
        inStream = mgr.getResourceStream(queryFile);
        if (inStream == null) {
          throw new RTXException("Could not find file: " + queryFile);
        }
        this.queryText = IOUtils.toString(inStream);
      } catch ( CompilationFailedException e) {
        logError("Unable to parse script", e);
        throw new RTXException(e);
      } catch (IOException e) {
        logError("Unable to read script file", e);
        throw new RTXException(e);
      } finally {
        // Runs on every path, including the not-found throw; closeQuietly accepts a null stream.
        IOUtils.closeQuietly(inStream);
      }
    } else {
      this.queryText = DescriptorHelper.getChildValue(descr, "QueryText", false, this);
    }
    
    if (this.queryText != null) {
      // Removes surrounding whitespace and then a single trailing semicolon, so "select 1;\n"
      // becomes "select 1".
      this.queryText = StringUtils.removeEnd(this.queryText.trim(), ";");
    }
    // Inputs are bound in descriptor order, each by its name attribute.
    List elements = DescriptorHelper.getChildren(descr, "QueryInput", false, this);
    this.inputs = new ArrayList();
    for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
      this.inputs.add(new Parameter((Element)iterator.next()));
    }
    elements = DescriptorHelper.getChildren(descr, "QueryOutput", false, this);
    this.outputs = new ArrayList();
    this.outputNames = new ArrayList();
    for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
      final Parameter output = new Parameter((Element)iterator.next());
      this.outputs.add(output);
      this.outputNames.add(output.name);
    }
  }

  /**
   * Returns one output property of the cached or freshly built bean, after mapping the name
   * through the model service; it returns null when there is no bean or the bean has no rows.
   */
  @SuppressWarnings("unchecked")
  public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
    Object unitBean = getUnitBean(pageContext, sessionContext);
    if (unitBean == null) {
      return null;
    }
    int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
    outputParamName = getManager().getModelService().getTransformedParameterName(outputParamName);
    if (dataSize > 0) {
      return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public Object execute(Map pageContext, Map sessionContext) throws RTXException {
    return getUnitBean(pageContext, sessionContext);
  }

  /**
   * The cache key is "_" plus the unit id, for example "_q1". The bean is rebuilt when it is
   * absent, when an operation is running, or when its dataSize is 0, so empty results are retried
   * on each call. The result is always stored back under the same key.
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

  /**
   * Registers a DBTransaction for this Hibernate service in the operation context if none exists
   * yet; createUnitBean later finds its session through locateTransactionSession.
   */
  public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
    DBTransaction tr = locateDBTransaction(hbService, operationContext);
    if (tr == null)
      createAndStoreDBTransaction(hbService, operationContext);
  }
  
  public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
    ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
    Session hbSession = null;
    boolean inTransaction = false;
    try {
      // When a transaction session exists, the flag passed to commit, rollback and close is false,
      // which tells those calls that the session is not owned here.
      hbSession = locateTransactionSession(hbService, localContext);
      if (hbSession != null) {
        inTransaction = true;
      } else {
        hbSession = openSession(hbService, localContext, sessionContext); 
      }
      if ( this.mode.equals(SELECT_MODE) || this.mode.equals(UPDATE_MODE) ) {
        doQuery(bean, hbSession, localContext, sessionContext);
      } else if ( this.mode.equals(DYNAMIC_MODE)) {
        doDynamicQuery(bean, hbSession, localContext, sessionContext);
      } 
      commit(hbSession, !inTransaction);
    } catch (Throwable e) {
      rollback(hbSession, !inTransaction);
      logError("Unable to execute the QueryUnit service", e);
      if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
        return new ExtendedOperationUnitBean(false);
      } else {
        throw new RTXException(e);
      }
    } finally {
      // Runs after both success and failure, with the same ownership flag as commit and rollback.
      close(hbSession, !inTransaction);
    }
    return bean;
  }

  private void doQuery(ExtendedOperationUnitBean bean, Session hbSession, Map localContext, Map sessionContext) throws RTXException {
    Query query = null;
    // HQL goes through createQuery; any other language, which the constructor limits to SQL,
    // becomes a native query.
    if ( this.language.equals(HQL)) {
      query = hbSession.createQuery(this.queryText);
    } else { // SQL
      query = hbSession.createSQLQuery(this.queryText);
    }

    if ( getLog().isDebugEnabled()) {
      // Formatting is used only for the log; if the formatter throws, the raw text is logged
      // instead.
      try {
        logDebug((this.language.equals(HQL) ? HQL : SQL) + " Query:\n" + new BasicFormatterImpl().format(this.queryText));
      } catch (Throwable e) {
        logDebug((this.language.equals(HQL) ? HQL : SQL) + " Query:\n" + this.queryText);
      }
    }

    // The row limit applies only to select mode; executeUpdate ignores it.
    if ( mode.equals(SELECT_MODE) ) {
      int maxResultsValue = getMaxResults(localContext);
      if ( maxResultsValue > 0 ) {
        query.setMaxResults(maxResultsValue);
      }
    }
    for (Iterator iterator = this.inputs.iterator(); iterator.hasNext();) {
      Parameter input = (Parameter)iterator.next();
      String[] values =  getInputValues(input, localContext);
      if (getLog().isDebugEnabled()) {
        logDebug(new StringBuffer("Setting parameter ").append(input.name).append("=").append(ArrayUtils.toString(values)).toString());
      }
      // With no value, a required input stops the method with dataSize 0 before the query runs,
      // while an optional input is bound as null.
      if ( ArrayUtils.isEmpty(values)) {
        if ( input.required ) {
          bean.put("dataSize", new Integer(0));
          return;
        } else {
          query.setParameter(input.name, null);
        }
      } else if ( values.length == 1 ) {
        // A single blank value counts as missing for a required input; an optional blank is
        // converted and bound.
        if ( StringUtils.isBlank(values[0]) && input.required ) {
          bean.put("dataSize", new Integer(0));
          return;
        } else {
          query.setParameter(input.name, convertValue(input, values[0]));
        } 
      } else {
        // Several values are converted together to an array of javaType and bound as a list, for
        // example for an IN clause.
        query.setParameterList(input.name, (Object[])convertValue(input, values));

      }
    }
    // Update mode stores the affected row count and sets dataSize to 1 even when no rows changed,
    // so getUnitBean keeps the bean instead of running the update again.
    if ( this.mode.equals(UPDATE_MODE) ) {
      int result = query.executeUpdate();
      logDebug(new StringBuffer("Affected rows updated: ").append(result).toString());
      bean.put("updateResult", new Integer(result));
      bean.put("dataSize", new Integer(1));
    } else {
      // Each row is converted by resultRowToBean using the declared outputs.
      ScrollerHelper sch = new ScrollerHelper(this, null, this.blockFactor, this.blockWindow) {

                @Override
        protected Object convertToBean(Object resultRow, RTXService service) throws RTXException {
          return resultRowToBean(resultRow, outputs);
        }
        
      };
      Iterator resultIterator = null;
      // HQL results are read with iterate(); SQL results are loaded fully with list().
      if (this.language.equals(HQL)) {
        resultIterator = query.iterate();
      } else {
        resultIterator = query.list().iterator();
      }
      Pair pair = sch.computeBlockData(resultIterator, localContext, sessionContext);
      // A null block from the scroller is treated as an empty list.
      List data = pair.first != null ? (List)pair.first : ListUtils.EMPTY_LIST;
      Map scroller = (Map)pair.second;
      sch.updateContext(data, scroller, bean, localContext);

      // Each output id receives its column. With exactly one row it gets a single value; with zero
      // or several rows it gets the whole array, for example three values for three rows.
      if ( !outputNames.isEmpty()) {
        List arrays = BeanHelper.toArrays(outputNames, data.toArray(), this);
        for (int i = 0; i < outputs.size(); i++) {
          Parameter outputParam = (Parameter)outputs.get(i);
          Object[] values = (Object[]) arrays.get(i);
          if (data.size() == 1) {
            bean.put(outputParam.id, !ArrayUtils.isEmpty(values) ? values[0] : null);
          } else {
            bean.put(outputParam.id, values);
          }
          
        }
      }
      if ( getLog().isDebugEnabled())
        logDebug(new StringBuffer("RESULT_COUNT:").append(data.size()).toString());
      bean.put("data", data.toArray());
      bean.put("dataSize", new Integer(data.size()));
      // Stores the formatted query, falling back to the raw text if formatting fails.
      try {
        bean.put("query", new BasicFormatterImpl().format(this.queryText));
      } catch (Throwable e) {
        bean.put("query", this.queryText);
      }
    }    
  }

  /**
   * The composer builds the HQL from the page context. The query runs only when the text is
   * non-blank and no error keys were reported; otherwise the bean gets dataSize 0, the error keys
   * and the composed text.
   */
  private void doDynamicQuery(ExtendedOperationUnitBean bean, Session hbSession, Map localContext, Map sessionContext) throws RTXException {
    HQLQueryComposer composer = new HQLQueryComposer(this, localContext);
    String composedQuery = composer.getQueryText();
    List errors = composer.getErrorKeys();
    if (!StringUtils.isBlank(composedQuery) && errors.isEmpty()) {
      final List queryOutputs = composer.getQueryOutputs();
      Query query = hbSession.createQuery(composedQuery);
      int maxResultsValue = getMaxResults(localContext);
      if ( maxResultsValue > 0 ) {
        query.setMaxResults(maxResultsValue);
      }
      composer.setParametersValues(query, localContext);
      // Besides converting rows, this scroller lets the composer fill BLOB data for each row bean.
      ScrollerHelper sch = new ScrollerHelper(this, null, this.blockFactor, this.blockWindow) {

        @Override
        protected Object convertToBean(Object resultRow, RTXService service) throws RTXException {
          return resultRowToBean(resultRow, queryOutputs);
        }

        @Override
        protected void updateBLOBData(Object rowBean, RTXService service) throws RTXException {
          composer.updateBLOBData(rowBean);
        }
        
      };
      Iterator resultIterator = null;
      if ( query != null ) {
        resultIterator = query.iterate();
      }
      Pair pair = sch.computeBlockData(resultIterator, localContext, sessionContext);
      List data = pair.first != null ? (List)pair.first : ListUtils.EMPTY_LIST;
      Map scroller = (Map)pair.second;
      sch.updateContext(data, scroller, bean, localContext);
      bean.put("data", data.toArray());
      bean.put("dataSize", new Integer(data.size()));
      bean.put("outputNames", queryOutputs.toArray());
      bean.put("outputLabels", composer.getOutputLabels().toArray());
      bean.put("query", composedQuery);
      // Builds one metadata map per output column from the model service. typeId falls back to
      // type when subType is empty, and localized types get a pattern key of typeId plus
      // "Pattern", for example "datePattern".
      List outputs = new ArrayList();
      ModelService ms = getManager().getModelService();
      for (int i = 0; i < queryOutputs.size(); i++) {
        Map output = new HashMap();
        String attrId = (String)composer.getOutputAttributeIds().get(i);
        String type = ms.getAttributeProperty(attrId, "type");
        String typeId = StringUtils.defaultIfEmpty(ms.getAttributeProperty(attrId, "subType"), type);
        boolean localized = LocalizationHelper.isLocalizedType(type);
        output.put("id", attrId);
        output.put("name", queryOutputs.get(i));
        output.put("label", composer.getOutputLabels().get(i));
        output.put("type", type);
        output.put("typeId", typeId);
        output.put("contentType", ms.getAttributeProperty(attrId, "contentType"));
        output.put("dateTime", LocalizationHelper.isDateTimeType(type));
        output.put("localized", localized);
        if (localized) {
          output.put("pattern", new StringBuffer(String.valueOf(typeId)).append("Pattern").toString());
        }
        outputs.add(output);
      }
      bean.put("outputs", outputs);
    } else {
      bean.put("dataSize", new Integer(0));
      bean.put("errors", errors.toArray());
      bean.put("query", composedQuery);
    }
  }

  /**
   * Reads the context key "<unit id>.<input id>", for example "q1.from". When that key is absent,
   * the default text is split on "|".
   */
  private String[] getInputValues(Parameter input, Map localContext) {
    Object paramValue = localContext.get(new StringBuffer(String.valueOf(getId())).append(".").append(input.id).toString());
    if ( paramValue == null ) {
      paramValue = StringUtils.splitByWholeSeparator(input.defaultValue, VALUES_SEPARATOR_STRING);
    }
    return BeanHelper.asStringArray(paramValue);
  }

  /**
   * Null stays null. Arrays are converted as string arrays to an array of javaType, and any other
   * value is converted from its toString.
   */
  private static Object convertValue(Parameter parameter, Object value) {
    if (value == null) {
      return null;
    }
    if ( value.getClass().isArray() ) {
      return ConvertUtils.convert(BeanHelper.asStringArray(value), parameter.javaType);
    }
    return ConvertUtils.convert(value.toString(), parameter.javaType);
  }

  /**
   * Rows are returned unchanged when there are no outputs. For Object[] rows, output i takes
   * column i; a non-array row is stored under every output. Parameter outputs are keyed by name
   * and converted, while any other output object is itself the key and its value is left
   * unconverted.
   */
  @SuppressWarnings("unchecked")
  static Object resultRowToBean(Object row, List outputs) {
    if ( row == null) {
      return null;
    }
    if ( outputs == null || outputs.isEmpty()) {
      return row;
    }
    Map rowBean = new HashMap();
    if ( row instanceof Object[]) {
      Object[] objects = (Object[])row;
      for (int i = 0; i < outputs.size(); i++) {
        Object value = objects[i];
        Object output = outputs.get(i);
        if ( output instanceof Parameter ) {
          rowBean.put(((Parameter)output).name, convertValue((Parameter)output, value));
        } else {
          rowBean.put(output, value);
        }
      }
    } else {
      for (int i = 0; i < outputs.size(); i++) {
        Object output = outputs.get(i);
        if ( output instanceof Parameter ) {
          rowBean.put(((Parameter)output).name, convertValue((Parameter)output, row));
        } else {
          rowBean.put(output, row);
        }
      }        
    }
    return rowBean;
  }
  
  /**
   * The context key "<unit id>.maxResults" overrides the descriptor value. For example, with a
   * descriptor value of 50, the context value "10" gives 10, while "abc" or no value gives 50.
   */
  private int getMaxResults(Map localContext) {
    String mxRes = BeanHelper.asString(localContext.get(new StringBuffer(String.valueOf(getId())).append(".maxResults").toString()));
    // if maxResults is zero the filter will not be applied
    return NumberUtils.toInt(mxRes, maxResults);
  }

  public void dispose() {
    
  }
}
