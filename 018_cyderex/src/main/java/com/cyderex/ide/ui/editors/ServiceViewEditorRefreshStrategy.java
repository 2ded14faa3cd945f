/*
 * Adds service view refresh targets after the inherited web view refresh. Added, changed and
 * removed triggers refresh the trigger's parent. A changed secure attribute on a service view or a
 * port refreshes both the element it used to reference and the one it references now.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ITrigger;

/**
 * A refresh strategy for the ServiceView editor.
 */
public class ServiceViewEditorRefreshStrategy extends
		AbstractWebViewEditorRefreshStrategy {

	@Override
	public void refresh(MFElementChangedEvent event, MFRefreshHandler handler) {

		// The inherited refresh runs first, and these targets are prepared in addition to its own.
		super.refresh(event, handler);

		// For trigger deltas of CHANGED and ADDED, the trigger's current parent is refreshed.
		for (IMFElementDelta delta : event.getDeltas(ITrigger.class,
				IMFElementDelta.CHANGED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement());
		}
		for (IMFElementDelta delta : event.getDeltas(ITrigger.class,
				IMFElementDelta.ADDED)) {
			handler.prepareToRefresh(delta.getElement().getParentElement());
		}
		// For REMOVED, the old parent is refreshed instead of the current one.
		for (IMFElementDelta delta : event.getDeltas(ITrigger.class,
				IMFElementDelta.REMOVED)) {
			handler.prepareToRefresh(delta.getOldParentElement());
		}
		// The secure value is used as an element id: the old value is looked up from the delta and
		// the new one from the element's current @secure attribute.
		for (IMFElementDelta delta : event.getDeltas(IServiceView.class,
				IMFElementDelta.CHANGED)) {
			if(delta.isAttributeChanged("secure")){
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getOldAttributeValue("secure")));
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getElement().valueOf("@secure")));
			}
		}
		// Ports are handled in exactly the same way as service views.
		for (IMFElementDelta delta : event.getDeltas(IPort.class,
				IMFElementDelta.CHANGED)) {
			if(delta.isAttributeChanged("secure")){
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getOldAttributeValue("secure")));
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getElement().valueOf("@secure")));
			}
		}		
	}

}
