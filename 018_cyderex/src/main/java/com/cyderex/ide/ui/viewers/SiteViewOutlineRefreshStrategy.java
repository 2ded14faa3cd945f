package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebModel;

/**
 * Outline refresh for site views. It adds to the shared handling, covering reference attributes
 * that mark other elements plus the usual element and parent refreshes.
 */
public class SiteViewOutlineRefreshStrategy extends AbstractWebViewOutlineRefreshStrategy {

  @Override
  protected void refreshOutline(MFElementChangedEvent event,
      final MFRefreshHandler refreshHandler) {
    // The base strategy runs first; everything below only adds elements to refresh.
    super.refreshOutline(event, refreshHandler);

    // When a reference attribute changes, two elements are refreshed: the one named by the old id,
    // read from the delta, and the one named by the new id, read from the current attribute. Both
    // must redraw, one losing the mark and one gaining it.
    for (IMFElementDelta d : event.getDeltas(IWebModel.class,
        256)) {
      if (d.isAttributeChanged("homeSiteView")) {
        refreshHandler.prepareToRefresh(d.getRootElement()
            .getElementById(d.getOldAttributeValue("homeSiteView")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@homeSiteView")));
      }
    }
    for (IMFElementDelta d : event.getDeltas(ISiteView.class,
        256)) {
      if (d.isAttributeChanged("homePage")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("homePage")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@homePage")));
      }
    }
    // Areas hold two such references, checked independently, so one delta can queue up to four
    // elements.
    for (IMFElementDelta d : event.getDeltas(IArea.class,
        256)) {
      if (d.isAttributeChanged("defaultPage")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("defaultPage")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@defaultPage")));
      }
      if (d.isAttributeChanged("defaultArea")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("defaultArea")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@defaultArea")));
      }
    }
    // Alternatives hold only the defaultPage reference.
    for (IMFElementDelta d : event.getDeltas(IAlternative.class,
        256)) {
      if (d.isAttributeChanged("defaultPage")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("defaultPage")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@defaultPage")));
      }
    }

    // Kind-256 deltas refresh the changed element itself. A new element kind for the outline needs
    // a line here and a pair of lines below.
    refreshHandler.prepareToRefreshAll(ISiteView.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IArea.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ILink.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IOKLink.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IKOLink.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ILinkParameter.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IPage.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IMasterPage.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IOperationGroup.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IAlternative.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IContentUnit.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ISubPage.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IOperationUnit.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ISubUnit.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IProperty.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IVariable.class,
        256, event);
    refreshHandler.prepareToRefreshAll(IConditionExpression.class,
        256, event);
    refreshHandler.prepareToRefreshAll(ISubVRule.class,
        256, event);

    // IVRule gets only the kind-256 mark; its kind-1 and kind-16 deltas go to the grandparent
    // loops below.
    refreshHandler.prepareToRefreshAll(IVRule.class, 256,
        event);

    // Every kind is registered for both 1 and 16, so the parent redraws its children either way.
    // IContentUnit, IOperationUnit, IVRule and IVRules are left out and handled by the loops that
    // follow.
    refreshHandler.prepareToRefreshAllParents(IArea.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IArea.class,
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
    refreshHandler.prepareToRefreshAllParents(IPage.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IPage.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IMasterPage.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IMasterPage.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ISubPage.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ISubPage.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IAlternative.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IAlternative.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IVariable.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IVariable.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(IConditionExpression.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(IConditionExpression.class,
        16, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        1, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        16, event);

    // Content units refresh the element two levels up, not their direct parent.
    for (IMFElementDelta d : event.getDeltas(IContentUnit.class,
        1)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
    // Kind-16 deltas start from the old parent and climb one level, reaching the same depth as the
    // kind-1 case.
    for (IMFElementDelta d : event.getDeltas(IContentUnit.class,
        16)) {
      refreshHandler.prepareToRefresh(d.getOldParentElement()
          .getParentElement());
    }
    // Operation units follow the same two-level rule as content units.
    for (IMFElementDelta d : event.getDeltas(IOperationUnit.class,
        1)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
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
