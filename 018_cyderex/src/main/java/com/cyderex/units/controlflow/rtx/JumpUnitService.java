/*
 * Implements forward and backward jumps that share a stack-based JumpHistory, stored in the shared
 * context under an id ("h1", "h2", …) that the operation context keeps under "history". A forward
 * unit pushes its own id and a copy of the operation context, then returns
 * "forward.<CollectorUnit>". A backward unit pops the last forward unit id and returns
 * "forward.<that id>". It also sets the "jumpBack" flag and leaves its BackwardParameter values
 * under BACKWARD_PARAMETERS. The next JumpUnitService to execute with that flag set pops the saved
 * context back into the operation context and hands out those parameters instead of jumping. Once
 * both stacks are empty, the history is removed from the shared context.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.dom4j.Element;

/** A Unit that makes the current control flow jump to any other unit. */
public class JumpUnitService extends AbstractService implements RTXOperationUnitService {
    /** The input operation context parameter to use to retrieve the jump
     * history ID from.
     */
    public static final String JUMP_HISTORY_PARAMETER = "history";

    /** The input operation context parameter to use to signal if the
     * current jump is a backward flow to restore a previous context.
     */
    public static final String RESTORE_PREVIOUS_CONTEXT = "jumpBack";

    /**
     * Key under which a backward unit leaves a map from parameter name to value, for the unit that
     * restores the context.
     */
    public static final String BACKWARD_PARAMETERS = "com.cyderex.rtx.jump.BACKWARD_PARAMETERS";

    /** True if the JumpUnit is a forward-oriented jump. */
    private final boolean forward;

    /**
     * When true, a forward jump records nothing in the history, so no backward unit can return to
     * it.
     */
    private final boolean ignoreHistory;

    /** The name of the forward-ending unit. */
    private String collectorUnit;

    /** A list of the forward JumpUnit parameters. */
    private List /* <Parameter> */forwardParameters;

    /** A list of the backward JumpUnit parameters. */
    private List /* <Parameter> */backwardParameters;

    /**
     * id is the key in the operation context or result bean, and name is the key in the map passed
     * backward. Matching names link a backward unit's ids to a forward unit's ids.
     */
    private static class Parameter {
        public final String id;
        public final String name;

        public Parameter(Element element) {
            this.id = element.valueOf("@id");
            this.name = element.valueOf("@name");
        }
    }

    public JumpUnitService(String id, RTXManager manager, Element descriptor)
            throws RTXException {
        super(id, manager, descriptor);
        // Registers the "history" key with the model service as a global preserved parameter.
        getManager().getModelService().addGlobalPreservedParameter(JUMP_HISTORY_PARAMETER);

        // Direction is read as a required child. Any value other than "backward" makes the unit
        // forward. IgnoreHistory is enabled only by the exact text "true".
        this.forward = !"backward".equals(DescriptorHelper.getChildValue(descriptor, "Direction", true, this));
        this.ignoreHistory = "true".equals(DescriptorHelper.getChildValue(descriptor, "IgnoreHistory", false, this));
        // CollectorUnit and the forward parameters are read only for forward units, so
        // forwardParameters stays null on backward units.
        if (forward) {
            this.collectorUnit = DescriptorHelper.getChildValue(descriptor, "CollectorUnit", true, this);

            this.forwardParameters = new ArrayList();
            Iterator it = descriptor.elementIterator("ForwardParameter");
            while (it.hasNext())
                forwardParameters.add(new Parameter((Element)it.next()));
        }
        // BackwardParameters are read for both directions, because a forward unit uses them when
        // it restores a context.
        this.backwardParameters = new ArrayList();
        Iterator it = descriptor.elementIterator("BackwardParameter");
        while (it.hasNext())
            backwardParameters.add(new Parameter((Element)it.next()));
    }

    public Object execute(Map operationContext, Map sharedContext)
            throws RTXException {
        // The flag check comes first. isBackwardJump also removes the flag, so a backward jump
        // triggers only one restore, whatever direction this unit is configured with.
        if (isBackwardJump(operationContext, sharedContext))
            return restorePreviousContext(operationContext, sharedContext);
        else if (forward)
            return executeForward(operationContext, sharedContext);
        else
            return executeBackward(operationContext, sharedContext);
    }

    /**
     * FORWARD
     */

    private Object executeForward(Map operationContext, Map sharedContext) {
        BasicOperationUnitBean unitBean = new BasicOperationUnitBean();
        // For example, CollectorUnit "collect" gives the result code "forward.collect".
        unitBean.setResultCode(new StringBuffer("forward.").append(collectorUnit).toString());

        if (!ignoreHistory) {
            // Creation is allowed here, so a missing history id or history object is created.
            JumpHistory jumpHistory = locateJumpHistory(operationContext, sharedContext, true);

            // record this jump in the history
            jumpHistory.jumpForward(getId(), operationContext);
        }

        // reset current Module Context scope
        operationContext.put("mc", ModuleContext.provideEmpty());

        return unitBean;
    }

    /**
     * Removes "mc" first. If the saved snapshot has no "mc", none is left afterwards; otherwise
     * putAll puts the saved one back.
     */
    private Object restorePreviousContext(Map operationContext, Map sharedContext) {
        Map parameters = (Map)operationContext.get(BACKWARD_PARAMETERS);
        ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
        unitBean.setResultCode("success");
        operationContext.remove("mc");

        // restore the context saved by the forward jump
        JumpHistory jumpHistory = locateJumpHistory(operationContext, sharedContext, false);
        // putAll overwrites current entries with the saved ones but keeps entries added since the
        // jump. The snapshot lacks "history" and "jumpBack", so the current history id survives.
        if (jumpHistory != null)
            operationContext.putAll(jumpHistory.jumpBackward());
        // With no history left, both the id and its shared-context entry are dropped, so the next
        // forward jump searches for a free id again.
        if (jumpHistory == null || jumpHistory.isEmpty()) {
            // remove jump history id
            Object historyId = operationContext.remove(JUMP_HISTORY_PARAMETER);
            sharedContext.remove(historyId);
        }
        // Each backward value is looked up by name in the map left by the backward unit and put in
        // the bean under this unit's parameter id.
        if (backwardParameters != null) {
            for (Iterator it = backwardParameters.iterator(); it.hasNext();) {
                Parameter parameter = (Parameter)it.next();
                unitBean.put(parameter.id, parameters.get(parameter.name));
            }
        }
        return unitBean;
    }

    /**
     * BACKWARD
     */

    private Object executeBackward(Map operationContext, Map sharedContext) {
        BasicOperationUnitBean unitBean = new BasicOperationUnitBean();
        JumpHistory jumpHistory = locateJumpHistory(operationContext, sharedContext, false);
        // Only a non-empty history leads to a return jump. Otherwise the result is plain
        // "success".
        if (jumpHistory != null && !jumpHistory.isEmpty()) {
            operationContext.put(RESTORE_PREVIOUS_CONTEXT, Boolean.TRUE);
            // This pops the jump stack only. The matching context stays on its stack until
            // restorePreviousContext pops it.
            String lastJumpUnitId = jumpHistory.getLastJumpStart();
            unitBean.setResultCode(new StringBuffer("forward.").append(lastJumpUnitId).toString());

            // For example, a backward parameter with id "x" and name "n" stores this context's "x"
            // value under "n".
            Map parameters = new HashMap();
            for (Iterator it = backwardParameters.iterator(); it.hasNext();) {
                Parameter parameter = (Parameter)it.next();
                parameters.put(parameter.name, operationContext.get(parameter.id));
            }
            operationContext.put(BACKWARD_PARAMETERS, parameters);
        } else {
            unitBean.setResultCode("success");
        }
        // The shared entry is removed before the id, because its key is read from the operation
        // context.
        if (jumpHistory == null || jumpHistory.isEmpty()) {
            // remove jump history id
            sharedContext.remove(operationContext.get(JUMP_HISTORY_PARAMETER));
            operationContext.remove(JUMP_HISTORY_PARAMETER);
        }
        return unitBean;
    }

    /**
     * Looks up the history through the id held in the operation context. Without allowCreation, it
     * returns null when either the id or the history is missing. For example, if the shared
     * context already holds "h1" and "h2", the search tries "h1", "h2", then settles on "h3" and
     * stores that id under "history".
     */
    private JumpHistory locateJumpHistory(Map operationContext, Map sharedContext, boolean allowCreation) {
        Object historyId = operationContext.get(JUMP_HISTORY_PARAMETER);
        if (BeanHelper.isNullOrEmptyString(historyId)) {
            if (allowCreation) {
                // generate new unique id
                int pos = 2;
                historyId = "h1";
                while (sharedContext.containsKey(historyId))
                    historyId = new StringBuffer("h").append(pos++).toString();
                operationContext.put(JUMP_HISTORY_PARAMETER, historyId);
            } else {
                return null;
            }
        }
        JumpHistory jumpHistory = (JumpHistory)sharedContext.get(historyId);
        if (jumpHistory == null) {
            // create new jump history
            if (allowCreation) {
                jumpHistory = new JumpHistory();
                sharedContext.put(historyId, jumpHistory);
            } else {
                return null;
            }
        }
        return jumpHistory;
    }

    /**
     * OTHER
     */

    private boolean isBackwardJump(Map operationContext, Map sharedContext) {
        // remove, not get, so the flag is consumed by the first unit that sees it.
        return Boolean.TRUE.equals(operationContext.remove(RESTORE_PREVIOUS_CONTEXT));
    }

    public void dispose() {
    }

    /**
     * Two parallel stacks. A forward jump pushes onto both (the context only if non-null), a
     * backward unit pops the jump stack, and a restore pops the context stack.
     */
    private static class JumpHistory {
        private Stack /* <String> */jumpStack = new Stack();
        private Stack /* <Map> */contextStack = new Stack();

        void jumpForward(String jumpStart, Map context) {
            this.jumpStack.push(jumpStart);
            if (context != null) {
                // A shallow HashMap copy, so later puts or removes on the live context don't
                // change the snapshot, though the values themselves are shared.
                context = new HashMap(context);

                // we don't need these parameters to be restored
                context.remove(JumpUnitService.JUMP_HISTORY_PARAMETER);
                context.remove(JumpUnitService.RESTORE_PREVIOUS_CONTEXT);

                this.contextStack.push(context);
            }
        }

        public String getLastJumpStart() {
            if (jumpStack.isEmpty())
                return null;
            // Pops rather than peeks, so each backward jump consumes one forward entry.
            return BeanHelper.asString(jumpStack.pop());
        }

        public Map jumpBackward() {
            // An empty map when nothing was saved, so the caller's putAll adds nothing.
            if (contextStack.isEmpty())
                return MapUtils.EMPTY_MAP;
            return (Map)contextStack.pop();
        }

        /**
         * True only when both stacks are empty. After a backward pop, the pending context alone
         * keeps the history alive.
         */
        boolean isEmpty() {
            if ( jumpStack.isEmpty() && contextStack.isEmpty() ) return true;
            return false;
        }
    }
}
