package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Shows at most the first instance chosen by the selector. The bean is cached in the page context
 * under "_" + id.
 */
public class DataUnitService extends AbstractVDBService
  implements RTXCachedContentUnitService {

  /**
   * Entity id.
   */
  protected String entityId;

  /**
   * Selector helper.
   */
  protected Selector selector;

  /**
   * Reads the entity and the selector from the descriptor.
   * 
   * @param id
   * @param mgr
   * @param descr
   * @throws RTXException
   */
  public DataUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
    entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
    selector = new Selector(descr.element("Selector"), entityId, this);
  }

  /**
   * Returns the parameter value given a model attribute field path and the
   * appropriate sequence of field names.
   * 
   * @param outputParamName
   * @param pageContext
   * @param sessionContext
   * @return The parameter value.
   * @throws RTXException
   *           Thrown if some error occurs during the parameter calculation.
   */
  public Object computeParameterValue(String outputParamName, Map pageContext,
      Map sessionContext) throws RTXException {
    Object unitBean = getUnitBean(pageContext, sessionContext);
    if (unitBean == null)
      return null;
    int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
    // Underscores become dots before the model maps the name. For example, "a_b_c" becomes
    // "a.b.c".
    if(outputParamName.indexOf("_") != -1){
      outputParamName = StringUtils.replace(outputParamName, "_", ".");
    }
    outputParamName = getManager().getModelService().
    getTransformedParameterName(outputParamName);
    if (dataSize > 0) {
      return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
    }
    return null;
  }

  /**
   * Returns data entity bean.
   * 
   * @param pageContext
   * @param sessionContext
   * @return Content unit bean.
   * @throws RTXException
   *           Thrown if some error occurs during the execution of the unit
   */
  public Object execute(Map pageContext, Map sessionContext)
      throws RTXException {
    return getUnitBean(pageContext, sessionContext);
  }

  /**
   * Returns data entity bean.
   * 
   * @param pageContext
   * @param sessionContext
   * @return Content unit bean.
   * @throws RTXException
   *           Thrown if some error occurs during the instantiation of the
   *           unit bean.
   */
  protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    Object unitBean = pageContext.get('_' + getId());
    if (unitBean == null) {
      unitBean = createUnitBean(pageContext, sessionContext);
    } else { // recompute a cached bean that holds no data
      int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
      if (dataSize == 0) {
        unitBean = createUnitBean(pageContext, sessionContext);
      }
    }
    pageContext.put('_' + getId(), unitBean);
    return unitBean;
  }

  public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    // With the empty policy, the bean holds size 0 and null data, and the selector is not
    // evaluated.
    if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
      // leave the unit behave as a blank page whenever the selector is empty
      BasicContentUnitBean bean = new BasicContentUnitBean();
      bean.setDataSize(0);
      bean.setData(null);
      return bean; 
    }
    try {
      // Asks the selector for one row only.
      List result = selector.evaluate(pageContext, sessionContext, 1, this);
      // Set unit bean attributes according to the query result
      // Attributes are: data and dataSize
      BasicContentUnitBean bean = new BasicContentUnitBean();
      if (result.size() > 0) {
    	Object data = result.get(0);
        bean.setData(data);
        // Log data oids.
        logOIDs("", data, entityId, pageContext, this);
      }
      // dataSize is the size of the selector result. It is 0 when nothing matched, and in that
      // case data stays unset.
      bean.setDataSize(result.size());
      return bean;
    } catch (Throwable e) {
      logError("Could not execute service", e);
      throw new RTXException(e);
    }
  }

  /**
   * Empty
   */
  public void dispose() {
  }

}
