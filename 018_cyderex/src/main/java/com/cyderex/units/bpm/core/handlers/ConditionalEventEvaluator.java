/*
 * Decides whether a conditional start event or a conditional catch event may fire. The public
 * verify methods first filter on activity type and boundary-event state, then take a named lock
 * and hand off to _verifyCondition. That method either runs an operation module configured on the
 * activity or evaluates the activity's Groovy expression, with process parameters and context
 * objects bound into the script. Contexts, session, service and parameter handler all come from
 * the ExecutionContext given to the constructor, and the Groovy library provider is fetched once
 * per evaluator.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Parameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConditionalEventEvaluator extends BPHelper {

    private final ExecutionContext executionCtx;
    private IGroovyLibraryProvider  libraryProvider;

    /**
     * Holds the resolved ScriptHelperService class so that later constructions skip Class.forName
     * once it has been set.
     */
    static Class scriptHelperServiceClass;
    /**
     * Only reachable through ExecutionContext, which creates one evaluator per context; it looks
     * up the "_scriptHelper" service to take its library provider, so a failing lookup makes
     * construction throw.
     */
    protected ConditionalEventEvaluator(ExecutionContext executionCtx)
            throws RTXException {
        super(executionCtx.service);
        this.executionCtx = executionCtx;
        RTXManager rtx = this.rtx;
        Class<?> cls = scriptHelperServiceClass;
        if (cls == null) {
            try {
                cls = Class
                        .forName("com.cyderex.rtx.groovy.ScriptHelperService");
            } catch (ClassNotFoundException e) {
                // Turns the checked ClassNotFoundException into an Error, so callers see only
                // RTXException as a checked failure.
                throw new NoClassDefFoundError(e.getMessage());
            }
            scriptHelperServiceClass = cls;
        }
        ScriptHelperService scriptHelper = (ScriptHelperService) rtx
                .getService("_scriptHelper", cls);
        this.libraryProvider = scriptHelper.getLibraryProvider();
    }

    /**
     * Verifies whether the condition specified with a process are satisfied.
     * @param activityModel
     * @return true if the condition is satisfied or not present, false if
     *         present and not satisfied
     * @throws RTXException
     */
    public boolean verifyStartProcessCondition(Activity activityModel)
            throws RTXException {
        // The lock key is the model UUID, for example "VERIFY_CONDITION_" plus the activity's
        // UUID, so start-condition checks on the same activity model run one at a time.
        StringBuffer sb = new StringBuffer("VERIFY_CONDITION_");
        sb.append(activityModel.getUUID());
        String id = sb.toString();
        bpManager.getLockHandler().obtainLock(id, true);
        try {
            String activityType = activityModel.getType();
            // The lock is taken before this check, so non-conditional start activities still pass
            // through it; they count as satisfied with no evaluation.
            if (!"startconditional".equals(activityType)) {
                return true;
            }
            return _verifyCondition(activityModel, null);
        } finally {
            bpManager.getLockHandler().releaseLock(id);
        }
    }

    /**
     * Verifies whether the condition of an intermediate conditional event is
     * satisfied.
     * @param activityModel
     * @return true if the condition is satisfied or not present, false if
     *         present and not satisfied
     * @throws RTXException
     */
    public boolean verifyItermediateCondition(Activity activityModel,
            Object activityInstance) throws RTXException {
        // A boundary event with no outgoing flow connectors reports false before any type check,
        // so it never counts as triggered.
        if (activityModel instanceof BoundaryEvent
                && activityModel.getOutgoingFlowConnectors().isEmpty()) {
            return false;
        }
        String activityType = activityModel.getType();
        if (!"catchconditional".equals(activityType)) {
            return true;
        }
        // Unlike start conditions, intermediate conditions need an instance: its oid keys the lock
        // and it is exposed to the condition.
        if (activityInstance == null) {
            throw new RTXException(new StringBuffer(
                    "The activity instance is required to evaluate the conditional task '")
                            .append(activityModel).append("'").toString());
        }
        Object activityInstanceEventId = getAttributeValue(activityInstance,
                "activityInstanceEventId");
        // A boundary event whose instance already carries a non-blank activityInstanceEventId is
        // not evaluated again and reports false.
        if (activityModel instanceof BoundaryEvent
                && !StringUtils
                        .isBlank(BeanHelper.asString(activityInstanceEventId))) {
            return false;
        }
        // Here the lock is per activity instance oid rather than per model, so different instances
        // of the same event evaluate independently.
        StringBuffer sb = new StringBuffer("VERIFY_CONDITION_");
        Object activityInstanceOid = getActivityInstanceOid(activityInstance);
        sb.append(activityInstanceOid);
        String id = sb.toString();
        bpManager.getLockHandler().obtainLock(id, true);
        try {
            return _verifyCondition(activityModel, activityInstance);
        } finally {
            bpManager.getLockHandler().releaseLock(id);
        }
    }

    /**
     * A non-null conditional module id takes precedence; the expression is only read when no
     * module id is set, and an empty id still takes the module path.
     */
    private boolean _verifyCondition(Activity activityModel,
            Object activityInstance) throws RTXException {
        String conditionalModuleId = activityModel.getConditionalModuleId();
        if (conditionalModuleId != null) {
            return executeConditionalModule(conditionalModuleId,
                    activityInstance);
        }
        return verifyConditionExpression(activityModel, activityInstance);
    }

    private boolean verifyConditionExpression(Activity activityModel,
            Object activityInstance) throws RTXException {
        String expression = activityModel.getExpression();
        // A blank expression is an error rather than a satisfied condition.
        if (StringUtils.isBlank(activityModel.getExpression())) {
            throw new RTXException(
                    new StringBuffer(
                            "The condition expression is missing for conditional task '")
                                    .append(activityModel).append("'")
                                    .toString());
        }
        // For start conditions activityInstance is null, so the process object passed to the
        // parameter handler comes from a null instance.
        Object processObject = getProcessInstance(activityInstance);
        ParametersHandler ph = executionCtx.getParametersHandler();
        // Keyed by parameter name, so two parameters with the same name leave only the later
        // value.
        Map parameters = new HashMap();
        for (Iterator iter = activityModel.getProcess().getParameters()
                .iterator(); iter.hasNext();) {
            Parameter pmo = (Parameter) iter.next();
            Object value = ph.getParameterValue(processObject, pmo);
            parameters.put(pmo.getName(), value);
        }
        try {
            // The script is fetched from the shared registry by its expression text, using the
            // helper class loader and this evaluator's library provider; each evaluation gets a
            // fresh instance.
            GroovyScript script = GroovyHelper.REGISTRY.getGroovyScript(
                    expression, GroovyHelper.CLASS_LOADER, libraryProvider);
            GroovyScriptInstance scriptInstance = script.newInstance();
            scriptInstance.setProperty("localContext", executionCtx.localCtx);
            scriptInstance.setProperty("sessionContext",
                    executionCtx.sessionCtx);
            scriptInstance.setProperty("rtx", rtx);
            scriptInstance.setProperty("log", service.getLog());
            scriptInstance.setProperty("service", service);
            scriptInstance.setProperty("activityInstance", activityInstance);
            for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String parameterName = (String) entry.getKey();
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer("Setting parameter: ")
                            .append(parameterName).append("=")
                            .append(entry.getValue()).toString());
                }
                // Each parameter is bound twice, once with spaces turned into underscores (for
                // example "Order Total" becomes "Order_Total") and once under
                // ClassHelper.toValidFieldName; when both names match, the second call just sets
                // the same value again.
                scriptInstance.setProperty(
                        StringUtils.replace(parameterName, " ", "_"),
                        entry.getValue());
                scriptInstance.setProperty(
                        ClassHelper.toValidFieldName(parameterName),
                        entry.getValue());
            }
            // Wraps the script instance so database sessions it opens are committed after a
            // successful run and rolled back if the run throws.
            ScriptDBAccess dbAccess = new ScriptDBAccess(scriptInstance, true,
                    service, executionCtx.localCtx);
            try {
                // Only a Boolean TRUE result counts; null, false or any non-Boolean value such as
                // the string "true" yields false.
                boolean r = Boolean.TRUE.equals(scriptInstance.run());
                dbAccess.commitAndClosePendingSessions();
                return r;
            } catch (Throwable e) {
                dbAccess.rollbackAndClosePendingSessions();
                throw e;
            }
        } catch (Throwable e) {
            // Any failure, including errors and RTXExceptions from the session cleanup, is
            // rewrapped with the activity named in the message.
            throw new RTXException(
                    new StringBuffer(
                            "Unable to evaluate condition for the conditional task '")
                                    .append(activityModel).append("'")
                                    .toString(),
                    e);
        }
    }

    private boolean executeConditionalModule(String moduleId,
            Object activityInstance) throws RTXException {
        // The module id names an RTX service that must be an OperationModuleService, or the cast
        // fails.
        OperationModuleService opModule = (OperationModuleService) rtx
                .getService(moduleId);
        // The module runs on a new local context derived from the execution's local context;
        // task.oid is added only when an instance exists, that is for intermediate events.
        Map operationContext = Contexts
                .newLocalContext(executionCtx.localCtx);
        if (activityInstance != null) {
            operationContext.put("task.oid",
                    getActivityInstanceOid(activityInstance));
        }
        Object resultBean = opModule.execute(operationContext,
                executionCtx.sessionCtx);
        Object resultCode = BeanHelper.getBeanProperty(resultBean,
                "resultCode", service);

        // An "error" result code reports false without reading the result property.
        if ("error".equals(resultCode)) {
            return false;
        }

        Object result = null;
        // A failure to read the result is logged and not rethrown, so evaluation continues with a
        // null result.
        try {
            result = BeanHelper.getBeanProperty(resultBean,
                    "result", bpManager);
        } catch (Exception e) {
            log.error(new StringBuffer(
                    "Unable to retrieve the output parameter named 'result' for the module '")
                            .append(moduleId).append("'")
                            .toString(),
                    e);
        }
        // The raw result goes through toBoolean, and only a Boolean TRUE from it means the
        // condition holds.
        return Boolean.TRUE.equals(toBoolean(result));
    }
}
