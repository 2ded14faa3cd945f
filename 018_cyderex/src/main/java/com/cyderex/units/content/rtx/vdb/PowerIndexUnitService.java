/*
 * Builds a paged, sortable index of entity rows and, when the descriptor sets Checkable to true,
 * also acts as a form field that holds a set of checked rows. The constructor reads the descriptor
 * once into a sort helper, the key lists, an optional pre-selector and validation support.
 * createUnitBean then evaluates the inherited selector with the current sort comparator, drops
 * duplicates, cuts out the visible block through the scroller helper and records which row is
 * current. Checked rows are identified by composite oids, which are the key field values joined
 * with '|'; getFieldValue later splits them back into per-attribute arrays. execute and
 * computeParameterValue both find the current row by matching the page context's current keys
 * against the bean's data.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.LinkPropagation;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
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
 * The <code>PowerIndexUnitService</code> class implements a power index
 * unit service
 */
public class PowerIndexUnitService extends ScrollerUnitService
		implements
			RTXCachedContentUnitService,
			RTXDynamicFormUnitService {
	
	/* constants */
	
	protected static final String OID_SEPARATOR = "|";
	/**
	 * Appended to the unit id to name the form bean property that holds the checked composite
	 * oids, and also used as the marker that identifies form-based parameters.
	 */
	protected static final String CHECKED_SUFFIX = "Checked";
    
	/* instance fields */
	
	private boolean checkable = false;
    /**
     * Built only for checkable units that declare a PreSelector element; its rows become the
     * initially checked entries.
     */
    protected Selector preSelector;
	
    /**
     * Key attribute ids of the entity; getFieldValue uses an attribute's position in this list as
     * its position inside a split composite oid.
     */
    private List keyAttributes;
    /**
     * Set only when the unit is checkable and null otherwise, which is why createUnitBean checks
     * it; getCompositeOid reads these properties from each row.
     */
    private List keyFields;

    /**
     * Fields used to drop repeated rows; when null, createUnitBean skips duplicate removal.
     */
    protected List distinctFieldNames;
    
	/** sort helper */
	protected DynamicSortHelper sortHelper;	
	
	/**
	 * Both stay null unless the unit is checkable; getFields then returns an empty list.
	 */
	protected ValidationSupport validationSupport;
	protected List fields;

    
	/* constructor */
	
	/**
	 * constructor
	 * @param id service id
	 * @param mgr service manager
	 * @param descr service descriptor
	 * @throws RTXException exception
	 */
	public PowerIndexUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		
		// Only the exact text 'true' enables checking; any other value, or a missing element,
		// leaves checking off.
		checkable = "true".equals(DescriptorHelper.getChildValue(descr, "Checkable", false, this));

		// set keys, and selector
        ModelService ms = getManager().getModelService();
		keyAttributes  = ms.getKeyAttributeIds(entityId);

		// The pre-selector and key field names are needed only to compute checked rows, so plain
		// indexes skip them.
		if (this.checkable) {
	        Element preSelectorElement = descr.element("PreSelector");
	        if (preSelectorElement != null)
	        	this.preSelector = new Selector(preSelectorElement, entityId, this);
	        this.keyFields = ms.toFieldNames(keyAttributes);
		}
		
		this.distinctFieldNames = this.getDistinctFieldNames(descr);
		
		// set up sort helper
		this.sortHelper = new DynamicSortHelper(this);
		
		// set sort helper: sort history size
		this.sortHelper.setSortAttributesNumber(
				NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "SortHistorySize", false, this), 1));
			
		// populate sort helper: sort attributes
		List sortAttributes = this.getDescriptor().elements("SortAttribute");
		// SortHistorySize falls back to 1 when it is absent or not an integer. Each SortAttribute
		// element registers one sort option: its attribute, order and flags come from XML
		// attributes, and its text content becomes the sort name.
		if (sortAttributes != null && !sortAttributes.isEmpty()) {
			
			Iterator iterator = sortAttributes.iterator();

			while (iterator.hasNext()) {
			
				Element sortAttribute = (Element)iterator.next();
				
			    String attId = sortAttribute.valueOf("@attribute");
			    String order = sortAttribute.valueOf("@order");
			    // Both flags are true only for the exact string 'true'.
			    boolean ignoreCase = "true".equals(sortAttribute.valueOf("@ignoreCase"));
			    boolean dynamic = "true".equals(sortAttribute.valueOf("@dynamic"));
			    String sortName = sortAttribute.valueOf(".");
	
			    this.sortHelper.addSortAttribute(attId, sortName, order, ignoreCase, dynamic);
			}
		}
		
		// A checkable unit exposes one checked-object field and its own validation support, so it
		// can take part in form handling.
		if (this.checkable) {
			this.fields = new ArrayList();
			this.fields.add(new CheckedObjectField(this));
			this.validationSupport = new ValidationSupport(this);
		}
	}


	// [start] - ScrollerService implementation
	
	/**
	 * @see com.cyderex.units.content.rtx.vdb.ScrollerUnitService#getScrollerHelper()
	 */
	protected ScrollerHelper getScrollerHelper() throws RTXException {

		return new ScrollerHelper(this, this.entityId, blockFactor, blockWindow);
	}
	
	// [end] - ScrollerService implementation
	
	
	/**
	 * @see com.cyderex.units.content.rtx.vdb.ScrollerUnitService#execute(java.util.Map,
	 *      java.util.Map)
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {

		// During a form-bean refresh pass, units without a form contribute nothing, so no bean is
		// built.
		if (Boolean.TRUE.equals(pageContext.get("REFRESH_FORM_BEAN_MODE")) && !this.isFormBased())
			return null;

		Object unitBean = super.execute(pageContext, sessionContext);
		// When the inherited execution leaves the current index at -1, it is searched again by
		// matching the page context's current keys against the bean's data; if there is still no
		// match, the index stays at -1.
		if (unitBean instanceof PowerIndexUnitBean && ((PowerIndexUnitBean) unitBean).getCurrentIndex() == -1) {
			Object[] data = (Object[])((PowerIndexUnitBean) unitBean).getData();
			Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
			int currentIndex = this.scrollerHelper.getIndex(data, currentKeys);
			if (currentIndex != -1) {
				((PowerIndexUnitBean) unitBean).setCurrentIndex(currentIndex);
			}
		}
		return unitBean;
	}
	
	/**
	 * @see com.cyderex.rtx.RTXUnitService#computeParameterValue(java.lang.String, java.util.Map, java.util.Map)
	 */
	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext)
					throws RTXException {
		
		// Returns null when there is no bean, and also when the bean holds no rows.
		Object unitBean = this.getUnitBean(pageContext, sessionContext);
		if (unitBean == null) return null;
		
		int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
		if (dataSize > 0) {
			// Names without '[' are read directly as bean properties. Otherwise the text starting
			// three characters after the bracket is taken as an attribute id and mapped to its
			// field name.
			int index = outputParamName.indexOf("[");
			if (index == -1) {
				return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
			} else {
				ModelService ms = getManager().getModelService();
				String fieldName = outputParamName.substring(index + 3);
				fieldName = ms.getAttributeFieldName(fieldName);
				Object[] data = (Object[])BeanHelper.getBeanProperty(unitBean, "data", this);
				Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
				int currentIndex = this.scrollerHelper.getIndex(data, currentKeys);
				// When the current keys match a row, the value comes from that row.
				if (currentIndex != -1) {
					return BeanHelper.getBeanProperty(data[currentIndex], fieldName, this);
				} else {
					// With no match, the first row becomes the current one: its key values are
					// written to the page context as '<id>.current.<attr>' so later lookups find
					// it, and the value is read from that row.
					if (this.keyAttributes != null && !this.keyAttributes.isEmpty()) {
						for (Iterator iter = this.keyAttributes.iterator(); iter.hasNext();) {
							String attr = (String) iter.next();
							String value = BeanHelper.asString(BeanHelper.getBeanProperty(data[0], ms.getAttributeFieldName(attr), this));
							pageContext.put(new StringBuffer(String.valueOf(getId())).append(".current.").append(attr).toString(), value);
						}
					}
					return BeanHelper.getBeanProperty(data[0], fieldName, this);
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * @see com.cyderex.rtx.RTXContentUnitService#createUnitBean(java.util.Map,
	 *      java.util.Map)
	 */
	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
        
        // An empty bean is returned when the selector's empty policy applies, before any query or
        // sort work is done.
        PowerIndexUnitBean unitBean = new PowerIndexUnitBean();
        
        if (this.selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
        	
        	return unitBean;
        }
        
        try {
            
    		// compute new sort criteria
    		this.sortHelper.computeNewSortCriteria(pageContext);
    		
    		// get fetched objects
    		Comparator comp = this.sortHelper.getRowComparator(pageContext, sessionContext);
            // The sort criteria are updated from the request first so that the comparator reflects
            // them; maxResults is passed as the limit for the fetch.
            List virtualTableData = this.selector.evaluate(pageContext, sessionContext, maxResults, comp, this);
                        
    		// remove duplicates from data
    		if (this.distinctFieldNames != null) {
    			// Duplicates are removed from the whole result before blocking, so the scroller
    			// works on the reduced list.
    			this.removeDuplicates(virtualTableData, this.distinctFieldNames);
    		}

            if (!virtualTableData.isEmpty()) {
                                
            	// block data
                Pair pair = this.scrollerHelper.computeBlockData(virtualTableData.iterator(), pageContext, sessionContext);
                // computeBlockData returns the rows of the visible block together with the
                // scroller state, as a pair.
                List data = (List)pair.first;
                Map scroller = (Map)pair.second;
                
                // update context (scroller)
                this.scrollerHelper.updateContext(data, scroller, unitBean, pageContext);
        
                // update sort properties
                this.sortHelper.updateSortProperties(unitBean, pageContext);
                
                // The current index is searched among the rows of the visible block only.
                Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
                unitBean.setCurrentIndex(this.scrollerHelper.getIndex(data.toArray(), currentKeys));
                
    			// Checked state is computed only for checkable units that have at least one
    			// visible row.
    			if (this.checkable && this.keyFields != null && !data.isEmpty()) {
	
	                // compute pre selection
	                String[] preCheck = this.computePreselection(pageContext, sessionContext);

				    // One composite oid is built per visible row, in display order, so the key
				    // array runs parallel to the bean's data.
				    List key = new ArrayList(data.size());
				    for (Iterator iterator = data.iterator(); iterator.hasNext();)
				    	key.add(getCompositeOid(iterator.next()));
				    
    				// preCheck is null when there is no pre-selector or when its empty policy
    				// applies.
    				unitBean.setChecked(preCheck);
    				unitBean.setKey((String[])key.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	                
	                // refresh form
	                Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
	                // The form bean is overwritten only when a refresh is signalled; otherwise the
	                // form's current checked values are left as they are. A null preselection is
	                // stored as an empty array.
	                if (formBean != null && this.refreshCheckedObjects(pageContext)) {
	                	BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX,
	                			preCheck != null ? preCheck : ArrayUtils.EMPTY_STRING_ARRAY, this);
	                }
                }
            }
            
            return unitBean;
            
        } catch(Throwable e) {
            
            // Any failure, including an RTXException, is logged and then rethrown wrapped in a new
            // RTXException.
            this.logError("Could not execute service", e);
            throw new RTXException(e);
        }
	}
	
	protected String[] computePreselection(Map pageContext,
			Map sessionContext) throws RTXException {
		
        // Returns null when there is no pre-selector or its empty policy applies. Otherwise it
        // returns one composite oid per pre-selected row, evaluated with -1 as the limit and no
        // comparator.
        if (this.preSelector != null) {
            
            boolean emptyPreSelectorPolicy = this.preSelector.isEmptyPolicyApplicable(pageContext, sessionContext);

            if (!emptyPreSelectorPolicy) {
            
	            List preData = this.preSelector.evaluate(pageContext, sessionContext, -1, this);
	            String[] preCheck = new String[preData.size()];
	            for (int i = 0; i < preCheck.length; i++)
	            	preCheck[i] = getCompositeOid(preData.get(i));
	            
	            return preCheck;
            }
        }

        return null;
	}

    /**
     * @param pageContext page context
     * @return true if the form needs to be refreshed, false otherwise
     */
    public boolean refreshCheckedObjects(Map pageContext)
    {
        // Any of the four refresh markers for this unit, whether direct or after a redirect,
        // forces a refresh.
        if(pageContext.get(getId() + ".refresh-form-all") != null) {
            return true;
        }
        if(pageContext.get(getId() + ".refresh-form") != null) {
            return true;
        }
        if(pageContext.get(getId() + ".redirect.refresh-form-all") != null) {
            return true;
        }
        if(pageContext.get(getId() + ".redirect.refresh-form") != null) {
            return true;
        }
        // Without a marker, a refresh is still needed when a link propagates any of the
        // pre-selector's parameters. The '.refresh-form' entry is already known to be null here,
        // so link is passed as null.
        if (this.preSelector != null) {
            String link = (String)pageContext.get(getId() + ".refresh-form");
            Set transportLinks = (Set) pageContext.get(getId() + ".refresh-form-transport");
            for (Iterator i = this.preSelector.getParameters().iterator(); i.hasNext();) {
                String param = (String)i.next();
                boolean b = LinkPropagation.checkParameterPropagation(param, link, transportLinks, this);
                if (b)
                    return true;
            }
        }
        return false;
    }
	    
    
	// [start] - ValidationSupport implementation
	
	public Object getFieldValue(Map formProperties, String fieldName)
			throws RTXException {
		
		// A name such as '<attr>Checked' is reduced to the attribute id; names without the suffix
		// are used unchanged.
		boolean getChecked = fieldName.endsWith(CHECKED_SUFFIX);
		String attrId = (getChecked) ? StringUtils.removeEnd(fieldName, CHECKED_SUFFIX) : fieldName;

		int index = this.keyAttributes.indexOf(attrId);
		
		// For a key attribute, each checked composite oid is split and the component at that
		// attribute's key position is returned. For example, keys [a, b] with checked ['1|x',
		// '2|y'] give ['x', 'y'] for 'bChecked'. Fields that are not keys yield null.
		if (index != -1) {
			String[] checkedObjs = (String[])formProperties.get(getId() + CHECKED_SUFFIX);
			String[] result = new String[checkedObjs.length];
			for (int i = 0; i < checkedObjs.length; i++) {
				// StringUtils.split merges adjacent separators, so positions line up only when no
				// key value is empty or contains '|'.
				result[i] = splitCompositeOid(checkedObjs[i])[index];
			}
			return result;
		}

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
		
		BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX, ArrayUtils.EMPTY_STRING_ARRAY, this);
	}

	public boolean isFormBased() {
		
		return this.checkable;
	}

	public boolean isFormBasedParameter(String parameterName) {

		// Any parameter ending in 'Checked' counts, whatever its prefix.
		if (parameterName != null && parameterName.endsWith(CHECKED_SUFFIX)) {
			return true;
		} else
			return false;
	}

	public String getIndexedListProperty() {

		return null;
	}

	/**
	 * @param bean entity bean
	 * @return composite Oid
	 * @throws RTXException exception
	 */
	private String getCompositeOid(Object bean) throws RTXException {
	    // Joins the key field values with '|': for example, key values 12 and 'ab' give '12|ab'.
	    // StringUtils.join writes null values as empty text.
	    List values = BeanHelper.getBeanProperties(bean, this.keyFields, this);
	    return StringUtils.join(values, OID_SEPARATOR);
	}

	private String[] splitCompositeOid(String compositeOid) {
		return StringUtils.split(compositeOid, OID_SEPARATOR);
	}
	
	// [end] - ValidationSupport implementation

	
	public ValidationSupport getValidationSupport() {

		return this.validationSupport;
	}


	public List getFields() {

		// Callers get a read-only view, and units that are not checkable expose no fields.
		return (this.fields != null) ? ListUtils.unmodifiableList(this.fields) : ListUtils.EMPTY_LIST ;
	}
}
