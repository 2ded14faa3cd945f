package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.LinkPropagation;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.units.content.rtx.beans.MultiChoiceIndexUnitBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 *         Service associated with an <i>MultiChoiceIndex</i> content unit.
 *         Retrieves the unit data, computes the pre-checked objects and
 *         returns a data bean encapsulating the result.
 */
public class MultiChoiceIndexUnitService extends AbstractDBService implements RTXCachedContentUnitService, RTXFormUnitService {

  /**
   * Composite keys are joined into one string with this separator, e.g. key values 12 and 7 become
   * "12|7". getFieldValue splits on it again.
   */
  protected static final String OID_SEPARATOR = "|";
  /**
   * The form bean property holding the checked composite OIDs is the unit id followed by this
   * suffix.
   */
  protected static final String CHECKED_SUFFIX = "Checked";
  /**
   * Data provider for the main query
   */
  protected DataProvider dataProvider;
  /**
   * Data provider for the optional pre-selection query
   */
  protected DataProvider preDataProvider;
  /**
   * Maximum number of data elements to retrieve
   */
  protected int maxResults;
  
  /**
   * List of the key attribute ids of the queried entity
   */
  private List keyAttributes;
  /**
   * The field names of the key attributes
   */
  private List keyFields;
  /**
   * The validation support to register field types
   */
  protected ValidationSupport validationSupport;

  protected List fields;

  /**
   * @param id
   *          the unit id
   * @param mgr
   *          the rtx manager instance
   * @param descr
   *          the service descriptor
   * @throws RTXException
   */
  public MultiChoiceIndexUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
    dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
    // A MaxResults value that is not a number becomes -1, which is passed unchanged to the main
    // query.
    maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MaxResults", true, this), -1);
    Element preselectionQuery = DescriptorHelper.getChild(descr, "PreSelectionQuery", false, this);
    if (preselectionQuery != null) {
      preDataProvider = new DataProvider(preselectionQuery, this);
    }
    /*
     * Instantiate the key fields
     */
    ModelService ms = getManager().getModelService();
    // keyAttributes and keyFields are kept in the same order. getFieldValue uses a position in
    // keyAttributes to pick the matching part of an OID built from keyFields.
    keyAttributes = ms.getKeyAttributeIds(dataProvider.getEntityId());
    keyFields = ms.toFieldNames(keyAttributes);
    /*
     * We must add a field that manages the input of the checked objects
     */
    fields = new ArrayList();
    // The only declared field is the checked-objects input. getFields exposes it read-only.
    fields.add(new CheckedObjectField(this));

    validationSupport = new ValidationSupport(this);
  }

  public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
    return null;
  }

  public Object execute(Map pageContext, Map sessionContext) throws RTXException {
    return getUnitBean(pageContext, sessionContext);
  }

  /**
   * Returns a data bean encapsulating the result of {@link #createUnitBean(Map,
   * Map)}. If the bean is already instantiated in the page context, it is
   * simply returned, otherwise {@link #createUnitBean(Map, Map)} is called.
   */
  protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    // The bean is cached in the page context under "_" plus the unit id, so repeated calls in the
    // same request reuse one query result.
    Object unitBean = pageContext.get("_" + getId());
    if (unitBean == null) {
      unitBean = createUnitBean(pageContext, sessionContext);
    }
    pageContext.put("_" + getId(), unitBean);
    return unitBean;
  }

  /**
   * Retrieves the data from the database and returns a
   * {@link MultiChoiceIndexUnitBean}.
   */
  public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    // With the empty policy, no session is opened and the bean has no checked or key values.
    if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
      // Return an empty data bean
      MultiChoiceIndexUnitBean bean = new MultiChoiceIndexUnitBean();
      bean.setDataSize(0);
      bean.setData(Collections.EMPTY_LIST);
      return bean;
    }
    Session hbSession = null;
    try {
      hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
      /*
       * Retrieve the unit data
       */
      List data = dataProvider.list(hbSession, maxResults, pageContext, sessionContext);
      /*
       * Now check if there is a pre-selection query
       */
      String[] preCheck = null;
      if (preDataProvider != null) {
        boolean emptyPreSelectorPolicy = preDataProvider.isEmptyPolicyApplicable(pageContext, sessionContext);
        // The pre-selection query runs only when the main query returned rows and its own empty
        // policy does not apply. Otherwise preCheck stays null.
        if (!emptyPreSelectorPolicy && !data.isEmpty()) {
          /*
           * We compute the pre-check array by considering all data
           * present in the pre-selector
           */
          List temp = new ArrayList(data.size() / 2);
          Iterator iterator = preDataProvider.iterate(hbSession, pageContext, sessionContext);
          while (iterator.hasNext()) {
            // Pre-checked OIDs are built from the same key fields in the same order as the keys
            // below, so they compare equal as strings.
            temp.add(getCompositeOid(BeanHelper.getBeanProperties(iterator.next(), keyFields, this).toArray()));
          }
          preCheck = (String[]) temp.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
        }
      }
      /*
       * Now let's retrieve the OIDs of the data
       */
      List keys = new ArrayList(data.size());
      // Without key fields, the bean gets an empty key array.
      if (keyFields != null) {
        for (Iterator i = data.iterator(); i.hasNext();) {
          keys.add(getCompositeOid(BeanHelper.getBeanProperties(i.next(), keyFields, this).toArray()));
        }
      }
      logOIDs("", data, dataProvider.getEntityId(), pageContext, this);

      MultiChoiceIndexUnitBean bean = new MultiChoiceIndexUnitBean();
      bean.setData(data);
      bean.setDataSize(data.size());
      bean.setChecked(preCheck);
      bean.setKey((String[]) keys.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
      /*
       * Now let's check if we should synch the data on the form bean
       */
      Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
      // The form bean's checked values are overwritten only on a refresh. They are set to an
      // empty array when no pre-selection was computed.
      if (formBean != null && refreshCheckedObjects(pageContext)) {
        BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX,
            preCheck != null ? preCheck : ArrayUtils.EMPTY_STRING_ARRAY, this);
      }
      return bean;
    } catch (Throwable e) {
      logError("Could not execute service", e);
      throw new RTXException(e);
    } finally {
      commitAndClose(hbSession, true);
    }
  }

  /**
   * Returns true if a form refresh was requested for this unit or if one or
   * more of the pre-selector parameters have fresh values
   */
  public boolean refreshCheckedObjects(Map pageContext) {
    // Any one of the four refresh markers for this unit forces a refresh.
    if (pageContext.get(getId() + ".refresh-form-all") != null || pageContext.get(getId() + ".refresh-form") != null //
        || pageContext.get(getId() + ".redirect.refresh-form-all") != null
        || pageContext.get(getId() + ".redirect.refresh-form") != null) {
      // A refresh was requested
      return true;
    }
    // Otherwise a refresh happens only if a pre-selection parameter was propagated through the
    // refresh link or one of the transport links.
    if (preDataProvider != null) {
      String link = (String) pageContext.get(getId() + ".refresh-form");
      Set transportLinks = (Set) pageContext.get(getId() + ".refresh-form-transport");
      for (Iterator i = preDataProvider.getParameters().iterator(); i.hasNext();) {
        String parameter = (String) i.next();
        if (LinkPropagation.checkParameterPropagation(parameter, link, transportLinks, this)) {
          return true;
        }
      }
    }
    return false;
  }
   
  public Object getFieldValue(Map formProperties, String fieldName) throws RTXException {
    // Both "xChecked" and "x" resolve to key attribute "x". The result holds that key's part of
    // each checked OID, e.g. checked {"12|7","13|8"} with index 1 gives {"7","8"}.
    boolean getChecked = fieldName.endsWith(CHECKED_SUFFIX);
    String attrId = getChecked ? StringUtils.removeEnd(fieldName, CHECKED_SUFFIX) : fieldName;
    int index = keyAttributes.indexOf(attrId);
    if (index != -1) {
      String[] checkedObjs = (String[]) formProperties.get(getId() + CHECKED_SUFFIX);
      String[] result = new String[checkedObjs.length];
      for (int i = 0; i < checkedObjs.length; i++) {
        result[i] = splitCompositeOid(checkedObjs[i])[index];
      }
      return result;
    }
    // Names that are not key attributes yield null.
    return null;
  }

  public void localizeFields(Object formBean, Locale locale, Map pageContext) throws RTXException {
  }

  public void resetFormFields(Object formBean, Map formParameters, String linkId) throws RTXException {
    // On reset, the checked values become an empty array, not null.
    BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX, ArrayUtils.EMPTY_STRING_ARRAY, this);
  }

  public void postPopulate(Object formBean, Map formParameters, String linkId) throws RTXException {
    // Nothing to post-populate
  }

  private String getCompositeOid(Object[] oidValues) {
    return StringUtils.join(oidValues, OID_SEPARATOR);
  }

  private String[] splitCompositeOid(String compositeOid) {
    return StringUtils.split(compositeOid, OID_SEPARATOR);
  }

  public ValidationSupport getValidationSupport() {
    return validationSupport;
  }

  public String getIndexedListProperty() {
    return null;
  }

  public List getFields() {
    return ListUtils.unmodifiableList(fields);
  }

  public void dispose() {
    // Nothing to release
  }

}
