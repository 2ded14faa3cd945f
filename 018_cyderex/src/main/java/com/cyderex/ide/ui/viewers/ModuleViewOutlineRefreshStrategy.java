/*
 * Turns one model-change event into refresh requests for the module-view outline. The base
 * strategy handles its share of the event first. This class then adds whole-type requests for
 * changed module, link, unit, page and validation-rule elements and parent requests for added and
 * removed ones. Hand-written loops cover content units, operation units and IVRule, whose added
 * and removed deltas refresh the grandparent rather than the parent, plus IVRules, which refreshes
 * its direct parent. All requests go to the handler, and nothing is kept between calls.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;

public class ModuleViewOutlineRefreshStrategy extends AbstractWebViewOutlineRefreshStrategy {
    @Override
    protected void refreshOutline(MFElementChangedEvent event, MFRefreshHandler handler) {
        // Called first so the inherited web-view rules run before the module-specific ones;
        // without it this outline loses whatever refreshes the base class requests.
        super.refreshOutline(event, handler);

        // CHANGED refreshes the changed element's own node.
        handler.prepareToRefreshAll(IArea.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IModulePackage.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IModuleView.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IContentModule.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IOperationModule.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IHybridModule.class, IMFElementDelta.CHANGED, event);

        // Links, OK and KO links, link parameters, operation groups and alternatives get the same
        // own-node refresh on CHANGED.
        handler.prepareToRefreshAll(ILink.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IOKLink.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IKOLink.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(ILinkParameter.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IOperationGroup.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IAlternative.class, IMFElementDelta.CHANGED, event);

        // Content, operation and sub units all refresh their own node on CHANGED; only the ADDED
        // and REMOVED handling of content and operation units differs, in the loops further down.
        handler.prepareToRefreshAll(IContentUnit.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IOperationUnit.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(ISubUnit.class, IMFElementDelta.CHANGED, event);

        // Pages of all three kinds, properties, variables, condition expressions and sub-rules are
        // treated alike: own node on CHANGED here and parent on ADDED and REMOVED below.
        handler.prepareToRefreshAll(IPage.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IMasterPage.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(ISubPage.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IProperty.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IVariable.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IConditionExpression.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(ISubVRule.class, IMFElementDelta.CHANGED, event);
        // IVRule refreshes itself on CHANGED here, while IVRules has no CHANGED call, so in this
        // method a change to an IVRules element's own attributes refreshes no node.
        handler.prepareToRefreshAll(IVRule.class, IMFElementDelta.CHANGED, event);

        // ADDED and REMOVED refresh the parent. Content units, operation units and IVRule are left
        // out here and handled by the loops below.
        handler.prepareToRefreshAllParents(IModulePackage.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IModulePackage.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IArea.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IArea.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IContentModule.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IContentModule.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IOperationModule.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IOperationModule.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IHybridModule.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IHybridModule.class, IMFElementDelta.REMOVED, event);

        handler.prepareToRefreshAllParents(ILink.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ILink.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IOKLink.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IOKLink.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IKOLink.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IKOLink.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(ILinkParameter.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ILinkParameter.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IOperationGroup.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IOperationGroup.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IAlternative.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IAlternative.class, IMFElementDelta.REMOVED, event);

        // Sub units use the plain parent rule, unlike content and operation units.
        handler.prepareToRefreshAllParents(ISubUnit.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ISubUnit.class, IMFElementDelta.REMOVED, event);

        handler.prepareToRefreshAllParents(IPage.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IPage.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IMasterPage.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IMasterPage.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(ISubPage.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ISubPage.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IVariable.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IVariable.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IConditionExpression.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IConditionExpression.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(ISubVRule.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ISubVRule.class, IMFElementDelta.REMOVED, event);

        // For REMOVED the refresh goes two levels up, to the old parent's parent. The immediate
        // container is skipped.
        for (IMFElementDelta delta : event.getDeltas(IContentUnit.class, IMFElementDelta.REMOVED)) {
            // Example: a content unit removed from container C, whose parent is P, sends P to the
            // handler; C itself gets no request from this loop.
            handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
        }
        // Operation units follow exactly the content-unit rule; both loops must stay in step if
        // that rule changes.
        for (IMFElementDelta delta : event.getDeltas(IOperationUnit.class, IMFElementDelta.REMOVED)) {
            handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
        }

        // For ADDED the refresh goes to the current grandparent, the same level that the REMOVED
        // loops reach.
        for (IMFElementDelta delta : event.getDeltas(IContentUnit.class, IMFElementDelta.ADDED)) {
            // Reads the parent chain after the change, so the unit must already sit two levels
            // deep when the event is processed.
            handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IOperationUnit.class, IMFElementDelta.ADDED)) {
            handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());
        }

        // IVRule follows the same two-level rule as units: current grandparent for ADDED, old
        // grandparent for REMOVED.
        for (IMFElementDelta delta : event.getDeltas(IVRule.class, IMFElementDelta.ADDED)) {
            handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());
        }

        for (IMFElementDelta delta : event.getDeltas(IVRule.class, IMFElementDelta.REMOVED)) {
            // As with units, the old parent is the element the rule was removed from, and its
            // parent is what the handler receives.
            handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
        }

        // IVRules goes only one level up: the current parent for ADDED and the old parent for
        // REMOVED.
        for (IMFElementDelta delta : event.getDeltas(IVRules.class, IMFElementDelta.ADDED)) {
            handler.prepareToRefresh(delta.getElement().getParentElement());
        }

        for (IMFElementDelta delta : event.getDeltas(IVRules.class, IMFElementDelta.REMOVED)) {
            // For REMOVED the delta's old parent records where the rules element was taken from.
            handler.prepareToRefresh(delta.getOldParentElement());
        }
    }

}
