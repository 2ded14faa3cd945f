package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The deletion service is responsible for deleting the beans that
 * are selected by the configured selector.
 */
public class DeleteUnitService extends AbstractVDBService 
    implements RTXOperationUnitService {
  
  /**
   * The root entity id used by the service.
   */
  protected String rootEntityId;
  
  /**
   * Selector for the beans to be deleted.
   */
  protected Selector selector;
  
  /**
   * If necessary, this set will contain all the role ids for which the
   * cascading deletion is enforced.
   */
  protected Set cascadeDeleteRoles;
  
  /**
   * @param id
   * @param mgr
   * @param descr
   * @throws RTXException
   */
  public DeleteUnitService(String id, RTXManager mgr, Element descr)
  throws RTXException {
    super(id, mgr, descr);    
    
    rootEntityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
    selector = new Selector(descr.element("Selector"), rootEntityId, this);
    
    // Role ids are separated by "|". A missing or empty element gives the empty set.
    String[] cdRoles = StringUtils.split(DescriptorHelper.getChildValue(descr,
        "CascadeDeleteRoles", false, this), "|");
    
    cascadeDeleteRoles = ArrayUtils.isEmpty(cdRoles) ? SetUtils.EMPTY_SET : 
      new HashSet(Arrays.asList(cdRoles));
  }
  
  /**
   * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map, java.util.Map)
   */
  public Object execute(Map operationContext, Map sessionContext)
      throws RTXException {
    ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
    // When the selector's empty policy applies, nothing is evaluated or deleted, and a successful
    // bean is returned.
    if (selector.isEmptyPolicyApplicable(operationContext, sessionContext))
      return bean;
    try {
      List objects = selector.evaluate(operationContext, sessionContext, -1,
          this);
      if (!objects.isEmpty()) { 
        logOIDs("", objects, rootEntityId, operationContext, this);
        // Cascading applies to the configured roles as well as any role the helper already treats
        // as cascading.
        VirtualEntityHelper virtualEntityHelper = new VirtualEntityHelper(this) {
          public boolean isCascadeDeleteRole(String roleId) {
            if (cascadeDeleteRoles.contains(roleId) ||
                super.isCascadeDeleteRole(roleId))
              return true;
            else
              return false;
          }
        };
        virtualEntityHelper.deleteObjects(rootEntityId, objects, sessionContext);
      }
      return bean;
    } catch (Throwable e) {
      logError("Unable to execute the delete unit service", e);
      // Failures are reported through the "error" result code instead of being thrown.
      bean.setResultCode("error");
      return bean;
    }
  }
  
  /**
   * Not used
   * @see com.cyderex.rtx.RTXOperationUnitService#dispose()
   */
  public void dispose() {
  }
}
