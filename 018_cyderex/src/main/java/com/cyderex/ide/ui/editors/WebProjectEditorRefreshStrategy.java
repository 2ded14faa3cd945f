/*
 * Chooses which model elements must be refreshed after a web-model change event and queues them on
 * the refresh handler. A change to the home site view refreshes both the old and the new site
 * view. Changed data models and views are refreshed one by one. Adding or removing a view
 * refreshes the whole root element.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;

public class WebProjectEditorRefreshStrategy extends
		AbstractEditorRefreshStrategy {

	public void refresh(MFElementChangedEvent event, MFRefreshHandler handler) {
		for (IMFElementDelta delta : event.getDeltas(IWebModel.class,
				IMFElementDelta.CHANGED)) {
			// The old and new site views are looked up by the old attribute value and the current
			// "@homeSiteView" value, so both the view that loses the home role and the one that
			// gains it are refreshed.
			if (delta.isAttributeChanged("homeSiteView")) {
				handler.prepareToRefresh(delta.getRootElement().getElementById(
						delta.getOldAttributeValue("homeSiteView")));
				handler.prepareToRefresh(delta.getRootElement().getElementById(
						delta.getElement().valueOf("@homeSiteView")));
			}
		}

		handler.prepareToRefreshAll(IDataModel.class, IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(ISiteView.class, IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IServiceView.class, IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IModuleView.class, IMFElementDelta.CHANGED, event);

		// Adding or removing a site, service or module view refreshes the root element rather than
		// the view itself, so each such delta queues the root.
		for (IMFElementDelta delta : event.getDeltas(ISiteView.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getRootElement());
		}

		for (IMFElementDelta delta : event.getDeltas(IServiceView.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getRootElement());
		}

		for (IMFElementDelta delta : event.getDeltas(IModuleView.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getRootElement());
		}

		for (IMFElementDelta delta : event.getDeltas(ISiteView.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getRootElement());
		}

		for (IMFElementDelta delta : event.getDeltas(IServiceView.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getRootElement());
		}

		for (IMFElementDelta delta : event.getDeltas(IModuleView.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getRootElement());
		}

	}

	/**
	 * Returns false for every element and event, so this strategy never asks for a title refresh.
	 */
	public boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
		return false;
	}

}
