/*
 * Loads the activity instance named by the task oid in the local context and builds an
 * ExtendedOperationUnitBean around it. It uses the caller's Hibernate transaction session when
 * there is one, and otherwise opens its own. The constructor parses the descriptor's Input, Output
 * and CaseValues children into ParameterDescr lists. createUnitBean uses those lists in a fixed
 * order: it writes input values into process parameters and business-object properties, applies
 * renames and a next-activity note, and marks the activity worked. It then reads output values and
 * case value lists back into the bean. On failure it rolls back, and inside an operation it
 * returns the error in the bean instead of throwing.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.ParametersHandler;
import com.cyderex.units.bpm.core.handlers.StatusHandler;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;

import java.io.Serializable;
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
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class ActivityParametersUnitService extends AbstractBPUnitService {

  /**
   * Read from the OnFailRemoveTaskOid descriptor child and set only when that value is exactly
   * "true". When set, an error handled inside an operation also clears the task oid from the local
   * context.
   */
  private final boolean onFailRemoveTaskOid;

  /**
   * Each entry's id is the local-context key whose value is written into the process parameter
   * matched by uuid, or by name if the uuid does not resolve.
   */
  private List inputs;

  /**
   * Each entry's id is the bean key that receives the current value of the matched parameter or
   * business-object property.
   */
  private List outputs;

  /**
   * Each entry yields a bean key made of its id plus "_values", holding that parameter's allowed
   * case values.
   */
  private List caseValues;

  /**
   * Passed to getTaskOid so the task oid is looked up in the way that suits an activity module.
   */
  private boolean inActivityModule;

  /**
   * When "true", the bean also gets previousTaskOids, the oids of predecessor activity instances
   * in the same process instance.
   */
  private boolean retrievePreviousInstances;
  
  /**
   * When "true", the bean also gets nextActivityTypeOids for the activity types that follow the
   * current one.
   */
  private boolean retrieveNextTypes;
  
  /**
   * Splits an element's uuid attribute at its last slash. For example, "P1/X9" gives uuid "P1",
   * boPropertyUUID "X9" and boProperty true. A plain "P1" gives uuid "P1", boPropertyUUID "" and
   * boProperty false, because substringAfterLast returns "" when no slash is present.
   */
  private static class ParameterDescr {
    public final String name;

    public final String id;

    public final String uuid;

    public final boolean boProperty;

    public final String boPropertyUUID;

    public ParameterDescr(Element element) {
      name = element.getText();
      id = element.valueOf("@id");
      final String _uuid = element.valueOf("@uuid");
      boPropertyUUID = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(
          _uuid, "/"), "");
      uuid = StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(_uuid,
          "/"), "");
      boProperty = !StringUtils.isBlank(boPropertyUUID);
    }

    /**
     * Used in error messages. For example, a BO property named amount prints as
     * "amount[uuid:P1][boUUID:X9]", and a plain parameter drops the boUUID part.
     */
    public String toString() {
      return new StringBuffer(String.valueOf(name)).append("[uuid:").append(
          uuid).append("]").append(
          boProperty ? new StringBuffer("[boUUID:").append(boPropertyUUID).append("]").toString() : "").toString();
    }
  }

  /**
   * Parses the descriptor once. Flags count as on only when their value is exactly "true", and the
   * three parameter lists keep the order of their elements in the descriptor.
   */
  public ActivityParametersUnitService(final String id,
      final RTXManager rtx, final Element descr) throws RTXException {
    super(id, rtx, descr);
    onFailRemoveTaskOid = "true".equals(DescriptorHelper.getChildValue(descr,
        "OnFailRemoveTaskOid", true, this));
    inActivityModule = "true".equals(DescriptorHelper.getChildValue(descr,
        "InActivityModule", false, this));
    retrievePreviousInstances = "true".equals(DescriptorHelper.getChildValue(
        descr, "RetrievePreviousInstances", false, this));
    retrieveNextTypes = "true".equals(DescriptorHelper.getChildValue(
        descr, "RetrieveNextTypes", false, this));
    inputs = new ArrayList();
    for (final Iterator i = DescriptorHelper.getChildren(descr, "Input", false,
        this).iterator(); i.hasNext();) {
      inputs.add(new ParameterDescr((Element) i.next()));
    }
    outputs = new ArrayList();
    for (final Iterator i = DescriptorHelper.getChildren(descr, "Output", false,
        this).iterator(); i.hasNext();) {
      outputs.add(new ParameterDescr((Element) i.next()));
    }
    caseValues = new ArrayList();
    for (final Iterator i = DescriptorHelper.getChildren(descr, "CaseValues", false,
    		this).iterator(); i.hasNext();) {
    	caseValues.add(new ParameterDescr((Element) i.next()));
    }
  }

  public Object createUnitBean(final Map localContext,
      final Map sessionContext) throws RTXException {
    final ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
    Session session = null;
    // Read before any session work, so the blank check further down can return early without
    // touching the activity.
    final String activityInstanceOid = getTaskOid(localContext,
    		inActivityModule);
    boolean inTransaction = false;
    try {
      // inTransaction records whether the session belongs to the caller. Its negation is passed to
      // commit, rollback and close so they can treat a caller's session differently from one
      // opened here.
      session = locateTransactionSession(hbService, localContext);
      if (session != null) {
        inTransaction = true;
      } else {
        session = openSession(hbService, localContext, sessionContext);
      }
      // Filled before the task oid is checked, so even a bean returned for a blank oid carries the
      // managed process lists.
      bean.put("managedProcessOids", getManagedProcessOIDs(session, localContext, sessionContext));
      bean.put("managedProcessUUIDs", getManagedProcessUUIDs());
      // A blank oid is not an error: the stored oid is cleared and the bean is returned without
      // reaching the commit below. The finally block still closes the session.
      if (StringUtils.isBlank(activityInstanceOid)) {
    	  setTaskOid(null, localContext);
    	  return bean;
      }
      Object activityInstance = getCurrentActivityInstance(session, localContext);
      // This exception is caught below, so inside an operation it is reported through errorInfo
      // rather than thrown.
      if (activityInstance == null) {
    	  setTaskOid(null, localContext);
    	  throw new RTXException(new StringBuffer(
              "Unable to locate the activity instace having oid '").append(
              activityInstanceOid).append("'").toString());
      }
      ExecutionContext executionCtx = new ExecutionContext(localContext,
          sessionContext, session, this);
      StatusHandler statusHandler = executionCtx.getStatusHandler();
      // A finished activity is rejected, and the message reports its current status, such as
      // completion or cancellation.
      if (!statusHandler.isActivityInstanceAlive(activityInstance)) {
    	  setTaskOid(null, localContext);
        Activity activityModel = bpManager.getActivityTypeModel(bpHelper
            .getActivityType(activityInstance));
        String status = statusHandler.getActivityInstanceStatus(activityInstance);
        throw new RTXException(new StringBuffer(
            "The activity instance '").append(activityModel).append(
            "[OID:").append(activityInstanceOid).append(
            "]' is no longer available, it has been ").append(status).toString());
      }
      Object activityType = bpHelper.getActivityType(activityInstance);
      logDebug(new StringBuffer("Current task oid: ").append(activityInstanceOid).toString());
      bean.put("taskOid", activityInstanceOid);
      bean.put("processInstanceOid", getProcessInstanceOid(activityInstance));
      bean.put("activityTypeOid", bpHelper.getActivityTypeOid(activityType));
      Object processInstance = bpHelper.getProcessInstance(activityInstance);
      String fieldName = bpHelper
          .getRoleFieldName("activityInstance2ProcessInstance");
      fieldName = bpHelper.getRoleFieldName("processInstance2Process");
      // The process is reached through the processInstance2Process role field of the process
      // instance; its model resolves every parameter below.
      Object process = BeanHelper.getBeanProperty(processInstance, fieldName,
          this);
      com.cyderex.units.bpm.model.Process processModel = bpManager
          .getProcessModel(process);
      if (retrievePreviousInstances) {
        Collection previousInstances = bpHelper.getConnectedObjects(
        		activityInstance, "nextActivityInstance2PreviousActivityInstances");
        List oids = new ArrayList();
        for (final Iterator iter = previousInstances.iterator(); iter.hasNext();) {
          Object prevInstance = iter.next();
          // Predecessor links can cross process instances, so only predecessors in the same
          // process instance are kept.
          if (processInstance.equals(bpHelper.getProcessInstance(prevInstance))) {
            oids.add(bpHelper.getAttributeValue(prevInstance,
                "activityInstanceOid"));
          }
        }
        bean.put("previousTaskOids", oids.toArray());
      }
      // Declaring any input is enough to count as work, even when every input value turns out to
      // be null.
      boolean worked = !inputs.isEmpty();
      if (retrieveNextTypes) {
          List nextTypes = bpHelper
              .getNextActivityTypes(activityType, false);
          List oids = new ArrayList();
          for (final Iterator iter = nextTypes.iterator(); iter.hasNext();) {
            oids.add(bpHelper.getActivityTypeOid(iter.next()));
          }
          bean.put("nextActivityTypeOids", oids.toArray());
        }

      // The non-short-circuit |= guarantees both updateNames and createNextActivityNote always
      // run, whatever worked already holds.
      worked |= updateNames(session, activityInstance, localContext, sessionContext);
      worked |= createNextActivityNote(session, activityInstance, localContext,
          sessionContext);
      final ParametersHandler parametersHandler = executionCtx
          .getParametersHandler();
      // boPropMap groups (property uuid, value) pairs by parameter uuid, and null values are kept.
      // boOids holds the BO oids chosen for BO-typed parameters.
      MultiValueMap boPropMap = new MultiValueMap();
      Map boOids = new HashMap();
      for (final Iterator i = inputs.iterator(); i.hasNext();) {
        final ParameterDescr param = (ParameterDescr) i.next();
        Object value = localContext.get(param.id);
        if (param.boProperty) {
          boPropMap.put(param.uuid, new Pair(param.boPropertyUUID, value));
        } else {
          if (value != null) {
            // Lookup by uuid comes first and by element text second, so a parameter can be matched
            // by either one.
            Parameter parameterModel = processModel.getParameterModel(param.uuid);
            if (parameterModel == null) {
              parameterModel = processModel.getParameterModel(param.name);
            }
            if (parameterModel == null) {
              throw new RTXException(new StringBuffer(
                  "Unable to retrieve parameter '").append(param).append("'").toString());
            }
            if (parameterModel.isBO()) {
              // Empty strings and empty arrays are skipped, so submitting nothing leaves the
              // current business object in place.
              if (!BeanHelper.isNullOrEmptyString(value) && !BeanHelper.isNullOrEmptyArray(value)) {
                // The key is whichever identifier resolved: the uuid if the model knows it,
                // otherwise the name.
                boOids.put(processModel.getParameterModel(param.uuid) != null
                    ? param.uuid : param.name, value);
              }
            } else {
              // "$$NULL$$" marks a value that must be cleared
              if (value.equals("$$NULL$$")) {
                value = null;
              }
              parametersHandler.setParameterValue(processInstance,
                  parameterModel, value, activityInstance);
            }
          }
        }
      }
      // Runs only after the loop, because it needs every property pair and every oid gathered
      // first.
      saveBusinessObjects(processInstance, processModel, boOids,
          boPropMap, parametersHandler, activityInstance);
      if (worked)
        statusHandler.worked(activityInstance);
      // A fresh map is used for outputs; here the values are the ParameterDescr objects
      // themselves, which fillBOParameters expects.
      boPropMap = new MultiValueMap();
      for (final Iterator iter = outputs.iterator(); iter.hasNext();) {
        final ParameterDescr param = (ParameterDescr) iter.next();
        if (param.boProperty) {
          boPropMap.put(param.uuid, param);
        } else {
          Parameter parameterModel = processModel.getParameterModel(param.uuid);
          if (parameterModel == null) {
            parameterModel = processModel.getParameterModel(param.name);
          }
          if (parameterModel == null) {
            throw new RTXException(new StringBuffer(
                "Unable to retrieve parameter '").append(param).append("'").toString());
          }
          // Values are read after the inputs have been saved, so outputs show what was just
          // written.
          bean.put(param.id, parametersHandler.getParameterValue(
              processInstance, parameterModel));
        }
      }
      fillBOParameters(bean, processModel, processInstance, boPropMap,
          parametersHandler);
      // A parameter that does not resolve produces an empty array instead of an error. For
      // example, id "status" always gets a "status_values" entry.
      for (Iterator iter = caseValues.iterator(); iter.hasNext();) {
        final ParameterDescr param = (ParameterDescr) iter.next();
        Parameter parameterModel = processModel.getParameterModel(param.uuid);
        if (parameterModel == null) {
        	parameterModel = processModel.getParameterModel(param.name);
        }
        List values = null;
        if (parameterModel != null) {
        	values = param.boProperty ? parameterModel.getCaseValues(param.boPropertyUUID) : parameterModel.getCaseValues();
        }
        bean.put(new StringBuffer(
        	    String.valueOf(param.id)).append("_values").toString(), values != null ? values.toArray() : ArrayUtils.EMPTY_STRING_ARRAY);
      }
      // Committed before the result code is chosen, so a commit failure still goes to the error
      // path.
      super.commit(session, !inTransaction);
      if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
    	  // For example, link "next" gives "success.next". That code is set only when the
    	  // operation context defines a primary outgoing link for it; otherwise the default result
    	  // code stays.
    	  String code = new StringBuffer("success.").append(
    			  BeanHelper.asString(localContext.get("link"))).toString();
          RTXOperationContextService parameterService = this
              .getManager().getOperationContextService(getId());
          if (!StringUtils.isBlank(parameterService.getPrimaryOutgoingLink(code))) {
            bean.setResultCode(code);
          }
      }
    } catch (Throwable e) {
      // Throwable is caught, so errors as well as exceptions roll back the session and get logged.
      super.rollback(session, !inTransaction);
      logError("Unable to execute the activity parameter unit service", e);
      if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
        bean.setResultCode("error");
        // The hash code makes the session bean name differ between errors; page duration limits
        // how long it lives.
        final SessionBean error = new SessionBean(new StringBuffer("error").append(
            e.hashCode()).toString(), sessionContext);
        error.setPageDuration(true);
        error.put("errorMessage", e.getMessage());
        error.put("exception", e);
        if (e instanceof BPPermissionException)
          error.putAll(((BPPermissionException) e).getProperties());
        bean.put("errorInfo", error);
        if (onFailRemoveTaskOid) {
          setTaskOid(null, localContext);
        }
        return bean;
      }
      // Outside an operation the failure propagates, with non-RTX throwables wrapped in an
      // RTXException.
      if (e instanceof RTXException)
        throw (RTXException) e;
      throw new RTXException(e);
    } finally {
      // Runs on every path, including the early return for a blank oid and the error return.
      close(session, !inTransaction);
    }
    return bean;
  }

  /**
   * Reads all requested properties of one BO parameter in a single call. The k-th returned value
   * is matched to the k-th ParameterDescr, so the order of propertyUUIDs must follow boParameters.
   * A null or empty result leaves those bean keys unset.
   */
  private void fillBOParameters(final ExtendedOperationUnitBean bean,
      final com.cyderex.units.bpm.model.Process processModel, final Object processInstance,
      final MultiValueMap boParamsMap, final ParametersHandler parametersHelper)
      throws RTXException {
    for (final Iterator i = boParamsMap.keySet().iterator(); i.hasNext();) {
      final String paramUUID = (String) i.next();
      List boParameters = (List) boParamsMap.getCollection(paramUUID);
      Parameter param = processModel.getParameterModel(paramUUID);
      if (param == null) {
        throw new RTXException(new StringBuffer(
            "Unable to retrieve parameter model for '").append(paramUUID).append("'").toString());
      }
      List propertyUUIDs = new ArrayList();
      for (final Iterator j = boParameters.iterator(); j.hasNext();) {
        ParameterDescr parameterDescr = (ParameterDescr) j.next();
        propertyUUIDs.add(parameterDescr.boPropertyUUID);
      }
      List values = parametersHelper.getBOPropertiesValues(processInstance,
          param, propertyUUIDs);
      if (values != null && !values.isEmpty()) {
        for (int k = 0; k < boParameters.size(); k++) {
          ParameterDescr parameterDescr = (ParameterDescr) boParameters.get(k);
          bean.put(parameterDescr.id, values.get(k));
        }
      }
    }
  }

  /**
   * Handles the BO parameters that have property inputs first, passing their oids (null if none
   * were submitted) together with the property pairs. It then assigns the oid directly for each
   * remaining boOids key that had no property inputs.
   */
  private void saveBusinessObjects(final Object processInstance,
      final com.cyderex.units.bpm.model.Process processModel, final Map boOids,
      final MultiValueMap boParamsMap, final ParametersHandler parametersHelper,
      final Object activityInstance) throws RTXException {
    Set remainingKeys = new HashSet(boOids.keySet());
    for (final Iterator i = boParamsMap.keySet().iterator(); i.hasNext();) {
      final String paramUUID = (String) i.next();
      Parameter parameterModel = processModel.getParameterModel(paramUUID);
      if (parameterModel == null) {
        throw new RTXException(new StringBuffer(
            "Unable to retrieve parameter model for '").append(paramUUID).append("'").toString());
      }
      // boOids can hold a single value or an array, so it is converted to a String array before
      // use.
      final String[] oids = BeanHelper.asStringArray(boOids.get(paramUUID));
      List pairs = (List) boParamsMap.getCollection(paramUUID);
      List propertyUUIDs = new ArrayList();
      List propertyValues = new ArrayList();
      for (final Iterator iter = pairs.iterator(); iter.hasNext();) {
        final Pair pair = (Pair) iter.next();
        propertyUUIDs.add(pair.first);
        propertyValues.add(pair.second);
      }
      parametersHelper.setBOPropertiesValues(processInstance, parameterModel,
          oids, propertyUUIDs, propertyValues, activityInstance);
      // Removing the key keeps the second loop from also assigning this parameter's oid directly.
      remainingKeys.remove(paramUUID);
    }
    for (final Iterator i = remainingKeys.iterator(); i.hasNext();) {
    	final String paramUUID = (String) i.next();
    	Object value = boOids.get(paramUUID);
      if (value == null) {
    	  continue;
      }
      // "$$NULL$$" here clears a BO parameter, mirroring how non-BO parameters are cleared in
      // createUnitBean.
      if ("$$NULL$$".equals(value)) {
        value = null;
      }
      parametersHelper.setParameterValue(processInstance, processModel
          .getParameterModel(paramUUID), value, activityInstance);
    }
  }

  /**
   * Reads the names from local-context keys prefixed with this unit's id. For example, id "ap1"
   * uses "ap1.activityInstanceName" and "ap1.processInstanceName". Blank values are skipped, and
   * the method returns true when at least one name was applied.
   */
  private boolean updateNames(final Session session,
      final Object activityInstance, final Map localContext,
      final Map sessionContext) throws RTXException {
    final String processInstanceName = BeanHelper.asString(localContext
        .get(new StringBuffer(String.valueOf(getId())).append(".processInstanceName")
            .toString()));
    final String activityInstanceName = BeanHelper.asString(localContext
        .get(new StringBuffer(String.valueOf(getId()))
            .append(".activityInstanceName").toString()));
    if (!StringUtils.isBlank(activityInstanceName)) {
      String fieldName = bpHelper.getAttributeFieldName("activityInstanceName");
      BeanHelper.setBeanProperty(activityInstance, fieldName,
          activityInstanceName, this);
      // The changed entity is registered with the session so the rename is saved with the commit
      // in createUnitBean.
      session.update(activityInstance);
      logDebug(new StringBuffer("New activity instance name: ").append(activityInstanceName).toString());
    }
    if (!StringUtils.isBlank(processInstanceName)) {
      String fieldName = bpHelper
          .getRoleFieldName("activityInstance2ProcessInstance");
      Object processInstance = BeanHelper.getBeanProperty(activityInstance,
          fieldName, this);
      fieldName = bpHelper.getAttributeFieldName("processInstanceName");
      BeanHelper.setBeanProperty(processInstance, fieldName,
          processInstanceName, this);
      session.update(processInstance);
      logDebug(new StringBuffer("New process instance name: ").append(processInstanceName).toString());
    }
    return !StringUtils.isBlank(activityInstanceName)
        || !StringUtils.isBlank(processInstanceName);
  }

  /**
   * Uses the local-context key "<id>.nextActivityNote". A non-blank note is handed to the note
   * handler of a new ExecutionContext, and the method returns true, which createUnitBean counts as
   * work.
   */
  private boolean createNextActivityNote(final Session session,
      final Object activityInstance, final Map localContext,
      final Map sessionContext) throws RTXException {
    String nextActivityNote = BeanHelper.asString(localContext
            .get(new StringBuffer(String.valueOf(getId())).append(
            ".nextActivityNote").toString()));
    if (!StringUtils.isBlank(nextActivityNote)) {
      final ExecutionContext executionCtx = new ExecutionContext(localContext,
          sessionContext, session, this);
      executionCtx.getNoteHandler().createNextActivityNote(nextActivityNote,
          activityInstance);
      return true;
    }
    return false;
  }

  /**
   * The oid string is converted to the Java type mapped for the activityInstanceOid attribute
   * before loading, since the session needs an identifier of the entity's key type.
   */
  protected Object getCurrentActivityInstance(final Session session, final Map localContext) throws RTXException {
    String activityInstanceOid = getTaskOid(localContext, inActivityModule).toString();
    if (activityInstanceOid == null)
      return null;
    Class clazz = ms.getAttributeJavaType("activityInstanceOid");
    Object typedValue = ConvertUtils.convert(activityInstanceOid, clazz);
    clazz = ms.getEntityClass("ActivityInstance");
    return session.load(clazz, (Serializable) typedValue);
  }

}
