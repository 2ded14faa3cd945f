/*
 * Serves a sorted, block-scrolled index of query rows as a PowerIndexUnitBean, and can let the
 * user tick rows in a form. The constructor reads the descriptor to set up the sort attributes, a
 * checkable flag and an optional preselection query. The data provider built in createDataProvider
 * then lets the sort helper expand the main query's text with the current sort criteria.
 * createUnitBean opens a session, computes those criteria, and runs the page query and count query
 * through the scroller helper. When the unit is checkable, it also stores each row's key as a
 * "|"-joined composite oid next to the preselected oids, which the form methods read and reset
 * through the "<id>Checked" property.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.LinkPropagation;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.IQueryTextExpander;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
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
import org.hibernate.Query;
import org.hibernate.Session;

public class PowerIndexUnitService
		extends ScrollerUnitService
		implements RTXCachedContentUnitService,
				RTXDynamicFormUnitService {
	/**
	 * Composite oids join a row's key values with this character, so key values 3 and 7 give
	 * "3|7"; getCompositeOid and splitCompositeOid use the same character.
	 */
	protected static final String OID_SEPARATOR = "|";
	/**
	 * Suffix of the form property "<id>Checked" and of any parameter name that
	 * isFormBasedParameter accepts.
	 */
	protected static final String CHECKED_SUFFIX = "Checked";
	/**
	 * Runs the PreSelectionQuery; it is built only when the unit is checkable and the descriptor
	 * has that element, and stays null otherwise.
	 */
	protected DataProvider preDataProvider;
	/**
	 * Holds the configured sort attributes and the current sort criteria, and expands the main
	 * query's text with them.
	 */
	protected DynamicSortHelper sortHelper;
	protected ValidationSupport validationSupport;
	/**
	 * Set from the Checkable descriptor child, and only the exact text "true" enables it; it
	 * decides whether the form fields, the validation support and the checked/key arrays exist.
	 */
	private boolean checkable = false;
	/**
	 * Null unless checkable; getFields returns an empty list in that case.
	 */
	protected List fields;

	public PowerIndexUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		this.checkable = "true".equals(DescriptorHelper.getChildValue(descr,
				"Checkable", false, this));
		if (this.checkable) {
			Element preselectionQuery = DescriptorHelper.getChild(descr,
					"PreSelectionQuery", false, this);
			if (preselectionQuery != null)
				this.preDataProvider = new DataProvider(preselectionQuery, this);
		}
		// SortHistorySize falls back to 1 when it is absent or not a number; "3" makes the helper
		// keep three sort attributes.
		int sortHistorySize = NumberUtils.toInt(DescriptorHelper.getChildValue(
				descr, "SortHistorySize", false, this), 1);
		sortHelper = new DynamicSortHelper(this);
		sortHelper.setSortAttributesNumber(sortHistorySize);
		// Each Attribute element supplies an id, an order, ignoreCase and dynamic flags (only
		// "true" turns them on) and its text, registered in document order.
		List sortAttributes = descr.selectNodes("SortAttributes/Attribute");
		for (Iterator iterator = sortAttributes.iterator(); iterator.hasNext();) {
			Element sortAttribute = (Element) iterator.next();
			String attId = sortAttribute.attributeValue("id");
			String order = sortAttribute.attributeValue("order");
			boolean ignoreCase = "true".equals(sortAttribute.attributeValue("ignoreCase"));
			boolean dynamic = "true".equals(sortAttribute.attributeValue("dynamic"));
			sortHelper.addSortAttribute(attId, sortAttribute.getText(), order, ignoreCase, dynamic);
		}
		// Checkable units expose one CheckedObjectField plus validation support, which is what
		// makes them form-based.
		if (this.checkable) {
			this.fields = new ArrayList();
			this.fields.add(new CheckedObjectField(this));
			this.validationSupport = new ValidationSupport(this);
		}
	}

	protected DataProvider createDataProvider(Element queryElement)
			throws RTXException {
		// The anonymous provider reads sortHelper each time it expands a query, not when it is
		// created, so the criteria computed in createUnitBean reach the query text.
		return new DataProvider(queryElement, this) {
			protected IQueryTextExpander getQueryTextExpander(Map localContext,
					Map sessionContext)
					throws RTXException {
				return PowerIndexUnitService.this.sortHelper
						.getQueryTextExpander(localContext, sessionContext);
			}
		};
	}

	protected ScrollerHelper getScrollerHelper()
			throws RTXException {
		// Rows are converted to maps by the main data provider, so the data array holds maps that
		// BeanHelper reads by field name.
		return new ScrollerHelper(this, this.dataProvider.getEntityId(),
				this.blockFactor, this.blockWindow) {
			protected Object convertToBean(Object resultRow, RTXService service)
					throws RTXException {
				return PowerIndexUnitService.this.dataProvider.toMap(resultRow);
			}
		};
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		// In a form-bean refresh pass, a unit that is not checkable has nothing to contribute and
		// skips its query.
		if ((Boolean.TRUE.equals(pageContext.get("REFRESH_FORM_BEAN_MODE")))
				&& (!isFormBased())) {
			return null;
		}
		Object unitBean = super.execute(pageContext, sessionContext);
		// A bean whose current index is -1 gets a fresh lookup against the current keys now in the
		// page context, so a selection made after the bean was built is still found; a -1 result
		// leaves the bean as it is.
		if (((unitBean instanceof PowerIndexUnitBean))
				&& (((PowerIndexUnitBean) unitBean).getCurrentIndex() == -1)) {
			Object[] data = (Object[]) ((PowerIndexUnitBean) unitBean).getData();
			Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
			int currentIndex = this.scrollerHelper.getIndex(data, currentKeys);
			if (currentIndex != -1) {
				((PowerIndexUnitBean) unitBean).setCurrentIndex(currentIndex);
			}
		}
		return unitBean;
	}

	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}
		int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
		if (dataSize > 0) {
			// A name without "[" is read straight off the unit bean. Otherwise the bracket and the
			// two characters after it are dropped, and the rest is mapped from attribute id to
			// field name and read from the current row.
			int index = outputParamName.indexOf("[");
			if (index == -1) {
				return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
			}
			ModelService ms = getManager().getModelService();
			String fieldName = outputParamName.substring(index + 3);
			fieldName = ms.getAttributeFieldName(fieldName);
			Object[] data = (Object[]) BeanHelper.getBeanProperty(unitBean, "data", this);
			Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
			int currentIndex = this.scrollerHelper.getIndex(data, currentKeys);

			if (currentIndex != -1) {
				return BeanHelper.getBeanProperty(data[currentIndex], fieldName, this);
			}

			// No current object: the first row becomes current
			List keyAttributes = ms.getKeyAttributeIds(this.dataProvider.getEntityId());
			// Writing "<id>.current.<attr>" into the page context for each key attribute makes
			// later lookups of the current keys find row 0.
			if ((keyAttributes != null) && (!keyAttributes.isEmpty())) {
				Iterator iter = keyAttributes.iterator();
				while (iter.hasNext()) {
					String attr = (String) iter.next();
					String value = BeanHelper.asString(BeanHelper.getBeanProperty(data[0], ms.getAttributeFieldName(attr), this));
					pageContext.put(new StringBuffer().append(getId()).append(".current.").append(attr).toString(), value);
				}
			}
			return BeanHelper.getBeanProperty(data[0], fieldName, this);
		}
		// An empty result yields null for every parameter.
		return null;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		PowerIndexUnitBean unitBean = new PowerIndexUnitBean();
		// When the empty policy applies, no session is opened and the bean stays empty.
		if (this.dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			return unitBean;
		}
		Session hbSession = null;
		try {
			HibernateService hbService = this.dataProvider.getHibernateService();
			hbSession = openSession(hbService, pageContext, sessionContext);

			// Must run before getQuery, because the provider's text expander builds the query text
			// from these criteria.
			this.sortHelper.computeNewSortCriteria(pageContext);

			Query query = this.dataProvider.getQuery(hbSession, pageContext, sessionContext);
			Query countQuery = this.dataProvider.getCountQuery(hbSession, pageContext, sessionContext);

			// The pair holds the current block's rows first and the scroller state second; a null
			// row list is treated as empty.
			Pair pair = this.scrollerHelper.computeBlockData(hbService, query, countQuery, this.maxResults,
					pageContext, sessionContext);

			List data = pair.first != null ? (List) pair.first : ListUtils.EMPTY_LIST;
			Map scroller = (Map) pair.second;
			this.scrollerHelper.updateContext(data, scroller, unitBean, pageContext);

			this.sortHelper.updateSortProperties(unitBean, pageContext);

			Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
			// The index is -1 when no row matches the current keys.
			unitBean.setCurrentIndex(this.scrollerHelper.getIndex(data.toArray(), currentKeys));
			// For each row the key field values are joined in key order, so key fields (a, b) with
			// values 3 and 7 give "3|7", and key[i] lines up with data row i. The for loop's
			// update clause adds each oid after its body has fetched the row.
			if ((this.checkable) && (!data.isEmpty())) {
				List keyFields = getManager().getModelService().getKeyAttributeFieldNames(this.dataProvider.getEntityId());
				String[] preCheck = computePreselection(pageContext, sessionContext);
				List key = new ArrayList(data.size());
				Object row;
				for (Iterator iterator = data.iterator(); iterator.hasNext(); key.add(getCompositeOid(
						BeanHelper.getBeanProperties(row, keyFields, this).toArray())))
					row = iterator.next();
				unitBean.setChecked(preCheck);
				unitBean.setKey((String[]) key.toArray(ArrayUtils.EMPTY_STRING_ARRAY));

				Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
				// The form's checked property is overwritten with the preselection only when
				// refreshCheckedObjects reports a refresh; a null preselection becomes an empty
				// array.
				if ((formBean != null) &&
						(refreshCheckedObjects(pageContext))) {
					BeanHelper.setBeanProperty(formBean, new StringBuffer().append(getId()).append("Checked").toString(),
							preCheck != null ? preCheck : ArrayUtils.EMPTY_STRING_ARRAY, this);
				}
			}
			logOIDs("", data, this.dataProvider.getEntityId(), pageContext, this);
		} catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			commitAndClose(hbSession, true);
		}
		return unitBean;
	}

	protected String[] computePreselection(Map pageContext, Map sessionContext)
			throws RTXException {
		// Returns null when there is no PreSelectionQuery or when its empty policy applies.
		// Otherwise it returns the rows' composite oids, built from the main entity's key fields,
		// so preselected rows must carry those fields to match the keys set in createUnitBean.
		if (this.preDataProvider == null) {
			return null;
		}
		Session hbSession = null;
		try {
			hbSession = openSession(this.preDataProvider.getHibernateService(), pageContext, sessionContext);
			String[] preCheck = (String[]) null;

			boolean emptyPreSelectorPolicy = this.preDataProvider.isEmptyPolicyApplicable(pageContext, sessionContext);
			if (!emptyPreSelectorPolicy) {
				List temp = new ArrayList();

				List keyFields = getManager().getModelService().getKeyAttributeFieldNames(this.dataProvider.getEntityId());

				Object row;
				for (Iterator iterator = this.preDataProvider.iterate(hbSession, pageContext, sessionContext); iterator.hasNext(); temp.add(getCompositeOid(
						BeanHelper.getBeanProperties(row, keyFields, this).toArray())))
					row = iterator.next();
				preCheck = (String[]) temp.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
			}
			return preCheck;
		} finally {
			commitAndClose(hbSession, true);
		}
	}

	public boolean refreshCheckedObjects(Map pageContext) {
		// Any of the four refresh-form page-context keys for this unit, direct or through a
		// redirect, forces a refresh.
		if ((pageContext.get(new StringBuffer().append(getId()).append(".refresh-form-all").toString()) != null)
				|| (pageContext.get(new StringBuffer().append(getId()).append(".refresh-form").toString()) != null)
				|| (pageContext.get(new StringBuffer().append(getId()).append(".redirect.refresh-form-all").toString()) != null)
				|| (pageContext.get(new StringBuffer().append(getId()).append(".redirect.refresh-form").toString()) != null)) {
			return true;
		}
		// Otherwise the preselection is refreshed when LinkPropagation reports one of the
		// preselection query's parameters as propagated by the link or the transport links.
		if (this.preDataProvider != null) {
			String link = (String) pageContext.get(
					new StringBuffer().append(getId()).append(".refresh-form").toString());

			Set transportLinks = (Set) pageContext.get(
					new StringBuffer().append(getId())
							.append(".refresh-form-transport").toString());
			for (Iterator i = this.preDataProvider.getParameters().iterator(); i.hasNext();) {
				String shortName = (String) i.next();
				if (LinkPropagation.checkParameterPropagation(shortName, link, transportLinks, this)) {
					return true;
				}
			}
		}
		return false;
	}

	protected IQueryTextExpander getQueryTextExpander(Map pageContext, Map sessionContext)
			throws RTXException {
		return this.sortHelper.getQueryTextExpander(pageContext, sessionContext);
	}

	public Object getFieldValue(Map formProperties, String fieldName)
			throws RTXException {
		// Both "b" and "bChecked" name key attribute b. Its position in the entity's key list
		// picks the part of each composite oid to return, so position 1 of "3|7" gives "7".
		boolean getChecked = fieldName.endsWith("Checked");
		String attrId = getChecked ? StringUtils.removeEnd(fieldName, "Checked") : fieldName;

		int index = getManager().getModelService().getKeyAttributeIds(this.dataProvider.getEntityId()).indexOf(attrId);
		if (index != -1) {
			String[] checkedObjs = (String[]) formProperties.get(
					new StringBuffer().append(getId()).append("Checked").toString());

			String[] result = new String[checkedObjs.length];
			for (int i = 0; i < checkedObjs.length; i++) {
				result[i] = splitCompositeOid(checkedObjs[i])[index];
			}
			return result;
		}
		// Attributes that are not key attributes yield null.
		return null;
	}

	public void localizeFields(Object formBean, Locale locale, Map pageContext)
			throws RTXException {
	}

	public void postPopulate(Object formBean, Map formParameters, String linkId)
			throws RTXException {
	}

	public void resetFormFields(Object formBean, Map formParameters, String linkId)
			throws RTXException {
		// Clears the selection to an empty array rather than to null.
		BeanHelper.setBeanProperty(
				formBean, new StringBuffer().append(getId()).append("Checked").toString(),
				ArrayUtils.EMPTY_STRING_ARRAY, this);
	}

	public boolean isFormBased() {
		return this.checkable;
	}

	public boolean isFormBasedParameter(String parameterName) {
		// Any name ending in "Checked" counts as form-based, whatever unit it names.
		if ((parameterName != null) && (parameterName.endsWith("Checked"))) {
			return true;
		}
		return false;
	}

	private String getCompositeOid(Object[] oidValues) {
		return StringUtils.join(oidValues, "|");
	}

	private String[] splitCompositeOid(String compositeOid) {
		return StringUtils.split(compositeOid, "|");
	}

	public ValidationSupport getValidationSupport() {
		return this.validationSupport;
	}

	public String getIndexedListProperty() {
		return null;
	}

	public List getFields() {
		// Read-only view for checkable units, empty list otherwise.
		return this.fields != null ? ListUtils.unmodifiableList(this.fields) : ListUtils.EMPTY_LIST;
	}
}
