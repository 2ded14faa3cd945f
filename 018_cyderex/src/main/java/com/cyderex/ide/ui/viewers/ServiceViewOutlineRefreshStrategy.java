package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;

/**
 * Outline refresh for service views. It adds to the shared web-view handling: every service-view
 * element kind listed is refreshed on kind-256 deltas, and its parent on kind-1 and kind-16
 * deltas.
 */
public class ServiceViewOutlineRefreshStrategy extends AbstractWebViewOutlineRefreshStrategy {

  @Override
  protected void refreshOutline(MFElementChangedEvent event,
      MFRefreshHandler refreshHandler) {
    // The base strategy runs first, so every mark below adds to what it has already queued and
    // replaces none of it.
    super.refreshOutline(event, refreshHandler);

    // Kind-256 deltas refresh the changed element itself. Each new element kind shown in the
    // outline needs a line here and a pair of lines below.
    refreshHandler.prepareToRefreshAll(IServiceView.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IPort.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IJob.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ITrigger.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ILink.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IOKLink.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IKOLink.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ILinkParameter.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IOperationGroup.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IOperationUnit.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ISubUnit.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IProperty.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ISubVRule.class,
        256, event);

    // Every kind is registered for both 1 and 16; dropping either leaves the parent's children
    // stale for that change. IOperationUnit, IVRule and IVRules are left out here and handled by
    // the loops at the end.
    refreshHandler.prepareToRefreshAllParents(IPort.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IPort.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IJob.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IJob.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ITrigger.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ITrigger.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ILink.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ILink.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IOKLink.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IOKLink.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IKOLink.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IKOLink.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ILinkParameter.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ILinkParameter.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        16, event);

    // IVRule gets only the kind-256 mark; its kind-1 and kind-16 deltas go to the grandparent
    // loops below.
    refreshHandler.prepareToRefreshAll(IVRule.class, 256,
        event);

    // Operation units refresh the element two levels up, not their direct parent.
    for (IMFElementDelta d : event.getDeltas(IOperationUnit.class,
        1)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
    // A kind-16 delta reads the old parent instead of the current one, then climbs one level,
    // reaching the same depth as the kind-1 case.
    for (IMFElementDelta d : event.getDeltas(IOperationUnit.class,
        16)) {
      refreshHandler.prepareToRefresh(d.getOldParentElement()
          .getParentElement());
    }
    for (IMFElementDelta d : event.getDeltas(IVRule.class,
        1)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
    for (IMFElementDelta d : event.getDeltas(IVRule.class,
        16)) {
      refreshHandler.prepareToRefresh(d.getOldParentElement()
          .getParentElement());
    }
    // IVRules climbs only one level, one fewer than IVRule.
    for (IMFElementDelta d : event.getDeltas(IVRules.class,
        1)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement());
    }
    for (IMFElementDelta d : event.getDeltas(IVRules.class,
        16)) {
      refreshHandler.prepareToRefresh(d.getOldParentElement());
    }
  }
}
