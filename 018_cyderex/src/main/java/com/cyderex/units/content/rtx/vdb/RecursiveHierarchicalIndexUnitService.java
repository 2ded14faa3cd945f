/*
 * Builds a tree-shaped index as a flat list. Rows from the selector are grouped under their
 * parent's key; then each root row from the root selector is followed, depth first, by its
 * descendants, and each row carries its depth in 'level'. Every row is copied into a map holding
 * its attribute values, the keys of its single-valued roles and 'parent.<keyField>' values, and
 * keys are compared as 'field=value' strings joined with '|'. The built bean is cached in the page
 * context under '_' plus the unit id. computeParameterValue reuses that bean and, when the current
 * key in the page context has changed, rewrites the 'isCurrent' and 'hasCurrent' flags so that the
 * current row and all its ancestors are marked.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The <code>RecursiveHierarchicalIndexUnitService</code> implements a recursive 
 * hierarchical index unit.
 */
public class RecursiveHierarchicalIndexUnitService extends AbstractVDBService
	implements RTXCachedContentUnitService {

    /** selector based on root selection */
    protected Selector rootSelector;
    
    /** selector based on ordinary content selection */
    protected Selector selector;
    
    /** row comparator */
    protected Comparator rowComparator;
        
	/** entity id */
	protected String entityId;
	
	/** entity key attributes */
	private List keyAttributes;
	
	/** entity key attributes as fields */
	private List keyAttributeFields;
	
	/** parent relationship field */
	private String parentRelField;
	
	/** list of fields */
	private List fieldList;
	
	/** show all objs as root objs */
	protected boolean showAllAsRoot;
	
	/**
     * constructor
     * 
	 * @param id service id
	 * @param mgr service manager
	 * @param descr service descriptor
     * @throws RTXException exception
	 */
	public RecursiveHierarchicalIndexUnitService(String id, RTXManager mgr, Element descr)
		throws RTXException {

	    super(id, mgr, descr);
	    
        ModelService ms = getManager().getModelService();
        this.entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
        // ParentRelationship is required and names a role; its field is read from every row to
        // find that row's parent.
        this.parentRelField = ms.getRoleFieldName(DescriptorHelper.getChildValue(descr, "ParentRelationship", true, this));
	    // The comparator is built once from the SortAttribute elements and is used for both
	    // selectors.
	    this.rowComparator = createComparator(descr.elements("SortAttribute"));
	    this.keyAttributes  = this.getManager().getModelService().getKeyAttributeIds(this.entityId);
	    this.keyAttributeFields = this.getManager().getModelService().toFieldNames(this.keyAttributes);
	    // valueOf reads the ShowAllAsRoot child text. BooleanUtils.toBoolean treats 'true', 'on'
	    // or 'yes' in any case as true, and anything else, including a missing element, as false.
	    this.showAllAsRoot = BooleanUtils.toBoolean(descr.valueOf("ShowAllAsRoot"));
        
	    // Selector supplies all candidate rows and RootSelector supplies the tree roots; both are
	    // looked up as optional descriptor elements.
	    Element elem = DescriptorHelper.getChild(descr, "Selector", false, this);
        this.selector = new Selector(elem, this.entityId, this);
	    elem = DescriptorHelper.getChild(descr, "RootSelector", false, this);
	    this.rootSelector = new Selector(elem, this.entityId, this);
        
	    this.fieldList = new ArrayList();
	    
        // Each row map holds every attribute field of the entity.
        for (Iterator iter = ms.getAttributeIds(this.entityId).iterator(); iter.hasNext();) {
            String attrId = (String) iter.next();
            this.fieldList.add(ms.getAttributeFieldName(attrId));
	    }
        
        // For each outgoing role with maxCard '1', the map also gets a '<roleId>_<keyAttrId>'
        // entry for every key attribute of the target entity; roles with any other cardinality are
        // skipped.
        for (Iterator i = ms.getOutgoingRoleIds(this.entityId).iterator(); i.hasNext();) {
            String roleId = (String) i.next();
        	if (!"1".equals(ms.getRoleProperty(roleId, "maxCard")))
        		continue;
            String targetEntity = ms.getRoleProperty(roleId, "target");
            for (Iterator iter = ms.getKeyAttributeIds(targetEntity).iterator(); iter.hasNext();) {
                String attrId = (String) iter.next();
                this.fieldList.add(roleId + "_" + attrId);
            }
        }

	}

	/**
     * @param pageContext page context
     */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        ExtendedContentUnitBean unitBean = (ExtendedContentUnitBean) getUnitBean(pageContext, sessionContext);
        if (unitBean == null) return null;
	    // The current key is recomputed from the page context on every call, and the flags are
	    // rewritten only when it differs from the key stored in the cached bean.
	    String currentKey = this.getCurrentKey(pageContext);
        Object beanCurrentKey = unitBean.get("currentKey");
	    if (!ObjectUtils.equals(currentKey, beanCurrentKey)) {
	        unitBean.put("currentKey", currentKey);
            this.setHasCurrentProperties(unitBean, currentKey);
	    }
	    //Fake value
	    //just to save unit bean in page context
	    return null;
	}
	
	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
	    return getUnitBean(pageContext, sessionContext);
	}

    /**
     * @param pageContext
     * @param sessionContext
     * @return unit bean
     * @exception RTXException exception
     */
    protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
        // '_' + getId() is string concatenation, so the bean is cached under '_<id>' and reused by
        // every call that shares the same page context.
        Object unitBean = pageContext.get('_' + getId());
        if (unitBean == null) {
            unitBean = createUnitBean(pageContext, sessionContext);
        }
        // Storing the bean again leaves a cached bean unchanged and records a newly built one.
        pageContext.put('_' + getId(), unitBean);
        return unitBean;
    }
	
	
	/**
	 * @see com.cyderex.rtx.RTXContentUnitService#createUnitBean(java.util.Map, java.util.Map)
	 */
	public Object createUnitBean(Map pageContext, Map sessionContext)
		throws RTXException {

        ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
        
        // When the root selector's empty policy applies, the bean is empty with level 0 and
        // neither selector is queried.
        if (this.rootSelector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
            
        	bean.setDataSize(0);
            bean.setData(ArrayUtils.EMPTY_OBJECT_ARRAY);
            bean.put("level", NumberUtils.INTEGER_ZERO);
            return bean;
        }
        
        try {
            
            // All candidate rows, sorted by the row comparator with -1 as the limit, are grouped
            // by parent key. Rows without a parent stay out of the map, and each child list keeps
            // the sorted order.
            List data = this.selector.evaluate(pageContext, sessionContext, -1, this.rowComparator, this);
            Map parentMap = new HashMap();
            for (Iterator i = data.iterator(); i.hasNext();) {
                Map rowBean = entityBeanToMapBean(i.next());
                String parentKey = this.getParentKey(rowBean);
                if (parentKey != null) {
                    List children = (List) parentMap.get(parentKey);
                    if (children == null) {
                        children = new ArrayList();
                        parentMap.put(parentKey, children);
                    }
                    children.add(rowBean);
                }
            }

            // fetch root data
            List rootData = ListUtils.EMPTY_LIST;
            if (this.rootSelector != null) {
            	rootData =  this.rootSelector.evaluate(
            			pageContext, 
            			sessionContext, 
            			-1,
            			this.rowComparator, 
            			this);
            }
            
            // filter root objs
            List rootDataList = new ArrayList();
            for (Iterator i = rootData.iterator(); i.hasNext();) {
                Map rootBean = entityBeanToMapBean(i.next());
                // Unless ShowAllAsRoot is set, root rows that have a parent are dropped, so only
                // parentless rows start a tree.
                if (!this.showAllAsRoot) {
                	if (this.getParentKey(rootBean) == null)
                		rootDataList.add(rootBean);
                } else {
                    rootDataList.add(rootBean);
                }
            }
            
            List resultData = new ArrayList();
            int level = 0;
            // current indicator for the selected element
            String currentKey = this.getCurrentKey(pageContext);
            for (Iterator iter = rootDataList.iterator(); iter.hasNext();) {
                Map map = (Map) iter.next();
                map.put("hasCurrent", Boolean.FALSE);
                // root is at level 0
                map.put("level", NumberUtils.INTEGER_ZERO);
                // A root's isCurrent is set when its key matches, and its hasCurrent is set when
                // the root itself or any descendant is current.
                Object childKey = this.getKey(map);
                boolean isCurrent = false;
                if (currentKey != null && childKey != null && childKey.equals(currentKey))
                    isCurrent = true;
                resultData.add(map);
                // Each root gets its own copy of the parent map, so a subtree reachable from
                // several roots is listed under each of them, while removals within one root's
                // walk still prevent revisits.
                boolean hasCurrent = this.addChildren(map, new HashMap(parentMap), resultData, level+1, currentKey);
                if (hasCurrent || isCurrent)
                    map.put("hasCurrent", Boolean.TRUE);
                map.put("isCurrent", new Boolean(isCurrent));
            }
                    
            this.logOIDs("", resultData, this.entityId, pageContext, this);
    
            // The data is the pre-order list of roots and their descendants, and dataSize equals
            // its length.
            bean.setData(resultData.toArray());
            bean.setDataSize(resultData.size());
            bean.put("currentKey", currentKey);
            
            return bean;
            
        } catch(Throwable e) {
            
            // Any failure is logged and rethrown wrapped in an RTXException.
            this.logError("Could not execute service", e);
            throw new RTXException(e);
        }
	}

    /**
     * @param bean entity bean
     * @return map with entity fields and some parent fields (parent.<attr-id>)
     * @throws RTXException
     */
    private Map entityBeanToMapBean(Object bean) throws RTXException {
        Map result = new HashMap();
        for (Iterator iter = this.fieldList.iterator(); iter.hasNext();) {
            String fieldName = (String) iter.next();
            result.put(fieldName, BeanHelper.getBeanProperty(bean, fieldName, this));
        }
        // The parent role may yield a Set or a single object. For a Set, only the first element
        // returned by its iterator is used, and an empty Set means there is no parent.
        Object parentObject = BeanHelper.getBeanProperty(bean, this.parentRelField, this);
        if (parentObject instanceof Set) {
            // an empty set means there is no parent
            Set parents = (Set) parentObject;
            parentObject = parents.isEmpty() ? null : parents.iterator().next();
        }
        // Parent keys are stored as 'parent.<keyField>', which getParentKey reads back.
        if (parentObject != null) {
            for (Iterator iter = this.keyAttributeFields.iterator(); iter.hasNext();) {
                String fieldName = (String) iter.next();
                result.put(new StringBuffer("parent.").append(fieldName).toString(), BeanHelper.getBeanProperty(parentObject, fieldName, this));
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Recursively add children to the result list of children
     * @param rowBean row bean
     * @param parentMap map(key -> list of child rows)
     * @param resultData result with child elements
     * @return return true if the rowBeem or some of its children are current
     * @throws RTXException
     */
    private boolean addChildren(Map rowBean, Map parentMap, 
            List resultData, int level, String currentKey) throws RTXException {
        // The parent's entry is removed from the map before its children are walked, so each
        // parent's children are expanded at most once per root walk and a cycle in the parent
        // links ends instead of recursing forever.
        Object beanKey = this.getKey(rowBean);
        boolean returnCurrent = false;
        List children = (List) parentMap.remove(beanKey);
        if (children != null) {
            // dobbiamo evitare il rischio di loop dovuti ai cicli nella struttura gerarchica
            for (int i = 0; i < children.size(); i++) {
                // Each child is copied before its flags and level are set, because the lists in
                // parentMap are shared by the per-root copies of the map and the same child may be
                // placed at other levels under other roots.
                Map map = new HashMap((Map) children.get(i));
                map.put("hasCurrent", Boolean.FALSE);
                map.put("level", new Integer(level));
                Object childKey = this.getKey(map);
                boolean isCurrent = false;
                // After a match, currentKey is set to null, so later siblings in this loop, and
                // the matched row's own descendants, are not marked current.
                if (currentKey != null && childKey != null &&  childKey.equals(currentKey)) {
                    currentKey = null;
                    isCurrent = true;
                }
                resultData.add(map);
                // The recursion goes one level deeper; its result tells whether any descendant is
                // current, which sets hasCurrent here and is passed upward through the return
                // value.
                boolean hasCurrent = this.addChildren(map, parentMap, resultData, level+1, currentKey);
                if (hasCurrent || isCurrent) {
                    returnCurrent = true;
                    map.put("hasCurrent", Boolean.TRUE);
                }
                map.put("isCurrent", new Boolean(isCurrent));
            }
            return returnCurrent;
        }
        return returnCurrent;
    }


    /**
     * @param rowBean row bean
     * @return entity key
     */
    private String getKey(Map rowBean) {
        // Builds 'field=value' pairs joined by '|': for example, key fields a and b with values 1
        // and 2 give 'a=1|b=2'.
        StringBuffer buf = new StringBuffer();
        for (Iterator iter = this.keyAttributeFields.iterator(); iter.hasNext();) {
            String fieldName = (String) iter.next();
            buf.append(fieldName).append('=').append(rowBean.get(fieldName));
            if (iter.hasNext()) {
                buf.append('|');
            }
        }
        return buf.toString();
    }
    
    /**
     * @param rowBean row bean
     * @return parent key
     */
    private String getParentKey(Map rowBean) {
        // Uses the same format as getKey but reads the 'parent.' entries, so a child's parent key
        // is built to match its parent's key. It returns null as soon as any parent key value is
        // missing, which marks the row as parentless.
        StringBuffer buf = new StringBuffer();
        for (Iterator iter = this.keyAttributeFields.iterator(); iter.hasNext();) {
            String fieldName = (String) iter.next();
            String value = BeanHelper.asString(rowBean.get(new StringBuffer("parent.").append(fieldName).toString()));
            if (value == null)
                return null;
            buf.append(fieldName).append('=').append(value);
            if (iter.hasNext()) {
                buf.append('|');
            }
        }
        return buf.toString();
    }
    
    /**
     * Get current key from page context
     * @param pageContext page context
     * @return current key
     */
    private String getCurrentKey(Map pageContext) {
        // Reads each key value from '<id>.current.<attrId>' in the page context and formats it
        // like getKey, using the field name at the same position in keyAttributeFields.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < this.keyAttributes.size(); i++) {
            String attrId = (String) this.keyAttributes.get(i);
            String fieldName = (String) this.keyAttributeFields.get(i);
            String value = BeanHelper.asString(pageContext.get(new StringBuffer(String.valueOf(getId())).append(".current.").append(attrId).toString()));
            buf.append(fieldName).append('=').append(value);
            if (i < this.keyAttributes.size()-1) {
                buf.append('|');
            }
        }
        return buf.toString();
    }
    
    /**
     * Set {isCurrent, hasCurrent} properties in the bean
     * @param unitBean unit bean
     * @param currentKey current key
     */
    private void setHasCurrentProperties(Object unitBean, String currentKey) throws RTXException {
        // Rows are in pre-order, so the ancestors of the current row are the nearest earlier rows,
        // each one level higher. Walking back from the match, a row at currentLevel-1 is marked
        // and becomes the new reference, while other rows get hasCurrent false. For example, with
        // levels 0,1,2,1,2 and the last row current, the rows at positions 3 and 0 are marked.
        Object[] data = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(unitBean, "data", this));
        for (int i = 0; i < data.length; i++) {
            Map rowBean = (Map) data[i];
            String beanKey = this.getKey(rowBean);
            if (currentKey.equals(beanKey)) {
                rowBean.put("isCurrent", Boolean.TRUE);
                int currentLevel = ((Integer) rowBean.get("level")).intValue();
                for (int j = i-1; j >= 0; j--) {
                    Map rowBean2 = (Map) data[j];
                    int level = ((Integer) rowBean2.get("level")).intValue();
                    if (level == currentLevel-1) {
                        rowBean2.put("hasCurrent", Boolean.TRUE);
                        currentLevel = level;
                    } else {
                        rowBean2.put("hasCurrent", Boolean.FALSE);
                    }
                }
            } else {
                // Rows that do not match are cleared as the loop reaches them. Ancestors always
                // come earlier, so the backward walk from a later match sets their flags
                // afterwards.
                rowBean.put("isCurrent", Boolean.FALSE);
                rowBean.put("hasCurrent", Boolean.FALSE);
            }
        }
    }
    
    
    /**
     * @see com.cyderex.rtx.RTXUnitService#dispose()
     */
    public void dispose() {}
}
