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
 * element kind listed is refreshed on CHANGED deltas, and its parent on ADDED and REMOVED
 * deltas.
 */
public class ServiceViewOutlineRefreshStrategy extends AbstractWebViewOutlineRefreshStrategy {

  @Override
  protected void refreshOutline(MFElementChangedEvent event,
      MFRefreshHandler refreshHandler) {
    // The base strategy runs first, so every mark below adds to what it has already queued and
    // replaces none of it.
    super.refreshOutline(event, refreshHandler);

    // CHANGED deltas refresh the changed element itself. Each new element kind shown in the
    // outline needs a line here and a pair of lines below.
    refreshHandler.prepareToRefreshAll(IServiceView.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IPort.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IJob.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ITrigger.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ILink.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IOKLink.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IKOLink.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ILinkParameter.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IOperationGroup.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IOperationUnit.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ISubUnit.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IProperty.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ISubVRule.class,
        IMFElementDelta.CHANGED, event);

    // Every kind is registered for both ADDED and REMOVED; dropping either leaves the parent's children
    // stale for that change. IOperationUnit, IVRule and IVRules are left out here and handled by
    // the loops at the end.
    refreshHandler.prepareToRefreshAllParents(IPort.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IPort.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IJob.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IJob.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ITrigger.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ITrigger.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ILink.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ILink.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IOKLink.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IOKLink.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IKOLink.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IKOLink.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ILinkParameter.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ILinkParameter.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        IMFElementDelta.REMOVED, event);

    // IVRule gets only the CHANGED mark; its ADDED and REMOVED deltas go to the grandparent
    // loops below.
    refreshHandler.prepareToRefreshAll(IVRule.class, IMFElementDelta.CHANGED,
        event);

    // Operation units refresh the element two levels up, not their direct parent.
    for (IMFElementDelta d : event.getDeltas(IOperationUnit.class,
        IMFElementDelta.ADDED)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
    // A REMOVED delta reads the old parent instead of the current one, then climbs one level,
    // reaching the same depth as the ADDED case.
    for (IMFElementDelta d : event.getDeltas(IOperationUnit.class,
        IMFElementDelta.REMOVED)) {
      refreshHandler.prepareToRefresh(d.getOldParentElement()
          .getParentElement());
    }
    for (IMFElementDelta d : event.getDeltas(IVRule.class,
        IMFElementDelta.ADDED)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
    for (IMFElementDelta d : event.getDeltas(IVRule.class,
        IMFElementDelta.REMOVED)) {
      refreshHandler.prepareToRefresh(d.getOldParentElement()
          .getParentElement());
    }
    // IVRules climbs only one level, one fewer than IVRule.
    for (IMFElementDelta d : event.getDeltas(IVRules.class,
        IMFElementDelta.ADDED)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement());
    }
    for (IMFElementDelta d : event.getDeltas(IVRules.class,
        IMFElementDelta.REMOVED)) {
      refreshHandler.prepareToRefresh(d.getOldParentElement());
    }
  }
}
