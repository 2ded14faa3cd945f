package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.LinkPropagation;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.content.rtx.beans.MultiChoiceIndexUnitBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

/**
 * The service implementation of the MultiChoiceIndex unit. 
 */
public class MultiChoiceIndexUnitService extends AbstractVDBService
	implements RTXCachedContentUnitService, RTXFormUnitService {
	
	/*
	 * The separator character used to compose the key of tuples, in the case
	 * of composite oids.
	 */
	protected static final String OID_SEPARATOR = "|";

	/*
	 * The suffix of the field identifier associated to the entity attribute
	 * that checks whether a tuple is selected.
	 */
	protected static final String CHECKED_SUFFIX = "Checked";

	/*
	 * The entity contributing to the unit.
	 */
	protected String entityId;
	
	/*
	 * The selector used to retrieve all tuples contributing to the unit, 
	 * including selected, not selected and invalid tuples.
	 */
	protected Selector selector;

	/*
	 * The pre-selector used to computes the initial set of selected tuples.
	 */
	protected Selector preSelector;

	/*
	 * The comparator used to order tuples.
	 */
	protected Comparator rowComparator;

	/*
	 * The attributes that belongs to entity oid.
	 */
	private List keyAttributes;

	/*
	 * The fields associated to the attributes that belongs to entity oid.
	 */
	private List keyFields;

	/*
	 * The maximum number of result tuple that will be retrieved (-1 for 
	 * unlimited).
	 */
	protected int maxResults;
	
	/**
	 * The associated validation support.
	 */
	protected ValidationSupport validationSupport;

	/*
	 * The list of fields managed by this unit.
	 */
	protected List fields;

	/**
	 * Builds a service.
	 * 
	 * @param id the unit id.
	 * @param mgr the current service manager.
	 * @param descr the unit descriptor.
	 * @throws RTXException in case of errors during service construction.
	 */
	public MultiChoiceIndexUnitService(String id, RTXManager mgr, Element descr)
	throws RTXException {
		// The constructor reads the descriptor once. PreSelector is optional, and the key
		// attributes are resolved here for composite oids.
		super(id, mgr, descr);
		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		selector = new Selector(descr.element("Selector"), entityId, this);
		rowComparator = createComparator(descr.elements("SortAttribute"));
		
		Element preSelectorElement = descr.element("PreSelector");
		// When there is no PreSelector element, preSelector stays null. createUnitBean and
		// refreshCheckedObjects both check for this.
		if (preSelectorElement != null)
			preSelector = new Selector(preSelectorElement, entityId, this);
		
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr,
				"MaxResults", true, this), -1);

		ModelService ms = getManager().getModelService();
		// The order of the key attributes sets the order of the parts in a composite oid.
		// getFieldValue relies on this order to pick a part by position.
		keyAttributes = ms.getKeyAttributeIds(entityId);
		keyFields = ms.toFieldNames(keyAttributes);

		fields = new ArrayList();
		fields.add(new CheckedObjectField(this));

		validationSupport = new ValidationSupport(this);
	}

	/*
	 * @see com.cyderex.rtx.RTXContentUnitService#computeParameterValue(
	 * java.lang.String, java.util.Map, java.util.Map)
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext,
			Map sessionContext) throws RTXException {
		// The unit has no output parameters, so every name yields null.
		return null;
	}

	/*
	 * @see com.cyderex.rtx.RTXContentUnitService#execute(java.util.Map, 
	 * java.util.Map)
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	/*
	 * Gets the existent or a new UnitBean.
	 */
	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		Object unitBean = pageContext.get('_' + getId());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}

		// Unlike the data-bound index services, a cached bean is reused as it is, with nothing
		// recomputed.
		pageContext.put('_' + getId(), unitBean);
		return unitBean;
	}

	/*
	 * Creates a new UnitBean for this unit and updates the correspondent 
	 * property of the form.
	 */
	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {

		MultiChoiceIndexUnitBean bean = new MultiChoiceIndexUnitBean();

		// Evaluate the empty data policy
		if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			// The checked and key arrays are left unset, and the form bean is not touched.
			bean.setDataSize(0);
			bean.setData(Collections.EMPTY_LIST);
			return bean;
		}

		try {
			// Retrieve tuples to be displayed.
			List data = selector.evaluate(pageContext, sessionContext,
					maxResults, rowComparator, this);

			// preCheck stays null when there is no pre-selector, its empty policy applies, or data
			// is empty. A refresh then writes an empty array into the form property.
			String[] preCheck = null;
			if (preSelector != null) {
				boolean emptyPreSelectorPolicy = preSelector.isEmptyPolicyApplicable(pageContext, sessionContext);
				if (!emptyPreSelectorPolicy && !data.isEmpty()) {
					// Evaluated with no limit and no comparator, independently of data. It may
					// therefore return oids of tuples that are not among the displayed ones.
					List preData = preSelector.evaluate(pageContext, sessionContext, -1, this);
					preCheck = new String[preData.size()];
					for (int i = 0; i < preCheck.length; i++) {
						// Each pre-selected tuple is reduced to its composite oid, e.g. key values
						// 12 and A give "12|A".
						preCheck[i] = getCompositeOid(preData.get(i));
					}
					
				}
			}

			// Compute keys
			List key = new ArrayList(data.size());				
			// key is parallel to data: key[i] is the composite oid of data[i]. It stays empty when
			// the entity has no key attributes.
			for (Iterator i = data.iterator(); i.hasNext();) {
				Object tupleBean = i.next();

				// Track keySet
				if (keyAttributes != null) {
					key.add(getCompositeOid(tupleBean));
				}
			}
			
			logOIDs("", data, entityId, pageContext, this);			
			bean.setData(data);
			bean.setDataSize(data.size());
			bean.setChecked(preCheck);
			bean.setKey((String[]) key.toArray(ArrayUtils.EMPTY_STRING_ARRAY));			
			
			Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
			// The form property is overwritten only on a refresh. Otherwise the checks the user
			// submitted are kept.
			if (formBean != null && refreshCheckedObjects(pageContext)) {
				// initialize MultiChoice check list
				BeanHelper.setBeanProperty(formBean, this.getId() + CHECKED_SUFFIX,
						preCheck != null ? preCheck : ArrayUtils.EMPTY_STRING_ARRAY, this);
			}
			return bean;
		} catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		}
	}

	/**
	 * Checks if the pre-selected checked objects must be refreshed.
	 * 
	 * @param pageContext the page context.
	 * 
	 * @return true if the pre-selected checked objects must be refreshed.
	 */
	public boolean refreshCheckedObjects(Map pageContext) {
		// Any of the four refresh markers, direct or after a redirect, forces a refresh even
		// without a pre-selector.
		if (pageContext.get(getId() + ".refresh-form-all") != null
				|| pageContext.get(getId() + ".refresh-form") != null
				|| pageContext.get(getId() + ".redirect.refresh-form-all") != null
				|| pageContext.get(getId() + ".redirect.refresh-form") != null)
			return true;

		if (preSelector == null)
			return false;

		String link = (String) pageContext.get(getId() + ".refresh-form");
		Set transportLinks = (Set) pageContext.get(getId()
				+ ".refresh-form-transport");

		// Refresh when any parameter of the pre-selector is propagated along the current link or a
		// transport link.
		for (Iterator i = preSelector.getParameters().iterator(); i.hasNext();) {
			String parameter = (String) i.next();
			if (LinkPropagation.checkParameterPropagation(parameter, link,
					transportLinks, this))
				return true;
		}
		return false;
	}

	/*
	 * Retrieves the values of a field corresponding to the current pre-selected
	 * objects in input forms.
	 * 
	 * @param formProperties the form properties.
	 * @param fieldName the name of the field.
	 * 
	 * @return the field values.
	 */
	public Object getFieldValue(Map formProperties, String fieldName)
			throws RTXException {

		// Get attribute id
		boolean getChecked = fieldName.endsWith(CHECKED_SUFFIX);
		String attrId = getChecked ? StringUtils.removeEnd(fieldName,
				CHECKED_SUFFIX) : fieldName;
		// Position of the attribute among the key attributes, which is also its position inside
		// each composite oid. Non-key attributes give -1 and a null result.
		int index = keyAttributes.indexOf(attrId);
		// Filter unknown/key attributes
		if (index != -1) {
			// The checked array must be present in the form properties. resetFormFields sets it to
			// an empty array, never null.
			String[] checkedObjs = (String[]) formProperties.get(getId() + CHECKED_SUFFIX);

			String result[] = new String[checkedObjs.length];

			for (int i = 0; i < checkedObjs.length; i++) {
				// Split properties
				String[] keys = splitCompositeOid(checkedObjs[i]);
				// For key attributes [id, code] and checked "12|A", the field id yields 12 and
				// code yields A.
				result[i] = keys[index];
			}
			return result;
		}

		return null;
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXFormUnitService#localizeFields(java.lang.Object,
	 *      java.util.Locale, java.util.Map)
	 */
	public void localizeFields(Object formBean, Locale locale, Map pageContext)
			throws RTXException {
		// Nothing to do.
	}

	public void resetFormFields(Object formBean, Map formParameters, String linkId)
	throws RTXException {
		// An empty array rather than null, so readers of the checked property can iterate it
		// directly.
		BeanHelper.setBeanProperty(formBean, this.getId() + CHECKED_SUFFIX,
				ArrayUtils.EMPTY_STRING_ARRAY, this);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXFormUnitService#postPopulate(java.lang.Object,
	 *      java.util.Map, java.lang.String)
	 */
	public void postPopulate(Object formBean, Map formParameters, String linkId)
			throws RTXException {
		// Nothing to do.
	}

	/*
	 * Gets composite oid of tuple bean.
	 */
	private String getCompositeOid(Object tupleBean)
			throws RTXException {
		List values = BeanHelper.getBeanProperties(tupleBean, keyFields, this);
		// Key values are joined in keyFields order with "|", e.g. [12, A] gives "12|A".
		return StringUtils.join(values, OID_SEPARATOR);
	}

	/*
	 * Splits a composite oid.
	 */
	private String[] splitCompositeOid(String compositeOid) {
		return StringUtils.split(compositeOid, OID_SEPARATOR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXFormUnitService#getValidationSupport()
	 */
	public ValidationSupport getValidationSupport() {
		return validationSupport;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXFormUnitService#getIndexedListProperty()
	 */
	public String getIndexedListProperty() {
		// Nothing to do.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXFormUnitService#getFields()
	 */
	public List getFields() {
		// Return this service transient input fields
		return ListUtils.unmodifiableList(fields);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
		// Nothing to do.
	}

}
