/*
 * Base for commands that replace a unit or sub-unit with a converted element and can undo and redo
 * the change. execute runs doExecute under a busy cursor. doExecute checks that the old and new
 * elements are of the same kind and hands a fresh Operations set to the subclass's
 * internalExecute. The subclass fills the buckets, and createAttachOperations supplies the attach
 * pair. finish adds deletion of the old element and of stale link parameters, then fixes the redo
 * order and its mirror undo order. undo and redo replay those lists and do nothing if finish never
 * ran.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.custom.BusyIndicator;

abstract class AbstractConvertUnitCommand extends SelectionCommand {

    protected final UnitConverterContext ctx;
    protected final IMFElement newElement;
    /**
     * Assigned only in finish; until then undo and redo find null and do nothing.
     */
    private List<IMFOperation> redoOps;
    private List<IMFOperation> undoOps;

    /**
     * Paired buckets of model operations, where each undo list reverses its redo list. Subclasses
     * fill the public ones; the link-parameter pair is private and is filled only by finish.
     */
    public static class Operations {
        public List<IMFOperation> redoDeleteOp = new ArrayList<IMFOperation>();
        public List<IMFOperation> undoDeleteOp = new ArrayList<IMFOperation>();
        public List<IMFOperation> redoAttachOp = new ArrayList<IMFOperation>();
        public List<IMFOperation> undoAttachOp = new ArrayList<IMFOperation>();
        public List<IMFOperation> redoAdjustExtIdRefOp = new ArrayList<IMFOperation>();
        public List<IMFOperation> undoAdjustExtIdRefOp = new ArrayList<IMFOperation>();
        public List<IMFOperation> redoAdjustRemovingOp = new ArrayList<IMFOperation>();
        public List<IMFOperation> undoAdjustRemovingOp = new ArrayList<IMFOperation>();
        private List<IMFOperation> redoAdjustLinkParametersOp = new ArrayList<IMFOperation>();
        private List<IMFOperation> undoAdjustLinkParametersOp = new ArrayList<IMFOperation>();
    }

    public AbstractConvertUnitCommand(UnitConverterContext ctx,
            IMFElement newElement, String label) {
        super("webml");
        this.setLabel(label);
        this.ctx = ctx;
        this.newElement = newElement;
    }

    @Override
    public final void execute() {
        BusyIndicator.showWhile(null, new Runnable() {

            public void run() {
                doExecute();
            }

        });
    }

    private final void doExecute() {
        this.setRootElement(ctx.rootElement);
        Operations operations = new Operations();

        MFUpdater updater = ctx.rootElement.getModelUpdater();
        // Assert.isTrue throws unless both elements are units or both are sub-units.
        if (newElement instanceof IUnit) {
            Assert.isTrue(ctx.oldElement instanceof IUnit);
            // convert Unit
        } else {
            Assert.isTrue(newElement instanceof ISubUnit);
            Assert.isTrue(ctx.oldElement instanceof ISubUnit);
            // convert SubUnit
        }
        internalExecute(operations, updater);
    }

    protected abstract void internalExecute(Operations operations,
            MFUpdater updater);

    protected final void createAttachOperations(Operations operations) {
        operations.redoAttachOp.add(new AddChildMFOperation(newElement,
                ctx.oldParent, null, ctx.rootElement) {
            @Override
            public Object execute() {
                Object res = super.execute();
                MFOperationManager opMgr = MFRegistry
                        .getOperationManager(getModelId());
                for (IMFElement e : elem.selectElements(".//*")) {
                    opMgr.added(e, rootElem);
                }
                return res;
            }
        });

        // Undo reports each descendant as about to be deleted before the deletion runs, while the
        // descendants are still in the tree.
        operations.undoAttachOp.add(new DeleteMFOperation(newElement,
                ctx.rootElement) {
            @Override
            public Object execute() {
                MFOperationManager opMgr = MFRegistry
                        .getOperationManager(getModelId());
                for (IMFElement e : elem.selectElements(".//*")) {
                    opMgr.aboutToDelete(e, rootElem);
                }
                return super.execute();
            }
        });
    }

    protected final void finish(Operations operations, MFUpdater updater) {
        // Each update returns redo operations first and undo operations second. Redo lists are
        // appended and undo lists prepended, so undo runs in reverse: if the first update's undo
        // is [a, b] and the second's is [c], undoDeleteOp becomes [c, a, b].
        updater.prepareToDelete(ctx.oldElement);
        Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater
                .update(false);
        operations.redoDeleteOp.addAll(undoRedoOperations.first);
        operations.undoDeleteOp.addAll(0, undoRedoOperations.second);

        // Post-update work for the new element goes into the same delete buckets.
        updater.prepareToPostUpdate(newElement);
        undoRedoOperations = updater.update(false);
        operations.redoDeleteOp.addAll(undoRedoOperations.first);
        operations.undoDeleteOp.addAll(0, undoRedoOperations.second);

        // Each stale link parameter gets its own prepare and update round, which fills the private
        // link-parameter buckets.
        Set<ILinkParameter> linkParametersToRemove = getLinkParametersToRemove(newElement,
                ctx.projectDir);
        for (ILinkParameter param : linkParametersToRemove) {
            updater.prepareToDelete(param);
            undoRedoOperations = updater.update(false);
            operations.redoAdjustLinkParametersOp.addAll(undoRedoOperations.first);
            operations.undoAdjustLinkParametersOp.addAll(0, undoRedoOperations.second);
        }
        
        // Redo order: removal adjustments, attach, link-parameter deletion, external id
        // references, then deletion of the old element. undoOps lists the undo groups in the
        // reverse order.
        redoOps = new ArrayList<IMFOperation>();
        redoOps.addAll(operations.redoAdjustRemovingOp);
        redoOps.addAll(operations.redoAttachOp);
        redoOps.addAll(operations.redoAdjustLinkParametersOp);
        redoOps.addAll(operations.redoAdjustExtIdRefOp);
        redoOps.addAll(operations.redoDeleteOp);

        undoOps = new ArrayList<IMFOperation>();
        undoOps.addAll(operations.undoDeleteOp);
        undoOps.addAll(operations.undoAdjustExtIdRefOp);
        undoOps.addAll(operations.undoAdjustLinkParametersOp);
        undoOps.addAll(operations.undoAttachOp);
        undoOps.addAll(operations.undoAdjustRemovingOp);

        endOperationSession();

        select(newElement);
    }

    /**
     * Finds link parameters whose names no longer exist on the unit holding the new element (the
     * element itself, or the ancestor unit of a sub-unit). Incoming links are checked on target
     * against the unit's input parameter names, and outgoing links on source against its output
     * names. Normal, OK and KO links go into sets, so a link in several lists is checked once.
     */
    private final static Set<ILinkParameter> getLinkParametersToRemove(
            IMFElement newElement, String projectDir) {
        final Set<ILinkParameter> linkParametersToRemove = new HashSet<ILinkParameter>();
        IUnit unit = newElement instanceof IUnit ? (IUnit) newElement : UnitHelper
                .getAncestorUnit((ISubUnit) newElement);

        Set<IGenericLink> links = new HashSet<IGenericLink>();
        links.addAll(unit.getIncomingLinkList());
        links.addAll(unit.getIncomingOKLinkList());
        links.addAll(unit.getIncomingKOLinkList());

        // Parameter names are fetched only when that side has at least one link.
        if (!links.isEmpty()) {

            Collection<String> inputParNames = Collections
                    .unmodifiableCollection(WebModelHelper.getParameterNames(
                            unit, projectDir, true));

            fillLinkParametersToRemove(links, inputParNames, "target",
                    linkParametersToRemove);

        }

        links = new HashSet<IGenericLink>();
        links.addAll(unit.getOutgoingLinkList());
        links.addAll(unit.getOutgoingOKLinkList());
        links.addAll(unit.getOutgoingKOLinkList());

        if (!links.isEmpty()) {

            Collection<String> outputParNames = Collections
                    .unmodifiableCollection(WebModelHelper.getParameterNames(
                            unit, projectDir, false));
            fillLinkParametersToRemove(links, outputParNames, "source",
                    linkParametersToRemove);
        }
        return linkParametersToRemove;
    }

    /**
     * Adds each parameter whose attrName value is non-blank and not in paramNames; e.g. with names
     * {p1, p2}, targets p1 and p9 select only the p9 parameter. Blank values are skipped.
     */
    private final static void fillLinkParametersToRemove(
            Set<IGenericLink> links, Collection<String> paramNames,
            String attrName, final Set<ILinkParameter> linkParametersToRemove) {
        if (paramNames == null || links == null || links.isEmpty()) {
            return;
        }
        for (IGenericLink link : links) {
            for (ILinkParameter par : link.getLinkParameterList()) {
                String value = par.valueOf("@" + attrName);
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                if (!paramNames.contains(value)) {
                    linkParametersToRemove.add(par);
                }
            }
        }
    }

    /**
     * One pending rewrite of a link parameter attribute from oldValue to newValue; the fields are
     * public and mutable.
     */
    protected static class LinkParameterIdRefConversion {
        public ILinkParameter param;
        public String attrName;
        public String oldValue;
        public String newValue;

        public LinkParameterIdRefConversion(ILinkParameter param,
                String attrName, String oldValue, String newValue) {
            super();
            this.param = param;
            this.attrName = attrName;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " attrName='" + attrName
                    + "' '" + oldValue + "'=>'" + newValue + "' for param:\n"
                    + param;
        }

    }

    /**
     * Subclasses map an old attribute value to its new one using the old-to-new id map.
     * fillLinkParameterIdRefToFix logs a null result, while getVariableParameterConversion turns
     * it into an empty string.
     */
    protected interface IParameterConversionHelper {
        String convert(String oldValue, Map<String, String> oldUnitId2newUnitId);
    }

    /**
     * Collects attribute rewrites for one link's parameters, on target for the input side and on
     * source for the output side.
     */
    protected static void fillLinkParameterIdRefToFix(
            IParameterConversionHelper parameterConversionHelper, boolean inputFlag,
            UnitConverterContext ctx, IGenericLink link,
            List<LinkParameterIdRefConversion> idRefFixLinks,
            Map<String, ILinkParameter> paramIdRef2LinkParam) {

        final String attrName = inputFlag ? "target" : "source";
        String srcLinkParamAttrName = "sourceLinkParameter";

        for (ILinkParameter param : link.getLinkParameterList()) {
            String paramId = param.valueOf("@id");
            String oldValue = param.valueOf("@" + attrName);
            String sourceLinkParameter = param.valueOf("@"
                    + srcLinkParamAttrName);

            String newValue = parameterConversionHelper.convert(oldValue,
                    ctx.oldId2newIdMap);

            // An empty old value is skipped when the parameter is passing, is a keyword or has a
            // sourceLinkParameter. On the output side it is also skipped when blank or when it has
            // a sourceValue, so an output parameter with an empty source and a set sourceValue is
            // not rewritten.
            boolean skip = false;
            if (oldValue.equals("")) {
                if (!inputFlag) {
                    boolean isBlank = "true".equals(param.valueOf("@blank"));
                    String sourceValue = param.valueOf("@sourceValue");
                    skip = isBlank || !sourceValue.equals("");
                }
                skip |= "true".equals(param.valueOf("@passing"));
                skip |= "true".equals(param.valueOf("@keyword"));
                skip |= !sourceLinkParameter.equals("");
            }

            // Unchanged values are not recorded, and a changed value whose conversion is null is
            // logged instead of recorded.
            if (!oldValue.equals(newValue) && !skip) {
                if (newValue != null) {
                    idRefFixLinks.add(new LinkParameterIdRefConversion(param,
                            attrName, oldValue, newValue));
                } else {
                    WRUIStartupPlugin.logException(new Exception(
                            "Unexpected situation"), "com.cyderex.ide.ui");
                }
            }

            // On the output side, a parameter mapped under this parameter's id gets its
            // sourceLinkParameter pointed back at that id, whatever the skip result.
            if (paramIdRef2LinkParam != null && !inputFlag) {
                ILinkParameter extraLinkParam = paramIdRef2LinkParam.get(paramId);
                if (extraLinkParam != null) {
                    String oldIdRef = extraLinkParam.valueOf("@"
                            + srcLinkParamAttrName);
                    idRefFixLinks.add(new LinkParameterIdRefConversion(
                            extraLinkParam, srcLinkParamAttrName, oldIdRef,
                            paramId));
                }
            }

        }

    }

    /**
     * Immutable counterpart of LinkParameterIdRefConversion for a variable's parameter attribute.
     */
    protected static class VariableParameterIdRefConversion {
        public final IVariable var;
        public final String attrName;
        public final String oldValue;
        public final String newValue;

        private VariableParameterIdRefConversion(IVariable var,
                String attrName, String oldValue, String newValue) {
            super();
            this.var = var;
            this.attrName = attrName;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " attrName='" + attrName
                    + "' '" + oldValue + "'=>'" + newValue + "' for var:\n"
                    + var;
        }

    }

    /**
     * Each element of variables is cast to IVariable. Variables with a blank parameter are
     * skipped. The others are always recorded, even when the value does not change.
     */
    protected static List<VariableParameterIdRefConversion> getVariableParameterConversion(
            UnitConverterContext ctx, List<IMFElement> variables,
            IParameterConversionHelper parameterConversionHelper) {

        final List<VariableParameterIdRefConversion> res = new ArrayList<VariableParameterIdRefConversion>();

        for (IMFElement var : variables) {
            String oldValue = var.valueOf("@parameter");
            if (StringUtils.isBlank(oldValue)) {
                continue;
            }
            String newValue = StringUtils
                    .defaultString(parameterConversionHelper.convert(oldValue,
                            ctx.oldId2newIdMap));
            res.add(new VariableParameterIdRefConversion((IVariable) var,
                    "parameter", oldValue, newValue));
        }

        return res;
    }

    @Override
    public final void undo() {
        // Replays the undo list, ends the session and selects the old element again.
        if (undoOps != null && !undoOps.isEmpty()) {
            executeOperations(undoOps);
            endOperationSession();
            select(ctx.oldElement);
        }
    }

    @Override
    public final void redo() {
        // Replays the redo list and selects the new element again.
        if (redoOps != null && !redoOps.isEmpty()) {
            executeOperations(redoOps);
            endOperationSession();
            select(newElement);
        }
    }

    /**
     * There is no selection check, so conversion is always allowed.
     */
    public final boolean canExecute() {
        return true;
    }

    public final boolean canPreExecute() {
        return canExecute();
    }
}
