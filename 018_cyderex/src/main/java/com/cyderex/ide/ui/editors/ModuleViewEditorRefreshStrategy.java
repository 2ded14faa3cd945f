/*
 * Extends the web view refresh so that when a reference attribute changes, both the element it
 * used to point at and the one it points at now are prepared for refresh. It covers defaultPage on
 * alternatives and contentPage on hybrid modules, and runs after the inherited refresh.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IHybridModule;

/**
 * A refresh strategy for the ModuleView editor.
 */
public class ModuleViewEditorRefreshStrategy extends
		AbstractWebViewEditorRefreshStrategy {

	@Override
	public void refresh(MFElementChangedEvent event, MFRefreshHandler handler) {

		super.refresh(event, handler);

		// Only CHANGED deltas matter; the old id comes from the delta's old attribute value and
		// the new one from the element's current @defaultPage value.
		for (IMFElementDelta delta : event.getDeltas(IAlternative.class,
				IMFElementDelta.CHANGED)) {
			if (delta.isAttributeChanged("defaultPage")) {
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getOldAttributeValue("defaultPage")));
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getElement().valueOf("@defaultPage")));
			}
		}
		for (IMFElementDelta delta : event.getDeltas(IHybridModule.class,
				IMFElementDelta.CHANGED)) {
			if (delta.isAttributeChanged("contentPage")) {
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getOldAttributeValue("contentPage")));
				handler.prepareToRefresh(delta.getRootElement()
						.getElementById(
								delta.getElement().valueOf("@contentPage")));
			}
		}

	}

}
