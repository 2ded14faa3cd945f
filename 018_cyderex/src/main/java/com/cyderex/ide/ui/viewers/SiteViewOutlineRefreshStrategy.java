/*
 * Marks site-view outline elements for refresh when the model reports changes, adding to the
 * shared web-view marks set by the superclass. When an attribute that names another element by id
 * changes (homeSiteView, homePage, defaultPage, defaultArea), both the element it named before and
 * the one it names now are marked, each looked up through the delta's root element. Changed
 * elements of the listed kinds are marked themselves, and added or removed ones mark their parent.
 * Content units, operation units, IVRule and IVRules instead mark an ancestor, reached by walking
 * up from the element or from its old parent.
 */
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
 * Holds no state of its own; all work happens in the single override below, using only the event
 * and handler passed to it.
 */
public class SiteViewOutlineRefreshStrategy extends AbstractWebViewOutlineRefreshStrategy {

  /**
   * Each step below only adds marks to the handler it is given, after the superclass has added the
   * shared web-view ones.
   */
  @Override
  protected void refreshOutline(MFElementChangedEvent event,
      final MFRefreshHandler refreshHandler) {
    super.refreshOutline(event, refreshHandler);

    // Other attribute changes on the web model mark nothing in this loop. When homeSiteView moves
    // from id sv1 to sv2, the old value from the delta finds sv1 and the current attribute value
    // finds sv2, so both are marked.
    for (IMFElementDelta d : event.getDeltas(IWebModel.class,
        IMFElementDelta.CHANGED)) {
      if (d.isAttributeChanged("homeSiteView")) {
        refreshHandler.prepareToRefresh(d.getRootElement()
            .getElementById(d.getOldAttributeValue("homeSiteView")));
        // valueOf with "@homeSiteView" reads the attribute as it is now on the changed element,
        // while getOldAttributeValue above gives the value from before the change.
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@homeSiteView")));
      }
    }
    for (IMFElementDelta d : event.getDeltas(ISiteView.class,
        IMFElementDelta.CHANGED)) {
      // Uses the same old-and-new pattern as above, here for the site view's homePage reference.
      if (d.isAttributeChanged("homePage")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("homePage")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@homePage")));
      }
    }
    for (IMFElementDelta d : event.getDeltas(IArea.class,
        IMFElementDelta.CHANGED)) {
      if (d.isAttributeChanged("defaultPage")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("defaultPage")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@defaultPage")));
      }
      // The two checks are independent, so a single delta that changes both defaultPage and
      // defaultArea marks up to four elements: the old and the new target of each.
      if (d.isAttributeChanged("defaultArea")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("defaultArea")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@defaultArea")));
      }
    }
    // Alternatives are checked only for defaultPage; a change to any other attribute is covered
    // only by the plain CHANGED mark further down.
    for (IMFElementDelta d : event.getDeltas(IAlternative.class,
        IMFElementDelta.CHANGED)) {
      if (d.isAttributeChanged("defaultPage")) {
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getOldAttributeValue("defaultPage")));
        refreshHandler.prepareToRefresh(d.getRootElement().getElementById(
            d.getElement().valueOf("@defaultPage")));
      }
    }

    // CHANGED deltas refresh the changed element itself. A new element kind for the outline needs
    // a line here and a pair of lines below.
    refreshHandler.prepareToRefreshAll(ISiteView.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IArea.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ILink.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IOKLink.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IKOLink.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ILinkParameter.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IPage.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IMasterPage.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IOperationGroup.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IAlternative.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IContentUnit.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ISubPage.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IOperationUnit.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ISubUnit.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IProperty.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IVariable.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(IConditionExpression.class,
        IMFElementDelta.CHANGED, event);
    refreshHandler.prepareToRefreshAll(ISubVRule.class,
        IMFElementDelta.CHANGED, event);

    // IVRule gets only the CHANGED mark; its ADDED and REMOVED deltas go to the grandparent
    // loops below.
    refreshHandler.prepareToRefreshAll(IVRule.class, IMFElementDelta.CHANGED,
        event);

    // Every kind is registered for both ADDED and REMOVED, so the parent redraws its children either way.
    // IContentUnit, IOperationUnit, IVRule and IVRules are left out and handled by the loops that
    // follow.
    refreshHandler.prepareToRefreshAllParents(IArea.class,
        IMFElementDelta.ADDED, event);
    // ISiteView has a CHANGED line above but no ADDED or REMOVED pair here, so this method marks
    // no parent when a site view is added or removed.
    refreshHandler.prepareToRefreshAllParents(IArea.class,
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
    refreshHandler.prepareToRefreshAllParents(IPage.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IPage.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IMasterPage.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IMasterPage.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ISubPage.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ISubPage.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IOperationGroup.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IAlternative.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IAlternative.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ISubUnit.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IProperty.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IVariable.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IVariable.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(IConditionExpression.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(IConditionExpression.class,
        IMFElementDelta.REMOVED, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        IMFElementDelta.ADDED, event);
    refreshHandler.prepareToRefreshAllParents(ISubVRule.class,
        IMFElementDelta.REMOVED, event);

    // An added content unit marks its grandparent, not its parent. For a unit U inside P inside Q,
    // U.getParentElement() is P, P.getParentElement() is Q, and only Q is marked.
    for (IMFElementDelta d : event.getDeltas(IContentUnit.class,
        IMFElementDelta.ADDED)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
    // REMOVED deltas start from the old parent and climb one level, reaching the same depth as the
    // ADDED case.
    for (IMFElementDelta d : event.getDeltas(IContentUnit.class,
        IMFElementDelta.REMOVED)) {
      // Traced on the same tree: the delta's old parent is P, and P.getParentElement() gives Q,
      // the element the ADDED loop would have marked.
      refreshHandler.prepareToRefresh(d.getOldParentElement()
          .getParentElement());
    }
    // Operation units follow the content-unit pattern exactly: the grandparent on ADDED, and the
    // old parent's parent on REMOVED.
    for (IMFElementDelta d : event.getDeltas(IOperationUnit.class,
        IMFElementDelta.ADDED)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement()
          .getParentElement());
    }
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
    // IVRules walks only one level, so an added IVRules element marks its direct parent, unlike
    // the two-level walk used for IVRule. IVRules has no CHANGED line in this method, so these two
    // loops are its only marks here.
    for (IMFElementDelta d : event.getDeltas(IVRules.class,
        IMFElementDelta.ADDED)) {
      refreshHandler.prepareToRefresh(d.getElement().getParentElement());
    }
    for (IMFElementDelta d : event.getDeltas(IVRules.class,
        IMFElementDelta.REMOVED)) {
      // A removed IVRules element marks the old parent recorded in the delta, which is the same
      // element the ADDED loop would have reached.
      refreshHandler.prepareToRefresh(d.getOldParentElement());
    }
  }
}
