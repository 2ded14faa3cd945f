/*
 * Replaces a model unit with a newly built element of another type and repoints everything in the
 * model that referred to the old unit or its child ids. internalExecute queues pairs of
 * SetAttributeMFOperation objects into the Operations lists, always a redo list taking the new
 * value and an undo list restoring the old one. Ids are mapped through ctx.oldId2newIdMap. The
 * attach operations run first, then every id-reference operation, and only then are links the new
 * unit type cannot carry deleted. Deletions go through the shared MFUpdater, whose update(false)
 * pair is split with first into a redo list and second into the matching undo list. The private
 * static helpers handle layout children, links to remove and link parameters, and the nested
 * helper rewrites parameter names between DataUnit and other units.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Final conversion command whose only overridden step is internalExecute; the converter context,
 * the new element and the label are kept by the superclass.
 */
public final class ConvertUnitCommand extends AbstractConvertUnitCommand {

    public ConvertUnitCommand(UnitConverterContext ctx, IMFElement newElement,
            String label) {
        super(ctx, newElement, label);
    }

    /**
     * Gathers every lookup from the old element before any operation runs, because later steps
     * change the ids those lookups match. It then queues attach operations, queues and runs the
     * reference rewrites, and queues link deletions before calling finish.
     */
    @Override
    protected void internalExecute(Operations operations, MFUpdater updater) {
        String newElementId = newElement.valueOf("@id");
        String oldElementId = ctx.oldElement.valueOf("@id");

        // Stays null unless the content-unit branch further down runs.
        List<ILayoutUnit> layoutUnits = null;
        IAbstractPage topLevelPage = WebModelHelper
                .getTopLevelAbstractPage(ctx.oldElement);
        IMFElement webView = WebModelHelper.getTopLevelWebView(ctx.oldElement);
        // Grandparent of the old unit. It is the element whose landmarks and defaultPage
        // attributes may name the old id.
        IMFElement nearestContainer = ctx.oldElement.getParentElement()
                .getParentElement();
        // Snapshot of the old link ids, used to rewrite link lists in custom link propagations and
        // link sequences.
        String[] oldLinkIds = ctx.oldLinkIdSet.toArray(new String[0]);
        // Variables bound to the old unit are selected now by the old id. Without a top-level page
        // an empty list is used, so the variable loops below do nothing.
        List<IMFElement> variables = topLevelPage != null ? topLevelPage
                .selectElements("Variable[@unitId = '" + oldElementId + "']")
                : new ArrayList<IMFElement>();
        Collection<IMFElement> incomingLinks = WebModelHelper
                .getAllIncomingLinksRecursively(topLevelPage);
        // Filled only when the conversion produced new in/out generic links; otherwise it stays
        // empty and the navigatedLink loop is skipped.
        Collection<ICustomLinkPropagations> customLinkPropagations = new HashSet<ICustomLinkPropagations>();
        if (ctx.newInOutGenericLinks != null
                && !ctx.newInOutGenericLinks.isEmpty()) {
            Set<IGenericPage> tgTopLevelPages = new HashSet<IGenericPage>();
            // Each new link's "to" id is resolved from the root. Links whose target is not found,
            // or has no top-level generic page, add no page. The set keeps each page once.
            for (IGenericLink link : ctx.newInOutGenericLinks) {
                IMFElement tgElem = ctx.rootElement
                        .getElementById(link.valueOf("@to"));
                IGenericPage p = tgElem != null ? WebModelHelper
                        .getTopLevelGenericPage(tgElem) : null;
                if (p != null && !tgTopLevelPages.contains(p)) {
                    tgTopLevelPages.add(p);
                }
            }
            for (IGenericPage p : tgTopLevelPages) {
                customLinkPropagations.addAll(p.getCustomLinkPropagations());
            }
        }

        // Attach operations are only created here. They are executed further down, after all
        // reference operations have been queued.
        createAttachOperations(operations);

        // Incoming links whose "to" is exactly the old id are retargeted to the new id. Their undo
        // operation restores the old id.
        for (IGenericLink link : ctx.allIncLinks) {
            if (oldElementId.equals(link.valueOf("@to"))) {
                operations.redoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(link, "to",
                                newElementId, ctx.rootElement));
                operations.undoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(link, "to",
                                oldElementId, ctx.rootElement));
            }
        }

        // ajaxComputedUnits is treated as a space-separated id list and passed to computeNewValue
        // restricted to the old unit id. A redo/undo pair is queued only when the returned string
        // differs from the current one.
        for (IMFElement link : incomingLinks) {
            String oldValue = link.valueOf("@ajaxComputedUnits");
            String newValue = MFAbstractClipboardContext.computeNewValue(
                    oldValue, ' ', ctx.oldId2newIdMap,
                    new String[] { oldElementId }, true);

            if (!oldValue.equals(newValue)) {
                operations.redoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(link,
                                "ajaxComputedUnits", newValue, ctx.rootElement));
                operations.undoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(link,
                                "ajaxComputedUnits", oldValue, ctx.rootElement));
            }
        }

        // Landmark ids are rewritten only for operation-unit conversions, and only when the old
        // unit carries landmark="true".
        if (nearestContainer != null
                && ctx.used == UnitConverterContext.Used.OPERATION_UNIT) {
            //Fix the landmarks identifier
            if ("true".equals(ctx.oldElement.valueOf("@landmark"))) {
                String oldValue = nearestContainer.valueOf("@landmarks");
                String newValue = MFAbstractClipboardContext.computeNewValue(
                        oldValue, ' ', ctx.oldId2newIdMap,
                        new String[] { oldElementId }, true);
                if (!oldValue.equals(newValue)) {
                    operations.redoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(nearestContainer,
                                    "landmarks", newValue, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(nearestContainer,
                                    "landmarks", oldValue, ctx.rootElement));
                }

            }
        }

        // If the top-level web view's homePage named the old unit, it is pointed at the new unit.
        if (webView != null && webView.valueOf("@homePage").equals(oldElementId)) {
            operations.redoAdjustExtIdRefOp
                    .add(new SetAttributeMFOperation(webView, "homePage",
                            newElementId, ctx.rootElement));
            operations.undoAdjustExtIdRefOp
                    .add(new SetAttributeMFOperation(webView, "homePage",
                            oldElementId, ctx.rootElement));
        }

        // The same retargeting applies to the container's defaultPage attribute.
        if (nearestContainer != null
                && nearestContainer.valueOf("@defaultPage")
                        .equals(oldElementId)) {
            operations.redoAdjustExtIdRefOp
                    .add(new SetAttributeMFOperation(nearestContainer,
                            "defaultPage", newElementId, ctx.rootElement));
            operations.undoAdjustExtIdRefOp
                    .add(new SetAttributeMFOperation(nearestContainer,
                            "defaultPage", oldElementId, ctx.rootElement));
        }

        for (ICustomLinkPropagations child : customLinkPropagations) {
            // The value is trimmed before comparison, so a value that differs only by surrounding
            // spaces and is otherwise unchanged queues no operation.
            String oldValue = child.valueOf("@navigatedLink").trim();
            String newValue = MFAbstractClipboardContext.computeNewValue(
                    oldValue, ' ', ctx.oldId2newIdMap, oldLinkIds, true);

            if (!oldValue.equals(newValue)) {
                operations.redoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(child,
                                "navigatedLink", newValue, ctx.rootElement));
                operations.undoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(child,
                                "navigatedLink", oldValue, ctx.rootElement));

            }
        }

        // Layout, link-sequence and variable fixes apply only to content-unit conversions inside a
        // top-level page.
        if (topLevelPage != null
                && ctx.used == UnitConverterContext.Used.CONTENT_UNIT) {
            // The target element type is cast to IUnitType to ask which layout children it can
            // host.
            IUnitType tgUnitType = (IUnitType) ctx.tgElementType;
            //Re-place layout units, if needed
            String xpath = "key('layoutUnits', '" + oldElementId + "')";
            // Layout units are found through the layoutUnits key on the old id, so they must be
            // looked up before the unitId rewrites run.
            layoutUnits = ctx.oldElement.selectElements(xpath);
            // When the target type can host layout units, each one is kept and retargeted to the
            // new id. Otherwise every layout unit is deleted.
            if (tgUnitType.canPlaceLayoutUnit()) {
                for (ILayoutUnit layoutUnit : layoutUnits) {
                    operations.redoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(layoutUnit,
                                    "unitId", newElementId, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(layoutUnit,
                                    "unitId", oldElementId, ctx.rootElement));
                    //Fix all children of the layout unit
                    fixChildrenUnderLayoutUnit(layoutUnit, "link", ctx,
                            operations, updater, newElementId, oldElementId);
                    // Field children of the layout unit are remapped in the same way as its link
                    // children just above.
                    fixChildrenUnderLayoutUnit(layoutUnit, "field", ctx,
                            operations, updater, newElementId, oldElementId);
                    // Remove the unit layout
                    String oldUnitLayouTemplate = layoutUnit
                            .valueOf("@layout:unitLayout");
                    // A non-empty unitLayout template is cleared by setting it to null, and undo
                    // puts the old template back. An empty one is left alone.
                    if (!StringUtils.isEmpty(oldUnitLayouTemplate)) {
                        operations.redoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(layoutUnit,
                                        "layout:unitLayout", null,
                                        ctx.rootElement));
                        operations.undoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(layoutUnit,
                                        "layout:unitLayout",
                                        oldUnitLayouTemplate, ctx.rootElement));
                    }
                    // Remove existing unit parameters
                    updater.prepareToDelete(layoutUnit
                            .selectElements("layout:LayoutParameter[string(@type) = 'unit']"));
                }
            } else {
                // All matching layout units are deleted. The update pair gives redo removals in
                // first and undo restorations in second.
                updater.prepareToDelete(layoutUnits);
                Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater
                        .update(false);
                operations.redoAdjustRemovingOp.addAll(undoRedoOperations.first);
                operations.undoAdjustRemovingOp
                        .addAll(undoRedoOperations.second);
            }

            //Re-place alone layout elements on layout-unit
            fixChildrenPlacedAlone("link", ctx, operations, updater,
                    tgUnitType.canPlaceLayoutLinks(), newElementId,
                    oldElementId);
            // The key-based lookups inside fixChildrenPlacedAlone still use the old unit id, so
            // these calls must run before the queued unitId changes are executed.
            fixChildrenPlacedAlone("field", ctx, operations, updater,
                    tgUnitType.canPlaceLayoutFields(), newElementId,
                    oldElementId);
            fixChildrenPlacedAlone("attribute", ctx, operations, updater,
                    tgUnitType.canPlaceLayoutAttributes(), newElementId,
                    oldElementId);

            // Only generic pages have link sequences. Each sequence's space-separated links list
            // is remapped using the old link ids.
            if (topLevelPage instanceof IGenericPage) {
                //Link sequence update
                for (IMFElement child : ((IGenericPage) topLevelPage)
                        .getLinkSequenceList()) {
                    String oldValue = child.valueOf("@links").trim();
                    String newValue = MFAbstractClipboardContext
                            .computeNewValue(oldValue, ' ', ctx.oldId2newIdMap,
                                    oldLinkIds, true);

                    if (!oldValue.equals(newValue)) {
                        operations.redoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(child, "links",
                                        newValue, ctx.rootElement));
                        operations.undoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(child, "links",
                                        oldValue, ctx.rootElement));
                    }
                }
            }

            for (IMFElement var : variables) {
                // For example, a unitId of "u1" mapped to "u7" queues a pair setting "u7". An id
                // that is missing from the map, or mapped to an empty string, keeps its old value
                // and queues nothing.
                String oldValue = var.valueOf('@' + "unitId");
                String newValue = StringUtils.defaultIfEmpty(
                        ctx.oldId2newIdMap.get(oldValue), oldValue);

                if (!oldValue.equals(newValue)) {
                    operations.redoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(var, "unitId",
                                    newValue, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(var, "unitId",
                                    oldValue, ctx.rootElement));
                }
            }

        }

        // Attach operations run before the helper and parameter lookups below, which read the new
        // unit.
        executeOperations(operations.redoAttachOp);

        // Built against both units so that parameter names can be translated between them.
        IParameterConversionHelper parameterConversionHelper = new ParameterConversionHelper(
                (IUnit) newElement, (IUnit) ctx.oldElement);

        //Re-link link parameter
        List<LinkParameterIdRefConversion> idRefFixLinkParams = getLinkParameterIdRefToFix(
                (IUnit) newElement, ctx, parameterConversionHelper);
        // Parameter references that already hold the right value produce no operation.
        for (LinkParameterIdRefConversion idRefConv : idRefFixLinkParams) {
            ILinkParameter param = idRefConv.param;
            String oldValue = idRefConv.oldValue;
            String newValue = idRefConv.newValue;
            String idRefAttrName = idRefConv.attrName;
            if (!oldValue.equals(newValue)) {
                operations.redoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(param, idRefAttrName,
                                newValue, ctx.rootElement));
                operations.undoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(param, idRefAttrName,
                                oldValue, ctx.rootElement));
            }
        }

        //Re-link var parameter
        List<VariableParameterIdRefConversion> idRefFixVarParams = getVariableParameterConversion(
                ctx, variables, parameterConversionHelper);
        // Variable parameter references are handled the same way: a pair is queued only when the
        // new value differs from the old one.
        for (VariableParameterIdRefConversion idRefConv : idRefFixVarParams) {
            IVariable var = idRefConv.var;
            String oldValue = idRefConv.oldValue;
            String newValue = idRefConv.newValue;
            String idRefAttrName = idRefConv.attrName;
            if (!oldValue.equals(newValue)) {
                operations.redoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(var, idRefAttrName,
                                newValue, ctx.rootElement));
                operations.undoAdjustExtIdRefOp
                        .add(new SetAttributeMFOperation(var, idRefAttrName,
                                oldValue, ctx.rootElement));
            }
        }

        // Runs every queued reference rewrite, including the layout ones. After this, incoming
        // links carry the new id in "to", which the key lookups in getGenericLinksToRemove rely
        // on.
        executeOperations(operations.redoAdjustExtIdRefOp);

        //Then, delete incompatible links
        List<IMFElement> linksToRemove = getGenericLinksToRemove((IUnit) newElement);
        // When nothing is incompatible the updater is not called, so no empty delete operations
        // are recorded.
        if (linksToRemove != null && !linksToRemove.isEmpty()) {
            updater.prepareToDelete(linksToRemove);
            Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater
                    .update(false);
            operations.redoDeleteOp.addAll(undoRedoOperations.first);
            operations.undoDeleteOp.addAll(undoRedoOperations.second);
        }

        // Hands the collected operation lists and the updater to the superclass to complete the
        // command.
        finish(operations, updater);
    }

    /**
     * Collects links that the new unit's type cannot accept. Incoming links are found through key
     * lookups on the new unit's id. Outgoing Link, OKLink and KOLink children are found by element
     * name. Each group is added only when the type reports that role as unsupported.
     */
    private static List<IMFElement> getGenericLinksToRemove(IUnit newUnit) {
        List<IMFElement> linksToRemove = new ArrayList<IMFElement>();
        // This is the new id, so incoming links are only found once their "to" attributes have
        // been rewritten and executed.
        String id = newUnit.valueOf("@id");
        IUnitType unitType = UnitHelper.getUnitType(newUnit);
        //Target
        if (!unitType.isLinkTarget()) {
            linksToRemove.addAll(newUnit.selectElements(
                    "key('incomingLinks','" + id + "')"));
        }
        if (!unitType.isOKLinkTarget()) {
            linksToRemove.addAll(newUnit.selectElements(
                    "key('incomingOKLinks','" + id + "')"));
        }
        if (!unitType.isKOLinkTarget()) {
            linksToRemove.addAll(newUnit.selectElements(
                    "key('incomingKOLinks','" + id + "')"));
        }

        //Source
        if (!unitType.isLinkSource()) {
            linksToRemove.addAll(newUnit.selectElements("Link"));
        }
        if (!unitType.isOKLinkSource()) {
            linksToRemove.addAll(newUnit.selectElements("OKLink"));
        }
        if (!unitType.isKOLinkSource()) {
            linksToRemove.addAll(newUnit.selectElements("KOLink"));
        }
        return linksToRemove;
    }

    /**
     * Remaps the id attribute ("link" or "field") of the layout:Link or layout:Field children
     * inside one layout unit. For attributes the method changes nothing.
     */
    private static void fixChildrenUnderLayoutUnit(ILayoutUnit layoutUnit,
            String idRefName, UnitConverterContext ctx, Operations operations,
            MFUpdater updater, String newUnitId, String oldUnitId) {
        // For example, "link" becomes the child name "layout:Link".
        String childName = "layout:" + StringUtils.capitalize(idRefName);
        // The selected children are copied into a new list before the loop.
        List<IMFElement> list = new ArrayList<IMFElement>(
                layoutUnit.selectElements(childName));

        for (IMFElement layoutChild : list) {
            if (idRefName.equals("link")) {
                // Every map entry is tested against the child. One layout link can therefore queue
                // several pairs if more than one entry matches it.
                for (Map.Entry<String, String> entry : ctx.oldId2newIdMap
                        .entrySet()) {
                    String oldValue = entry.getKey();
                    String newValue = entry.getValue();
                    boolean enable = oldValue.equals(layoutChild
                            .valueOf('@' + idRefName));
                    // If the link id does not match exactly but the link is auto-expanded for this
                    // key, the old and new values come from linkValues instead of the raw map
                    // entry.
                    if (!enable && WRClipboardContext.isAutoExpandedLink(
                            layoutChild, oldValue)) {
                        Pair<String, String> p = WRClipboardContext.linkValues(
                                (ILayoutLink) layoutChild, oldValue, newValue);
                        oldValue = p.first;
                        newValue = p.second;
                        enable = true;
                    }
                    if (enable) {
                        operations.redoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(layoutChild,
                                        idRefName, newValue, ctx.rootElement));
                        operations.undoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(layoutChild,
                                        idRefName, oldValue, ctx.rootElement));
                    }
                }
            } else if (idRefName.equals("field")) {
                String oldValue = layoutChild.valueOf('@' + idRefName);
                // A field id that is not in the map returns null, and the field is left as it is.
                String newValue = ctx.oldId2newIdMap.get(oldValue);
                if (newValue != null) {
                    operations.redoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(layoutChild,
                                    idRefName, newValue, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(layoutChild,
                                    idRefName, oldValue, ctx.rootElement));
                }
            } else if (idRefName.equals("attribute")) {
                //Attributes are left unchanged
            }
        }
    }

    /**
     * Handles layout links, fields or attributes placed directly on the page, outside a layout
     * unit, that refer to the old unit by unitId. They are deleted when the target type cannot
     * host them. Otherwise they are retargeted, and link and field ids are remapped.
     */
    private static void fixChildrenPlacedAlone(String idRefName,
            UnitConverterContext ctx, Operations operations,
            MFUpdater updater, boolean canPlaceAlone,
            String newUnitId, String oldUnitId) {
        String childName = "layout:" + StringUtils.capitalize(idRefName);
        // The key name is derived from the child name. For example, "layout:Field" loses its colon
        // and becomes "layoutFieldsByUnitId".
        String mapName = StringUtils.remove(childName, ':') + "sByUnitId";
        List<IMFElement> list = new ArrayList<IMFElement>(
                ctx.rootElement.selectElements(
                        "key('" + mapName + "', '" + oldUnitId + "')"));

        // Removal goes through the updater at once, and its redo and undo lists join the removing
        // operations. The method then returns, so no retargeting is queued for these elements.
        if (!canPlaceAlone) {
            //Remove the elements if they cannot be placed alone
            updater.prepareToDelete(list);
            Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater
                    .update(false);
            operations.redoAdjustRemovingOp.addAll(undoRedoOperations.first);
            operations.undoAdjustRemovingOp.addAll(undoRedoOperations.second);
            return;
        }

        // Each kept element first gets its unitId moved to the new unit. Link and field ids are
        // then remapped using the same rules as inside layout units.
        for (IMFElement layoutChild : list) {
            operations.redoAdjustExtIdRefOp
                    .add(new SetAttributeMFOperation(layoutChild, "unitId",
                            newUnitId, ctx.rootElement));
            operations.undoAdjustExtIdRefOp
                    .add(new SetAttributeMFOperation(layoutChild, "unitId",
                            oldUnitId, ctx.rootElement));
            //Fix other ID
            if (idRefName.equals("link")) {
                for (Map.Entry<String, String> entry : ctx.oldId2newIdMap
                        .entrySet()) {
                    String oldValue = entry.getKey();
                    String newValue = entry.getValue();
                    boolean enable = oldValue.equals(layoutChild
                            .valueOf('@' + idRefName));
                    // An auto-expanded link takes its old and new values from linkValues, as in
                    // fixChildrenUnderLayoutUnit.
                    if (!enable && WRClipboardContext.isAutoExpandedLink(
                            layoutChild, oldValue)) {
                        Pair<String, String> p = WRClipboardContext.linkValues(
                                (ILayoutLink) layoutChild, oldValue, newValue);
                        oldValue = p.first;
                        newValue = p.second;
                        enable = true;
                    }
                    if (enable) {
                        operations.redoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(layoutChild,
                                        idRefName, newValue, ctx.rootElement));
                        operations.undoAdjustExtIdRefOp
                                .add(new SetAttributeMFOperation(layoutChild,
                                        idRefName, oldValue, ctx.rootElement));
                    }
                }
            } else if (idRefName.equals("field")) {
                String oldValue = layoutChild.valueOf('@' + idRefName);
                // Unmapped field ids stay as they are.
                String newValue = ctx.oldId2newIdMap.get(oldValue);
                if (newValue != null) {
                    operations.redoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(layoutChild,
                                    idRefName, newValue, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp
                            .add(new SetAttributeMFOperation(layoutChild,
                                    idRefName, oldValue, ctx.rootElement));
                }
            } else if (idRefName.equals("attribute")) {
                //Attributes are left unchanged
            }
        }
    }

    /**
     * Builds the list of link-parameter id references to rewrite for the new unit's links. It
     * first indexes parameters that name a source link parameter, keyed by the new id of that
     * source. It then delegates each incoming or outgoing link to fillLinkParameterIdRefToFix.
     */
    private static List<LinkParameterIdRefConversion> getLinkParameterIdRefToFix(
            IUnit newUnit,
            UnitConverterContext ctx, IParameterConversionHelper parameterConversionHelper) {
        List<LinkParameterIdRefConversion> idRefFixLinks = new ArrayList<LinkParameterIdRefConversion>();

        Map<String, ILinkParameter> paramIdRef2LinkParam = new HashMap<String, ILinkParameter>();

        // Only parameters on links leaving the targets of the old unit's links are indexed. Links
        // without a target element are skipped.
        for (IMFElement link : ctx.oldElement
                .selectElements("*[self::Link|self::OKLink|self::KOLink]")) {
            IMFElement tgElement = ((IGenericLink) link).getTargetElement();
            if (tgElement != null) {
                for (IMFElement linkPar : tgElement
                        .selectElements("*[self::Link|self::OKLink|self::KOLink]/LinkParameter[string(@sourceLinkParameter) != '']")) {
                    String newSourceLinkParameter = ctx.oldId2newIdMap
                            .get(linkPar.valueOf("@sourceLinkParameter"));
                    // Source parameters whose id has no non-empty mapping are not indexed.
                    if (newSourceLinkParameter != null
                            && !newSourceLinkParameter.equals("")) {
                        paramIdRef2LinkParam.put(newSourceLinkParameter,
                                (ILinkParameter) linkPar);
                    }
                }
            }
        }
        // A link that is both in allIncLinks and a child of the new unit is processed twice, once
        // as incoming and once as outgoing.
        for (IGenericLink link : ctx.newInOutGenericLinks) {
            if (ctx.allIncLinks.contains(link)) {
                // it was an incoming link
                fillLinkParameterIdRefToFix(parameterConversionHelper, true, ctx, link,
                        idRefFixLinks, paramIdRef2LinkParam);
            }
            // outgoing link of the new unit
            if (link.getParentElement() == newUnit) {
                fillLinkParameterIdRefToFix(parameterConversionHelper,
                        false, ctx, link, idRefFixLinks, paramIdRef2LinkParam);
            }
        }
        return idRefFixLinks;
    }

    /**
     * Translates parameter names from the old unit to the new one. This includes rewriting between
     * the "data." form and the "Array" form when one side is a DataUnit, and then remapping ids in
     * the dotted name.
     */
    private static class ParameterConversionHelper implements IParameterConversionHelper {

        /**
         * Computed once, at construction, from the old unit's DOM element, and reused by every
         * convert call.
         */
        private final String[] oldIdsToUseForParamConversion;
        private final IUnit oldUnit;
        private final IUnit newUnit;

        public ParameterConversionHelper(IUnit newUnit, IUnit oldUnit) {
            this.oldUnit = oldUnit;
            this.newUnit = newUnit;
            oldIdsToUseForParamConversion = WRClipboardContext
                    .getIdsArrayForLinkParamReplace(((MFElement) oldUnit).getDOMElement());

        }

        /**
         * An empty name skips the DataUnit rewriting but is still passed to computeNewValue.
         */
        @Override
        public String convert(String oldName, Map<String, String> oldId2newIdMap) {
            // DataUnit content
            if (!oldName.equals("")) {
                if ("DataUnit".equals(oldUnit.getQName().getQualifiedName())) {
                    String tempV = oldName;
                    // When converting from a DataUnit, "data.name" becomes "nameArray". Names
                    // without the "data." prefix are left unchanged.
                    if (tempV.startsWith("data.")) {
                        tempV = StringUtils.substringAfter(tempV, "data.")
                                + "Array";
                        oldName = tempV;
                    }

                } else if ("DataUnit"
                        .equals(newUnit.getQName().getQualifiedName())) {
                    String tempV = oldName;
                    // When converting to a DataUnit, "itemsArray" becomes "data.items". Only the
                    // last "Array" is stripped.
                    if (tempV.endsWith("Array")) {
                        tempV = "data."
                                + StringUtils.substringBeforeLast(tempV,
                                        "Array");
                        oldName = tempV;
                    }
                }
            }

            // The name is split on '.' rather than on spaces, and only the ids listed in
            // oldIdsToUseForParamConversion are considered for remapping.
            return MFAbstractClipboardContext.computeNewValue(oldName, '.',
                    oldId2newIdMap, oldIdsToUseForParamConversion, false);
        }

    }
}
