package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Builds a tree of levels. Level 0 is the root, which is sorted dynamically and scrolled in
 * blocks. Each deeper level is attached to the beans of its parent level through a role.
 */
public class HierarchicalIndexUnitService extends AbstractVDBService
  implements RTXCachedContentUnitService {

  /**
   * Descriptor elements for all levels.
   */
  protected Element[] levelElems;
  
  /**
   * Selectors for all levels.
   */
  protected Selector[] selector;
  
  /**
   * Row comparator for all levels.
   */
  protected Comparator[] rowComparator;
  
  /**
   * Maximum number of results for levels.
   */
  protected int[] maxResults;
  
  /**
   * Sort helper for the root level.
   */
  protected DynamicSortHelper rootSortHelper;
  
  /**
   * Execution helper to compute current block and next prev indices for the
   * root level.
   */
  protected ScrollerHelper scrollerHelper;
  
  /**
   * Block settings for the root level.
   */
  protected int rootBlockFactor, rootBlockWindow;
  
  /**
   * Reads the settings of all levels from the descriptor.
   * 
   * @param id
   * @param mgr
   * @param descr
   * @throws RTXException
   */
  public HierarchicalIndexUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
    // All per-level arrays share one index, and index 0 is the root.
    List levels = DescriptorHelper.getChildren(descr, "Level", true, this);    
    levelElems = new Element[levels.size()];
    selector = new Selector[levels.size()];
    rowComparator = new Comparator[levels.size()];
    maxResults = new int[levels.size()];    
    rootSortHelper = new DynamicSortHelper(this);
    // for all levels
    for (int i =0; i < levels.size(); i++) {
      Element level = (Element) levels.get(i);
      levelElems[i] = level;
      String entityId = DescriptorHelper.getChildValue(level, "Entity", true, this);
      selector[i] = new Selector(level.element("Selector"), entityId, this);
      Element results = DescriptorHelper.getChild(level, "Results", true, this);
      maxResults[i] = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
      List sortAttributes = level.selectNodes("SortAttribute");
      // Only the root gets sort attributes and block settings, so rowComparator[0] stays null.
      if (i == 0) {
        for (Iterator iterator = sortAttributes.iterator(); iterator.hasNext();) {
          Element sortAttribute = (Element) iterator.next();
          String attId = sortAttribute.valueOf("@attribute");
          String order = sortAttribute.valueOf("@order");
          boolean dynamic = "true".equals(sortAttribute.valueOf("@dynamic"));
          // The sort name is the text of the SortAttribute element.
          String sortName = sortAttribute.valueOf(".");
          rootSortHelper.addSortAttribute(attId, sortName, order, true, dynamic);
        }
        rootBlockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
        rootBlockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);
      } else {    	  
        rowComparator[i] = createComparator(sortAttributes);
      }
    }    
    // Must run after the loop, since it reads the root entity and block settings.
    scrollerHelper = getScrollerHelper();
  }
  
  protected ScrollerHelper getScrollerHelper() throws RTXException {
    final String entityId = levelElems[0].valueOf("Entity");  		    
    return new ScrollerHelper(this, entityId, rootBlockFactor, rootBlockWindow);          
  } 
  
  public Object computeParameterValue(String outputParamName, Map pageContext,
      Map sessionContext) throws RTXException {
    Object unitBean = getUnitBean(pageContext, sessionContext);
    if (unitBean == null)
      return null;
    int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
    if (dataSize > 0) {
      int index = outputParamName.indexOf("["); 
      // Access to root-level bean parameters
      if (index == -1) { 
    	  return BeanHelper.getBeanProperty(unitBean, outputParamName, this);    	  
      }
      // Access to data array:
      // the parameter has the form levelId[].levelAttribute
      ModelService ms = getManager().getModelService();      
      // Skips the three characters "[].". For example, "lvl2[].name" becomes "name".
      outputParamName = outputParamName.substring(index + 3);
      // Bad pattern: multiple array index request not allowed 
      if(outputParamName.indexOf("[") != -1){
    	return null;  
      }     
      // get the data
      Object[] data = (Object[]) BeanHelper.getBeanProperty(unitBean, "data", this);      
      // get current keys
      Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
      // compute the current index
      int currentIndex = scrollerHelper.getIndex(data, currentKeys);
      // return the parameter
      if(currentIndex != -1) { 
    	return BeanHelper.getBeanProperty(data[currentIndex], ms.getAttributeFieldName(outputParamName), this);    	  
      }
      // return null
      return null;              
    }
    return null;
  }
 
  public Object execute(Map pageContext, Map sessionContext)
      throws RTXException {
    return getUnitBean(pageContext, sessionContext);
  }
  
  protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    // A cached bean must be a PowerIndexUnitBean.
    PowerIndexUnitBean unitBean = (PowerIndexUnitBean) pageContext.get('_' + getId());
    if (unitBean == null) {
      unitBean = (PowerIndexUnitBean) createUnitBean(pageContext, sessionContext);
    }
    // compute current index if needed
    if(unitBean.getCurrentIndex() == -1) {
        // get the data
        Object[] data = (Object[]) unitBean.getData();      
        // get current keys
        Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
        // compute the current index
        int currentIndex = scrollerHelper.getIndex(data, currentKeys);
        if(currentIndex != -1) { 
          unitBean.setCurrentIndex(currentIndex);
        }    	
    }    
	pageContext.put('_' + getId(), unitBean);
    return unitBean;
  }

  public Object createUnitBean(Map pageContext, Map sessionContext)
      throws RTXException {
    PowerIndexUnitBean unitBean = new PowerIndexUnitBean();    
    try {
      // Levels bean map
      Map beansByLevel = new HashMap();
      // Process root level
      processRootLevel(unitBean, beansByLevel, pageContext, sessionContext);
      // stop here if there are no root elements
      if(unitBean.getDataSize() <= 0) {
    	  return unitBean;
      }
      // Process children levels
      for(int i = 1; i < levelElems.length; i++) {
        // get level settings        
        String levelId = levelElems[i].attributeValue("id");
        String levelEntityId = levelElems[i].valueOf("Entity");
        String parentLevelId = levelElems[i].element("Parent").getText();
        // check empty policy
        if(selector[i].isEmptyPolicyApplicable(pageContext, sessionContext)){
            // A skipped level never registers its beans. A level whose parent was skipped
            // therefore takes the no-parent branch.
            continue;        	
        }
        // evaluate the selector        
        List data = selector[i].evaluate(pageContext, sessionContext, -1, rowComparator[i], this);                        
        // create bean instances
        List levelData = new ArrayList();
        Map beans = new HashMap();        
        // get connected parent objects bean        
        Map parentBeans = (Map) beansByLevel.get(parentLevelId);                
        // temporary parents' children map   
        // (Parent bean instance -> collection of children instances)
        MultiMap beansByParent = new MultiValueMap();
        // create a virtual entity table to be able to get connected objects
        VirtualEntityTable table = new VirtualEntityTable(levelEntityId, sessionContext, this);
        // for all elements to assign
        for (int j = 0; j < data.size(); j++) {
          Object rowBean = data.get(j);
          if(parentBeans != null) {
             Set parents = table.getConnectedObjects(rowBean, levelElems[i].valueOf("Role"));
             // shallow copy of the row, added under every connected parent
             Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
             for (Iterator iter = parentBeans.entrySet().iterator(); iter.hasNext();) {
			   Map.Entry entry = (Map.Entry)iter.next();
			   // parentBeans maps each parent level bean to its source row, and rows are matched
			   // against the objects reached through the role.
			   if(parents.contains(entry.getValue())) {
			     // MultiValueMap collects several children under one parent key, in selector
			     // order.
			     beansByParent.put(entry.getKey(), levelBean);
			     beans.put(levelBean, rowBean);
			   }
			 }
          } else {
            Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
            beans.put(levelBean, rowBean);
            levelData.add(levelBean);
          }                   
        }  
        // Log data oids.
        logOIDs("LEVEL=" + levelId, beans, levelEntityId, pageContext, this);
        // Save beans associated to this level
        beansByLevel.put(levelId, beans);
        // Update parents' arrays and size  
        for (Iterator it = beansByParent.entrySet().iterator(); it.hasNext();) {
		  Map.Entry entry = (Map.Entry)it.next();
		  Object parentBean = entry.getKey();
		  Object[] values = ((Collection)entry.getValue()).toArray(); 
		  // Enforce maxResults constraint
		  if(maxResults[i] > 0) {
		    // Keeps the first maxResults children in selector order. With maxResults 3, five
		    // children are cut to three, and two children stay two.
		    values = ArrayUtils.subarray(values, 0, Math.min(maxResults[i], values.length));		    
		  }
          // Property names are the level id plus a suffix. For example, level "lvl2" sets
          // "lvl2data" and "lvl2dataSize".
          PropertyUtils.setProperty(parentBean, levelId + "data", values);
          PropertyUtils.setProperty(parentBean, levelId + "dataSize", 
        		  	new Integer(values.length));		  
		}            
      }
      
      return unitBean;
    } catch (Throwable e) {
      logError("Could not execute service", e);
      throw new RTXException(e);
    } 
  }
  
  /**
   * Auxiliary method for processing the entity bean of the root level.
   * @param unitBean the powerindex unit bean
   * @param beansByLevel map to be updated with the root level bean
   */
  private void processRootLevel(PowerIndexUnitBean unitBean, Map beansByLevel, 
		  Map pageContext,  Map sessionContext) throws Throwable {
	  
	// update sorting settings
	rootSortHelper.computeNewSortCriteria(pageContext);
	// check empty policy
	if(selector[0].isEmptyPolicyApplicable(pageContext, sessionContext)){
	    // With the empty policy, data is never set and the current index is -1, but the sort
	    // properties are still published.
	    unitBean.setCurrentIndex(-1);
	    rootSortHelper.updateSortProperties(unitBean, pageContext);        	
	    return;
	}
	// get root level settings        
	String levelId = levelElems[0].attributeValue("id");
	String levelEntityId = levelElems[0].valueOf("Entity");
	// get the row comparator for root level data
	Comparator levelRowComp = rootSortHelper.getRowComparator(pageContext, sessionContext);  
    // evaluate the selector        
    List data = selector[0].evaluate(pageContext, sessionContext, maxResults[0], levelRowComp, this);                                
    // compute block
    Pair pair = scrollerHelper.computeBlockData(data.iterator(), pageContext, sessionContext);      
    // When the helper returns no rows, an empty list is used so the loops below still run.
    data = pair.first != null ? (List)pair.first : ListUtils.EMPTY_LIST;
    Map scroller = (Map)pair.second;          
    // update unit bean with scroller data
    scrollerHelper.updateContext(data, scroller, unitBean, pageContext);          
    // create bean instances
    List levelData = new ArrayList();
    Map beans = new HashMap();
    // for all elements to assign
    for (int j = 0; j < data.size(); j++) {
      Object rowBean = data.get(j);
      // copy the row into a level bean
      Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
      // keep the bean
      beans.put(levelBean, rowBean);
      levelData.add(levelBean);                   
    }
    // Log data oids.
    logOIDs("LEVEL=" + levelId, beans, levelEntityId, pageContext, this);    
    // Save beans associated to this level
    beansByLevel.put(levelId, beans);
    // set unit bean attributes
    unitBean.setData(levelData.toArray());
    unitBean.setDataSize(levelData.size());
    // current index
    Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
    // The index is taken over the block rows, which are in the same order as levelData.
    unitBean.setCurrentIndex(scrollerHelper.getIndex(data.toArray(), currentKeys));
    // update sort criteria
    rootSortHelper.updateSortProperties(unitBean, pageContext);  	  
  }
  
  /**
   * Auxiliary method to copy the properties of a bean, except the outgoing role
   * fields, into a new extended content unit bean.
   * @param volatileBean the source bean
   * @param entityId the entity id
   * @return the copied bean
   */
  private Object cloneVolatileBean(Object volatileBean, String entityId) throws Throwable {  
	 ModelService ms = getManager().getModelService();
     ExtendedContentUnitBean levelBean = new ExtendedContentUnitBean();
     // Copies every readable property of the source bean.
     Map props = PropertyUtils.describe(volatileBean);
     // remove the outgoing role fields from the properties map
     List roles = ms.getOutgoingRoleIds(entityId);
     // When the entity has no outgoing roles, all properties are kept.
     if(roles != null && !roles.isEmpty()) {
       roles = ms.toRoleFieldNames(roles);       		   
       for (Iterator r = roles.iterator(); r.hasNext();) {
         props.remove(r.next());
       }
     }     
     levelBean.putAll(props);     
     return levelBean; 
  }

  /**
   * Empty
   */
  public void dispose() {}
}
