/*
 * Accepts two kinds of element for the notification section. The first is a lane. The second is a
 * flow connector whose target is a user task, is not a start event, and lies in a different lane
 * from the connector. A connector with no target falls through to the lane test.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.commons.mf.IMFElement;

public class NotificationPropertySectionFilter extends BPMBulkPropertySectionFilter{
	
	@Override
	public boolean evaluateModel(IMFElement model) {
		if (model instanceof IFlowConnector){
			IFlowConnector flowConnector = (IFlowConnector)model;
			IBPMElement target = flowConnector.getTargetBPMNode();
			if (target!=null){
				if (BPMHelper.isUserTask(target) && !(target instanceof IStartEvent) && flowConnector.getLane()!=target.getLane()){
					return true;
				} else{
					return false;
				}				
			}
		}
		return model instanceof ILane;
	}

}
