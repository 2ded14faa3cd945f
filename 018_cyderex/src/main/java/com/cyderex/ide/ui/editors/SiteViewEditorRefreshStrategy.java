/*
 * Decides which elements of the site-view editor must be redrawn after a model change event, and
 * whether an element's title needs refreshing. refresh first lets the superclass handle the event.
 * It then scans changed deltas for attributes that refer to other elements by id (home site view,
 * home page, default page, default area) and hands both the previously referenced and the newly
 * referenced element to the refresh handler, so the element that lost the reference and the one
 * that gained it are both redrawn. It also queues a page when it gains its first or loses its last
 * custom link propagation. refreshTitle applies the same old/new home site view test, plus a check
 * on the protected attribute.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;

import java.util.Set;

public class SiteViewEditorRefreshStrategy extends
        AbstractWebViewEditorRefreshStrategy {

    // || Override ||----------------------------------------------------------

    @Override
    public void refresh(MFElementChangedEvent event,
            MFRefreshHandler refreshHandler) {
        // Superclass handling runs first; the loops below only add further elements to prepare for
        // refresh.
        super.refresh(event, refreshHandler);

        Set<IMFElementDelta> allWebModelDeltas = event.getDeltas(
                IWebModel.class, IMFElementDelta.CHANGED);
        for (IMFElementDelta d : allWebModelDeltas) {
            if (d.isAttributeChanged("homeSiteView")) {
                IMFElement el = d.getElement();
                // The old attribute value is an element id, resolved against the delta's root
                // element, so the previous home site view is looked up in the current model.
                IMFElement oldValue = d
                        .getRootElement()
                        .getElementById(d.getOldAttributeValue("homeSiteView"));
                refreshHandler.prepareToRefresh(oldValue);

                // The new id is read from the element's current attribute with the "@name" path
                // form, the same form every loop below uses.
                IMFElement newValue = d.getRootElement().getElementById(
                        el.valueOf("@homeSiteView"));
                refreshHandler.prepareToRefresh(newValue);
            }
        }

        for (IMFElementDelta d : event.getDeltas(ISiteView.class, IMFElementDelta.CHANGED)) {
            if (d.isAttributeChanged("homePage")) {
                IMFElement el = d.getElement();
                IMFElement oldValue = d.getRootElement().getElementById(
                        d.getOldAttributeValue("homePage"));
                refreshHandler.prepareToRefresh(oldValue);

                IMFElement newValue = d.getRootElement().getElementById(
                        el.valueOf("@homePage"));
                refreshHandler.prepareToRefresh(newValue);
            }
        }

        // An area is checked for defaultPage and defaultArea independently, so a delta that
        // changes both queues up to four elements.
        for (IMFElementDelta d : event.getDeltas(IArea.class, IMFElementDelta.CHANGED)) {
            if (d.isAttributeChanged("defaultPage")) {
                IMFElement el = d.getElement();
                IMFElement oldValue = d.getRootElement().getElementById(
                        d.getOldAttributeValue("defaultPage"));
                refreshHandler.prepareToRefresh(oldValue);

                IMFElement newValue = d.getRootElement().getElementById(
                        el.valueOf("@defaultPage"));
                refreshHandler.prepareToRefresh(newValue);
            }

            if (d.isAttributeChanged("defaultArea")) {
                IMFElement el = d.getElement();
                IMFElement oldValue = d.getRootElement().getElementById(
                        d.getOldAttributeValue("defaultArea"));
                refreshHandler.prepareToRefresh(oldValue);

                IMFElement newValue = d.getRootElement().getElementById(
                        el.valueOf("@defaultArea"));
                refreshHandler.prepareToRefresh(newValue);
            }
        }

        for (IMFElementDelta d : event.getDeltas(IAlternative.class, IMFElementDelta.CHANGED)) {
            if (d.isAttributeChanged("defaultPage")) {
                IMFElement el = d.getElement();
                IMFElement oldValue = d.getRootElement().getElementById(
                        d.getOldAttributeValue("defaultPage"));
                refreshHandler.prepareToRefresh(oldValue);

                IMFElement newValue = d.getRootElement().getElementById(
                        el.valueOf("@defaultPage"));
                refreshHandler.prepareToRefresh(newValue);
            }
        }

        // first custom link propagation added to a page
        for (IMFElementDelta delta : event.getDeltas(
                ICustomLinkPropagations.class, IMFElementDelta.ADDED)) {
            // An added propagation's page is its current parent. size() == 1 after the add means
            // this was the first one: a page going from 0 to 1 propagations is queued, one going
            // from 2 to 3 is not.
            IGenericPage page = (IGenericPage) delta.getElement()
                    .getParentElement();
            if (page != null && page.getCustomLinkPropagations().size() == 1) {
                refreshHandler.prepareToRefresh(page);
            }
        }

        // last custom link propagation removed from a page
        for (IMFElementDelta delta : event.getDeltas(
                ICustomLinkPropagations.class, IMFElementDelta.REMOVED)) {
            // A removed element is reached through its old parent. A size of 0 means the removal
            // left the page empty, as when going from 1 to 0.
            IGenericPage page = (IGenericPage) delta.getOldParentElement();
            if (page != null && page.getCustomLinkPropagations().size() == 0) {
                refreshHandler.prepareToRefresh(page);
            }
        }
    }

    /**
     * Returns true if the superclass does, if elem is the old or new home site view of a changed
     * web model, or if elem's own delta changed its protected attribute, and false otherwise.
     */
    @Override
    public final boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
        boolean refresh = super.refreshTitle(elem, event);
        if (refresh) {
            return true;
        }

        for (IMFElementDelta delta : event.getDeltas(IWebModel.class, IMFElementDelta.CHANGED)) {
            if (delta.isAttributeChanged("homeSiteView")) {
                Object oldValue = delta
                        .getRootElement()
                        .getElementById(
                                delta.getOldAttributeValue("homeSiteView"));
                // The comparison is by identity, so it matches only the exact instance the id
                // resolves to.
                if (elem == oldValue) {
                    return true;
                }
                Object newValue = delta.getRootElement().getElementById(
                        delta.getElement().valueOf("@homeSiteView"));
                if (elem == newValue) {
                    return true;
                }
            }
        }

        // A null delta is skipped, so an element untouched by this event falls through to false.
        IMFElementDelta delta=event.getDelta(elem);
        if( delta!=null ){
            if (delta.isAttributeChanged("protected")) {
                return true;
            }
        }
        return false;
    }
}
