package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.units.operation.rtx.beans.DescriptorBeans.AttributeDescr;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The creation service is responsible for inserting a new entity bean into the
 * virtual entity table of the configured entity. It therefore takes the input
 * parameters of the operation and sets them into the bean of the configured
 * entity type. Furthermore it sets the input parameters as output parameters.
 * For each outgoing role with maximum cardinality 1, it looks up the target
 * bean by its key attributes and connects it to the new bean.
 * <p>
 * It can operate in both single or bulk mode. In single mode, it creates a
 * single entity bean out of input parameters. In bulk mode, it generates
 * multiple entity beans out of the input arrays.
 */
public class CreateUnitService extends AbstractVDBService implements
    RTXOperationUnitService {

  /**
   * The entity bean class.
   */
  private Class entityClass;

  /**
   * The input parameters
   */
  protected Set parameters;

  /**
   * The list of field descriptions.
   */
  private List fields;

  /**
   * True if bulk insert is enabled.
   */
  private boolean bulk;

  /**
   * The entity id to use for creating the bean.
   */
  private String entityId;

  /**
   * Contains the Key Attribute Ids of the used Entity.
   */
  private List keyAttributeIds;

  /**
   * If true, then creation of records with only blank values is skipped.
   */
  private boolean skipBlankRecords;

  /**
   * If true, then before starting the creation all the entities are deleted.
   */
  private boolean deleteAllBefore;

  /**
   * @param id the unit id.
   * @param mgr the RTXManager.
   * @param descr the descriptor element.
   * @throws RTXException
   */
  public CreateUnitService(String id, RTXManager mgr, Element descr)
      throws RTXException {
    super(id, mgr, descr);

    ModelService ms = mgr.getModelService();

    // Each flag is on only when its descriptor text is exactly "true"; a missing element or any
    // other text leaves it off.
    bulk = "true".equals(descr.valueOf("BulkInsert"));
    skipBlankRecords = "true".equals(descr.valueOf("SkipBlankRecords"));
    deleteAllBefore = "true".equals(descr.valueOf("DeleteAllBefore"));

    entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
    entityClass = ms.getEntityClass(entityId);

    keyAttributeIds = ms.getKeyAttributeIds(entityId);

    parameters = new HashSet();
    fields = new ArrayList();

    Iterator iter = descr.selectNodes("Field").iterator();
    while (iter.hasNext()) {
      AttributeDescr field = new AttributeDescr((Element) iter.next(), ms);
      fields.add(field);
      parameters.add(field.parameter);
      // A BLOB field also accepts a companion "_name" parameter, which createObject uses to name
      // the stored file.
      if (field.blob)
        parameters.add(field.parameter + "_name");
      
    }

    Iterator roleIter = ms.getOutgoingRoleIds(entityId).iterator();
    while (roleIter.hasNext()) {
      String roleId = (String) roleIter.next();
      if ("1".equals(ms.getRoleProperty(roleId, "maxCard"))) {
        String targetEntityId = ms.getRoleProperty(roleId, "target");
        Iterator keyIter = ms.getKeyAttributeIds(targetEntityId).iterator();
        while (keyIter.hasNext()) {
          String attrId = (String) keyIter.next();
          // Role key parameters are named unitId.roleId.keyAttrId, the same names createObject
          // reads. Listing them here lets bulk mode split them per object too.
          parameters.add(getId() + '.' + roleId + '.' + attrId);
        }
      }
    }
  }

  /**
   * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map,
   * java.util.Map)
   */
  public Object execute(Map operationContext, Map sessionContext)
      throws RTXException {
    try {
      Map outputMap = new MultiValueMap();
      List createdObjects = new ArrayList();

      // Every existing instance of the entity is removed before anything is created, in both
      // single and bulk mode.
      if (deleteAllBefore) {
        VirtualEntityHelper virtualEntityHelper = new VirtualEntityHelper(this);
        virtualEntityHelper.deleteAll(entityId, sessionContext);
      }

      if (bulk) {
        createdObjects.addAll(bulkCreateObjects(operationContext,
            sessionContext, outputMap));
      } else {
        Object object = createObject(operationContext, sessionContext,
            outputMap);
        if (object != null) {
          createdObjects.add(object);
        }
      }

      logOIDs("", createdObjects, entityId, operationContext, this);

      ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
      for (Iterator fieldIter = fields.iterator(); fieldIter.hasNext();) {
        AttributeDescr field = (AttributeDescr) fieldIter.next();
        // Field outputs repeat the input once per created bean. For example, input "x" with 3
        // beans created gives ["x","x","x"].
        bean.put(field.attrId + "Array", computeOutputValue(operationContext
            .get(field.parameter), createdObjects.size()));
      }
      // Collects BLOB and key values. The MultiValueMap appends on each put, so each key holds one
      // value per created bean, in creation order.
      for (Iterator outputIter = outputMap.keySet().iterator(); outputIter
          .hasNext();) {
        String attrId = (String) outputIter.next();
        bean.put(attrId + "Array", ((Collection) outputMap.get(attrId))
            .toArray());
      }

      return bean;
    } catch (Throwable e) {
      logError("Could not execute service", e);
      return new ExtendedOperationUnitBean(false);
    }
  }

  /**
   * Computes the value of an output. 
   *
   * @param value
   * @param size the expected size
   * @return the output value
   */
  private static Object computeOutputValue(Object value, int size) {
    // Worked cases for size 3. "a" gives [a,a,a], and [a] also gives [a,a,a]. [a,b] is returned as
    // is, and [] gives null. For size 0 or 1, or a null value, the value is returned unchanged.
    if (value != null && size > 1) {
      if (value.getClass().isArray()) {
        if (((Object[])value).length == 0) {
          return null;
        } else if (((Object[])value).length > 1) {
          return value;
        } else {
          value = ((Object[])value)[0];
        }
      }
      Object[] values = new Object[size];
      for (int i = 0; i < values.length; i++) {
        values[i] = value;
      }
      return values;
    }
    return value;
  }

  /**
   * Creates multiple objects.
   * Returns a list of created objects.
   * 
   * @param operationContext
   * @param sessionContext
   * @param outputMap
   * @return a list of objects
   * @throws RTXException
   */
  protected List bulkCreateObjects(Map operationContext, Map sessionContext,
      Map outputMap) throws RTXException {
    // Counting rules. A null or non-array parameter counts as 1. A one-element array is repeated
    // for every object, and an empty array is ignored. Longer arrays set the count and must all
    // share one length. For example, {a:[x,y,z], b:"k", c:[q]} gives 3 objects. If every parameter
    // is an empty array, nothing is created.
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

    List createdObjects = new ArrayList();
    for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
      Map oContext = new HashMap();
      for (Iterator objectParamIter = parameters.iterator(); objectParamIter
          .hasNext();) {
        String parameter = (String) objectParamIter.next();
        Object value = operationContext.get(parameter);
        // An empty array puts nothing into the per-object context, so the matching field reads
        // null and is skipped.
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
      Object object = createObject(oContext, sessionContext, outputMap);
      if (object != null) {
        createdObjects.add(object);
      }
    }

    return createdObjects;
  }


  /**
   * Creates a single object.
   * @param operationContext
   * @param sessionContext
   * @param outputMap
   * @return the new object
   * @throws RTXException
   */
  protected Object createObject(Map operationContext, Map sessionContext,
                              Map outputMap) throws RTXException {
    ModelService ms = getManager().getModelService();
    RTXBLOBService blobService = getManager().getBLOBService();
    
    // BLOB files are registered at application scope only when the entity's duration is
    // "volatileApplication".
    boolean applicationScope = "volatileApplication".equals(
        ms.getEntityProperty(entityId, "duration"));
    
    Object newObject = BeanHelper.newInstance(entityClass, this);
    // This description of the fresh bean is used only to test which property names exist.
    Map descrBean = BeanHelper.describeBean(newObject, this);

    boolean allFieldsBlanks = true;

    for (Iterator fieldIter = fields.iterator(); fieldIter.hasNext();) {
      AttributeDescr field = (AttributeDescr) fieldIter.next();

      boolean notBlank = field.notBlank;

      String fieldName = field.name;
      Object value = BeanHelper.asObject(operationContext.get(field.parameter));

      // Absent parameters leave the property at its default and don't count as non-blank.
      if (value == null)
        continue;
      if (field.blob) {
        RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(value, getManager());
        if (BLOBHelper.isEmpty(blobData))
          continue;

        blobData.setTransaction(operationContext);

        // The "_name" parameter names the stored file when it is non-empty; otherwise the uploaded
        // BLOB's own name is used.
        String blobName = StringUtils.defaultIfEmpty(BLOBHelper.getBLOBName(
            operationContext.get(field.parameter + "_name")),
            blobData.getName());
        File targetFile = blobService.getNewFile(blobName, field.attrId);

        blobService.writeBLOB(blobData, targetFile);
        BLOBHelper.registerVirtualFile(operationContext, targetFile,
            applicationScope);
        String path = blobService.getRelativePath(targetFile);
        // The BLOB data is rebuilt from the stored relative path, so the bean refers to the
        // written file rather than the upload.
        blobData = BLOBHelper.getRTXBLOBData(path, getManager());

        if (BeanHelper.describeBean(newObject, this).containsKey(fieldName)) {
          BeanHelper.setBeanProperty(newObject, ms.getBLOBRefFieldName(field.attrId),
              path, this);
          BeanHelper.setBeanProperty(newObject, fieldName, blobData, this);
          // A non-empty BLOB counts as non-blank without any check of its content.
          if (notBlank)
            allFieldsBlanks = false;          
        }
        continue;
      } 
      
      String stringValue = BeanHelper.asString(value);
      Object typedValue = ConvertUtils.convert(stringValue, field.javaClass);
      // A key attribute whose non-blank text converts to null is rejected. Other fields take
      // whatever the conversion yields.
      if (field.key && typedValue == null && !StringUtils.isBlank(stringValue))
        throw new RTXException("The provided key attribute value '"
            + stringValue + "' is not of type " + field.javaClass.getName());

      if (descrBean.containsKey(fieldName)) {
        BeanHelper.setBeanProperty(newObject, fieldName, typedValue, this);
        if (notBlank) {
          if (!BeanHelper.isNullOrEmptyString(typedValue))
            allFieldsBlanks = false;
        }
      }
    }

    // Only fields flagged notBlank can clear allFieldsBlanks. If no field is flagged, every record
    // is skipped when skipBlankRecords is set. A skipped record is not saved and produces no
    // outputs.
    if (allFieldsBlanks && skipBlankRecords) {
      return null;
    }

    // The bean is saved before roles are connected, so connect works on a stored bean.
    VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, this);
    // Save bean in the virtual entity table.
    table.save(newObject);

    // Handle one-to-one.

    for (Iterator roleIter = ms.getOutgoingRoleIds(entityId).iterator(); 
        roleIter.hasNext();) {
      String roleId = (String) roleIter.next();
      if ("1".equals(ms.getRoleProperty(roleId, "maxCard"))) {
        String targetEntityId = ms.getRoleProperty(roleId, "target");
        Map key = new HashMap();
        for (Iterator keyIter = ms.getKeyAttributeIds(targetEntityId).iterator(); keyIter
            .hasNext();) {
          String attrId = (String) keyIter.next();
          String fieldName = ms.getAttributeFieldName(attrId);
          String paramValue = BeanHelper.asString(operationContext
              .get(getId() + '.' + roleId + '.' + attrId));
          // Missing key parameters are left out of the lookup key.
          if (paramValue == null)
            continue;
          Object typedValue = ConvertUtils.convert(paramValue, ms
              .getAttributeJavaType(attrId));
          key.put(fieldName, typedValue);
        }
        VirtualEntityTable targetTable = new VirtualEntityTable(targetEntityId, sessionContext, this);
        Object targetObject = targetTable.findByKey(key);
        // If no target matches, the role stays unset without any error.
        if (targetObject != null) {
          table.connect(newObject, targetObject, roleId);
        }
      }
    }

    BeanHelper.updateBLOBData(entityId, newObject, this);
    
    for (Iterator fieldIter = fields.iterator(); fieldIter.hasNext();) {
      AttributeDescr field = (AttributeDescr) fieldIter.next();
      if (field.blob) {
        outputMap.put(field.attrId, BeanHelper.getBeanProperty(newObject, field.name, this));
      }
    }
    // Key values are read from the bean after saving and connecting.
    for (int index = 0; index < keyAttributeIds.size(); index++) {
      String attrId = (String) keyAttributeIds.get(index);
      String fieldName = ms.getAttributeFieldName(attrId);
      outputMap.put(attrId, BeanHelper.getBeanProperty(newObject, fieldName, this));
    }
    
    return newObject;
  }

  /**
   * Not used.
   *
   * @see com.cyderex.rtx.RTXOperationUnitService#dispose()
   */
  public void dispose() {
  }
}
