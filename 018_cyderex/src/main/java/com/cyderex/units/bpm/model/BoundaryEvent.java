/*
 * Models an event attached to the boundary of an activity; its parent node is that host activity.
 * At construction it decides what firing does to the host: abort, cancel, complete, or none of
 * these. getLane and getActivity cast the parent, so the parent must be an Activity.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class BoundaryEvent extends Activity {
	
	private boolean cancelActivity;
	private boolean abortActivity;
	private boolean completeActivity;
	
	protected BoundaryEvent(Element event, BPMNode parentNode,
			Map localMap, Map globalMap, RTXManager rtx)
			throws RTXException {
		super(event, parentNode, localMap, globalMap, rtx);
		// Event type sets the outcome: "catcherror" aborts and "catchcancel" cancels. Any other
		// type uses activityStatus, which defaults to "cancelled". A conditional catch with no
		// FlowConnector is forced to "active", so all three flags stay false.
		String activityStatus = StringUtils.defaultIfEmpty(getAttribute("activityStatus"), "cancelled");
		if("catchconditional".equals(getType()) && event.selectSingleNode("FlowConnector") == null) {
			activityStatus = "active";
		}
		if("catcherror".equals(getType())) {
			abortActivity = true;
		} else if("catchcancel".equals(getType())) {
			cancelActivity = true;
		} else {
			cancelActivity = "cancelled".equals(activityStatus);
			completeActivity = "completed".equals(activityStatus);
		}	
	}
	
	public Lane getLane() {
		return getActivity().getLane();
	}
	
	public Activity getActivity() {
		return (Activity)parentNode;
	}
	
	public boolean cancelActivity() {
		return cancelActivity;
	}
	
	public boolean abortActivity() {
		return abortActivity;
	}
	
	public boolean completeActivity() {
		return completeActivity;
	}
	
	public String toString() {
		return new StringBuffer(
				String.valueOf(getName()))
				.append("[id:").append(getId()).append("]")
				.append("[")
				.append("boundaryEventType").append(":")
				.append(getType())
				.append("]").toString();
	}
}
