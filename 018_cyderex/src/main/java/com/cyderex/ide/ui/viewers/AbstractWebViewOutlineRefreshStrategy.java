/*
 * Extends the outline refresh for changes to the "gr:icon" attribute. When the changed element is
 * a generic module, the module and every element the moduleIdRef key finds for its id are queued
 * for refresh. Other deltas are not handled by this override.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IGenericModule;

import java.util.List;

public abstract class AbstractWebViewOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {

	@Override
	protected void refreshOutline(MFElementChangedEvent event,
			MFRefreshHandler handler) {
		for (IMFElementDelta delta : event.getDeltasByAttributeName("gr:icon")) {
			IMFElement elem = delta.getElement();
			if (elem instanceof IGenericModule) {
				handler.prepareToRefresh(elem);
				String id = elem.valueOf("@id");
				// The module id is placed inside single quotes in the key() expression.
				List<IMFElement> moduleInstances = elem.selectElements("key('moduleIdRef','" + id + "')");
				for (IMFElement mi : moduleInstances) {
					handler.prepareToRefresh(mi);
				}
			}
		}
	
	}

}
