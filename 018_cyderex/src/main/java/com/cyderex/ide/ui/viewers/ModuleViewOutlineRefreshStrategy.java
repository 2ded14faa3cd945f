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

/**
 * Module-view outline refresh. It builds on the web-view strategy and adds module, link, unit,
 * page and validation-rule types.
 */
public class ModuleViewOutlineRefreshStrategy extends AbstractWebViewOutlineRefreshStrategy {
    @Override
    protected void refreshOutline(MFElementChangedEvent event, MFRefreshHandler handler) {
        // The base handling runs first, and the refreshes below are added on top of it.
        super.refreshOutline(event, handler);

        // Kind 256 refreshes the changed element's own node.
        handler.prepareToRefreshAll(IArea.class, 256, event);
        handler.prepareToRefreshAll(IModulePackage.class, 256, event);
        handler.prepareToRefreshAll(IModuleView.class, 256, event);
        handler.prepareToRefreshAll(IContentModule.class, 256, event);
        handler.prepareToRefreshAll(IOperationModule.class, 256, event);
        handler.prepareToRefreshAll(IHybridModule.class, 256, event);

        handler.prepareToRefreshAll(ILink.class, 256, event);
        handler.prepareToRefreshAll(IOKLink.class, 256, event);
        handler.prepareToRefreshAll(IKOLink.class, 256, event);
        handler.prepareToRefreshAll(ILinkParameter.class, 256, event);
        handler.prepareToRefreshAll(IOperationGroup.class, 256, event);
        handler.prepareToRefreshAll(IAlternative.class, 256, event);

        handler.prepareToRefreshAll(IContentUnit.class, 256, event);
        handler.prepareToRefreshAll(IOperationUnit.class, 256, event);
        handler.prepareToRefreshAll(ISubUnit.class, 256, event);

        handler.prepareToRefreshAll(IPage.class, 256, event);
        handler.prepareToRefreshAll(IMasterPage.class, 256, event);
        handler.prepareToRefreshAll(ISubPage.class, 256, event);
        handler.prepareToRefreshAll(IProperty.class, 256, event);
        handler.prepareToRefreshAll(IVariable.class, 256, event);
        handler.prepareToRefreshAll(IConditionExpression.class, 256, event);
        handler.prepareToRefreshAll(ISubVRule.class, 256, event);
        handler.prepareToRefreshAll(IVRule.class, 256, event);

        // Kinds 1 and 16 refresh the parent. Content units, operation units and IVRule are left
        // out here and handled by the loops below.
        handler.prepareToRefreshAllParents(IModulePackage.class, 1, event);
        handler.prepareToRefreshAllParents(IModulePackage.class, 16, event);
        handler.prepareToRefreshAllParents(IArea.class, 1, event);
        handler.prepareToRefreshAllParents(IArea.class, 16, event);
        handler.prepareToRefreshAllParents(IContentModule.class, 1, event);
        handler.prepareToRefreshAllParents(IContentModule.class, 16, event);
        handler.prepareToRefreshAllParents(IOperationModule.class, 1, event);
        handler.prepareToRefreshAllParents(IOperationModule.class, 16, event);
        handler.prepareToRefreshAllParents(IHybridModule.class, 1, event);
        handler.prepareToRefreshAllParents(IHybridModule.class, 16, event);

        handler.prepareToRefreshAllParents(ILink.class, 1, event);
        handler.prepareToRefreshAllParents(ILink.class, 16, event);
        handler.prepareToRefreshAllParents(IOKLink.class, 1, event);
        handler.prepareToRefreshAllParents(IOKLink.class, 16, event);
        handler.prepareToRefreshAllParents(IKOLink.class, 1, event);
        handler.prepareToRefreshAllParents(IKOLink.class, 16, event);
        handler.prepareToRefreshAllParents(ILinkParameter.class, 1, event);
        handler.prepareToRefreshAllParents(ILinkParameter.class, 16, event);
        handler.prepareToRefreshAllParents(IOperationGroup.class, 1, event);
        handler.prepareToRefreshAllParents(IOperationGroup.class, 16, event);
        handler.prepareToRefreshAllParents(IAlternative.class, 1, event);
        handler.prepareToRefreshAllParents(IAlternative.class, 16, event);

        handler.prepareToRefreshAllParents(ISubUnit.class, 1, event);
        handler.prepareToRefreshAllParents(ISubUnit.class, 16, event);

        handler.prepareToRefreshAllParents(IPage.class, 1, event);
        handler.prepareToRefreshAllParents(IPage.class, 16, event);
        handler.prepareToRefreshAllParents(IMasterPage.class, 1, event);
        handler.prepareToRefreshAllParents(IMasterPage.class, 16, event);
        handler.prepareToRefreshAllParents(ISubPage.class, 1, event);
        handler.prepareToRefreshAllParents(ISubPage.class, 16, event);
        handler.prepareToRefreshAllParents(IProperty.class, 1, event);
        handler.prepareToRefreshAllParents(IProperty.class, 16, event);
        handler.prepareToRefreshAllParents(IVariable.class, 1, event);
        handler.prepareToRefreshAllParents(IVariable.class, 16, event);
        handler.prepareToRefreshAllParents(IConditionExpression.class, 1, event);
        handler.prepareToRefreshAllParents(IConditionExpression.class, 16, event);
        handler.prepareToRefreshAllParents(ISubVRule.class, 1, event);
        handler.prepareToRefreshAllParents(ISubVRule.class, 16, event);

        // For kind 16 the refresh goes two levels up, to the old parent's parent. The immediate
        // container is skipped.
        for (IMFElementDelta delta : event.getDeltas(IContentUnit.class, 16)) {
            handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IOperationUnit.class, 16)) {
            handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
        }

        // For kind 1 the refresh goes to the current grandparent, the same level that the kind-16
        // loops reach.
        for (IMFElementDelta delta : event.getDeltas(IContentUnit.class, 1)) {
            handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());
        }
        for (IMFElementDelta delta : event.getDeltas(IOperationUnit.class, 1)) {
            handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());
        }

        // IVRule follows the same two-level rule as units: current grandparent for kind 1, old
        // grandparent for kind 16.
        for (IMFElementDelta delta : event.getDeltas(IVRule.class, 1)) {
            handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());
        }

        for (IMFElementDelta delta : event.getDeltas(IVRule.class, 16)) {
            handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
        }

        // IVRules goes only one level up: the current parent for kind 1 and the old parent for
        // kind 16.
        for (IMFElementDelta delta : event.getDeltas(IVRules.class, 1)) {
            handler.prepareToRefresh(delta.getElement().getParentElement());
        }

        for (IMFElementDelta delta : event.getDeltas(IVRules.class, 16)) {
            handler.prepareToRefresh(delta.getOldParentElement());
        }
    }

}
