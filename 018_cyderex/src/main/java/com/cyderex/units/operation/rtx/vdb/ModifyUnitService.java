package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualProperty;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.dom4j.Element;

/**
 * Modify service is responsible for updating the properties of the existing
 * beans of the configured entity that are selected by the configured
 * selector. It updates the attributes and the roles with maximum cardinality
 * 1 with the input parameters.
 * <p>
 * The <b>bulk</b> attribute enables bulk modify.
 * 
 * The service generates as outputs the Key Attributes of the modified beans.
 */
public class ModifyUnitService extends AbstractVDBService 
    implements RTXOperationUnitService {
  
  /**
   * The entity id used by the service.
   */
  protected String entityId;
  
  /**
   * Bulk mode flag.
   */
  protected boolean bulk;
  
  /**
   * Selector to retrieve the instances of the entity type to update.
   */
  protected Selector selector;

  /**
   * Contains the Key Attribute Ids of the used Entity.
   */
  protected List keyAttributeIds;
  
  /**
   * Properties represent the descriptions of attributes and roles that
   * need to be updated. 
   */
  private VirtualProperty[] properties;
  
  /**
   * The parameters used by the service.
   */
  protected Set parameters;
  
  /**
   * 
   * @param id
   * @param mgr
   * @param descr
   * @throws RTXException
   */
  public ModifyUnitService(String id, RTXManager mgr, Element descr)
      throws RTXException {
    super(id, mgr, descr);

    ModelService ms = mgr.getModelService();

    // Bulk mode is on only when the descriptor text is exactly "true".
    bulk = "true".equals(descr.valueOf("BulkUpdate"));

    entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
    selector = new Selector(descr.element("Selector"), entityId, this);
    keyAttributeIds = getManager().getModelService().getKeyAttributeIds(
        entityId);
    
    // Starting from the selector's parameters means bulk mode also splits selector inputs. Each
    // iteration can therefore select a different bean.
    parameters = new HashSet(selector.getParameters());
    
    List temp = new ArrayList();

    for (Iterator attrIter = ms.getAttributeIds(entityId).iterator(); attrIter
        .hasNext();) {      
      VirtualProperty.AttributeProperty attrProp = 
        VirtualProperty.createAttributeProperty(
            (String) attrIter.next(), this);
      temp.add(attrProp);
      // Attribute parameters carry the unit id as prefix, as unitId.attrId.
      parameters.add(getId() + "." + attrProp.id);
      if (attrProp.blob) {
        parameters.add(getId() + "." + attrProp.id + "_name");
      }
    }

    for (Iterator roleIter = ms.getOutgoingRoleIds(entityId).iterator(); roleIter
        .hasNext();) {
      String roleId = (String) roleIter.next();
      // Only roles with maximum cardinality 1 are updated, each through one parameter per target
      // key attribute.
      if ("1".equals(ms.getRoleProperty(roleId, "maxCard"))) {
        VirtualProperty.RoleProperty roleProp = 
          VirtualProperty.createRoleProperty(roleId, this);
        
        for (Iterator targetIter = roleProp.getTargetKeyProperties().iterator();
             targetIter.hasNext();) {
          parameters.add(getId() + "." + roleProp.id + "." + 
                         ((VirtualProperty.AttributeProperty)targetIter.next()).id);
        }
        temp.add(roleProp);
      }
    }
    
    // The properties are ordered with attributes first, then roles.
    properties = (VirtualProperty[]) temp.toArray(new VirtualProperty[0]);
  }

  /**
   * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map, java.util.Map)
   */
  public Object execute(Map operationContext, Map sessionContext) throws RTXException {
    try {
      Map outputMap = new HashMap();
      List modifiedObjects = new ArrayList();

      if (bulk) {
        modifiedObjects.addAll(executeBulkModify(operationContext, sessionContext,
            outputMap));
      } else {
        modifiedObjects.addAll(executeModify(operationContext, sessionContext, 
            outputMap));
      }
      
      logOIDs("", modifiedObjects, entityId, operationContext, this);

      ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
      for (Iterator iter = outputMap.keySet().iterator();iter.hasNext();) {
        String attrId = (String) iter.next();
        // Each output holds one key string per modified bean across all iterations. A bean
        // selected in two iterations appears twice.
        Object[] values = ((List) outputMap.get(attrId)).toArray();
        BeanHelper.setBeanProperty(bean, attrId + "Array", values, this);
      }

      return bean;
    } catch (Throwable e) {
      // Any failure yields a failed result bean instead of propagating.
      logError("Could not execute service", e);
      return new ExtendedOperationUnitBean(false);
    }
  }
  
  
  /**
   * Executes bulk update.
   * 
   * @param operationContext
   * @param sessionContext
   * @param outputMap
   * @return the list of modified objects
   * @throws RTXException
   */
  protected List executeBulkModify(Map operationContext,
      Map sessionContext, Map outputMap) throws RTXException {
    
    // Same counting rules as bulk creation. For example, {sel:[1,2], name:"n"} runs the update
    // twice, with "n" used both times. Arrays longer than 1 must share one length.
    int objectCount = 0;

    for (Iterator paramIter = parameters.iterator(); paramIter.hasNext();) {
      String parameter = (String) paramIter.next();
      Object value = operationContext.get(parameter);
      if (value == null || !value.getClass().isArray()) {
        if (objectCount == 0) {
          objectCount = 1;
        }
        continue;
      }

      int length = Array.getLength(value);

      if (length == 1) {
        objectCount = Math.max(objectCount, 1);
      } else if (length != 0 && objectCount <= 1) {
        objectCount = length;
      } else if (length != 0 && length != objectCount) {
        throw new RTXException("Lengths of input arrays differ");
      }
    }

    List modifiedObjects = new ArrayList();
    for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
      Map oContext = new HashMap();
      for (Iterator objectParamIter = parameters.iterator(); objectParamIter
          .hasNext();) {
        String parameter = (String) objectParamIter.next();
        Object value = operationContext.get(parameter);
        if (value != null && value.getClass().isArray()) {
          int length = Array.getLength(value);
          if (length > 1) {
            oContext.put(parameter, Array.get(value, objectIndex));
          } else if (length == 1) {
            oContext.put(parameter, Array.get(value, 0));
          }
        } else {
          oContext.put(parameter, value);
        }
      }
      modifiedObjects.addAll(executeModify(oContext, sessionContext, 
          outputMap));
    }
    return modifiedObjects;
  }

  /**
   * Executes update.
   * 
   * @param operationContext
   * @param sessionContext
   * @param outputMap
   * @return the list of modified objects
   * @throws RTXException
   */
  protected List executeModify(Map operationContext, Map sessionContext,
                             Map outputMap) throws RTXException {
    // The selector runs against the per-object context. No match means no change, no output and no
    // error.
    List result = selector.evaluate(operationContext, sessionContext, -1, this);
    if (result.isEmpty())
      return ListUtils.EMPTY_LIST;
    
    VirtualEntityHelper entityHelper = new VirtualEntityHelper(this);
    
    List modifiedObjects = new ArrayList();
    
    ModelService ms = getManager().getModelService();
    for (Iterator resultIter = result.iterator(); resultIter.hasNext();) {
      Object obj = resultIter.next();
      entityHelper.modify(entityId, obj, properties, operationContext, 
          sessionContext);
      for (int index = 0; index < keyAttributeIds.size(); index++) {
        String attrId = (String) keyAttributeIds.get(index);
        // Lists grow across calls for every iteration; execute depends on these values being
        // Lists.
        List values = outputMap.containsKey(attrId) ? (List) outputMap.get(attrId) : new ArrayList();
        values.add(BeanHelper.asString(BeanHelper.getBeanProperty(obj, ms
            .getAttributeFieldName(attrId), this)));
        outputMap.put(attrId, values);
      }
      modifiedObjects.add(obj);      
    }    
    
    return modifiedObjects;
  }

  
  /**
   * Not used
   * @see com.cyderex.rtx.RTXOperationUnitService#dispose()
   */
  public void dispose() {
  }

}
