package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Wraps a subprocess model or an abstract event model to expose methods to get
 * information about how link the process with another process
 * 
 */
public class LinkedProcess extends BPMElement {

	/**
	 * The target event model
	 */
	private Activity targetEventModel;

	/**
	 * The target events
	 */
	private Set targetEvents;

	/**
	 * The source event model
	 */
	private Activity sourceeventModel;

	/**
	 * The target process
	 */
	private Process targetProcessModel;

	/**
	 * The multi instance policy for the subprocess
	 */
	private String multiInstance;

	/**
	 * The multi instance while condition (used for Loop policy)
	 */
	private String whileCondition;

	/**
	 * The multi instance count parameter model
	 */
	private Parameter countParameter;

	/**
	 * If evaluate once
	 */
	private boolean useValueForCount;

	/**
	 * If repeat before
	 */
	private boolean evaluateBefore;

	/**
	 * If export notes
	 */
	private boolean exportNotes;

	/**
	 * If import notes
	 */
	private boolean importNotes;

	/**
	 * If export attachments
	 */
	private boolean exportAttachments;

	/**
	 * If import attachments
	 */
	private boolean importAttachments;

	/**
	 * Subprocess constructor
	 * 
	 * @param activityModel The activity model of the subprocess
	 * @param rtx The RTX manager
	 * @throws RTXException
	 */
	public LinkedProcess(Activity activityModel, RTXManager rtx) throws RTXException {
		super(activityModel.element, rtx);

		this.sourceeventModel = activityModel;
		this.targetEvents = new LinkedHashSet();
		String type = activityModel.getType();
		// A subprocess targets every start event of the process found by targetId;
		// targetEventModel stays null, so the target counts as dynamic.
		if ("subprocess".equals(type)) {
			this.targetProcessModel = (Process) activityModel.getByUUID(getAttribute("targetId"));
			this.targetEvents.addAll(targetProcessModel.getStartEvents());
		}
		else {
			// Message events prefer the MessageFlow target and fall back to the targetId UUID; if
			// neither resolves, construction fails.
			if ("throwmessage".equals(type) || "endmessage".equals(type)) {
				this.targetEventModel = (Activity) activityModel.getNodeById(element.valueOf("MessageFlow/@to"));

			}
			if (this.targetEventModel == null) {
				this.targetEventModel = (Activity) activityModel.getByUUID(getAttribute("targetId"));
			}
			if (this.targetEventModel == null) {
				throw new RTXException(new StringBuffer().append("Unable to determine the target envent info for '")
						.append(activityModel).append("'").toString());
			}
			this.targetProcessModel = this.targetEventModel.getProcess();

			this.targetEvents.add(targetEventModel);
		}
		this.targetEvents = makeUnmodifiable(targetEvents);
		if ("throwmessage".equals(type) || "endmessage".equals(type)) {
			Activity msgFlowTarget = (Activity) activityModel.getNodeById(element.valueOf("MessageFlow/@to"));
			if (msgFlowTarget != null) {
				this.targetEventModel = msgFlowTarget;
			}
		}
		this.multiInstance = getAttribute("multiInstance");
		this.whileCondition = element.valueOf("Expression");
		// The count parameter is looked up by id in the source activity's process.
		this.countParameter = (Parameter) activityModel.getProcess().getNodeById(getAttribute("countParameter"));
		this.useValueForCount = "true".equals(getAttribute("useValueForCount"));
		// A missing testTime counts as "before"; any value other than "before" means the condition
		// is tested after.
		this.evaluateBefore = "before".equals(StringUtils.defaultIfEmpty(getAttribute("testTime"), "before"));
		this.exportNotes = "true".equals(getAttribute("exportNotes"));
		this.importNotes = "true".equals(getAttribute("importNotes"));
		this.exportAttachments = "true".equals(getAttribute("exportAttachments"));
		this.importAttachments = "true".equals(getAttribute("importAttachments"));

		// Registration comes after every field is set, so the target events receive a fully built
		// object.
		for (Iterator iterator = targetEvents.iterator(); iterator.hasNext();) {
			Activity eventModel = (Activity) iterator.next();
			eventModel.registerIncomingLinkedProcess(this);
		}
	}

	/**
	 * @return The source event model
	 */
	public Activity getSourceEvent() {
		return this.sourceeventModel;
	}

	/**
	 * @return The target event model
	 */
	public Activity getTargetEvent(String eventId) {
		// A blank id gives the fixed target event, which is null for a subprocess; any other id is
		// looked up in the target process.
		if (StringUtils.isBlank(eventId)) {
			return this.targetEventModel;
		}
		else {
			return (Activity) this.targetProcessModel.getNodeById(eventId);
		}
	}

	/**
	 * @return The target events that starts a sub process
	 */
	public Set getTargetEvents() {
		return this.targetEvents;
	}

	/**
	 * @return The subprocess target process model
	 */
	public Process getTargetProcess() {
		return this.targetProcessModel;
	}

	/**
	 * @return If the process is activated as 'Loop' iterator policy
	 */
	public boolean isLoopMultiInstance() {
		return this.multiInstance.equals("loop");
	}

	/**
	 * @return If the process is activated as 'parallel' iterator policy
	 */
	public boolean isParallelMultiInstance() {
		return this.multiInstance.equals("parallel");
	}

	/**
	 * @return If the process is activated as 'serial' iterator policy
	 */
	public boolean isSerialMultiInstance() {
		return this.multiInstance.equals("serial");
	}

	/**
	 * @return The while condition expression (used for 'Loop' multi instance)
	 */
	public String getWhileCondition() {
		return this.whileCondition;
	}

	/**
	 * @return if the loop condition is tested before each iteration
	 */
	public boolean evaluateBefore() {
		return evaluateBefore;
	}

	/**
	 * @return The countParameter
	 */
	public Parameter getCountParameter() {
		return countParameter;
	}

	/**
	 * @return The useValueForCount
	 */
	public boolean useValueForCount() {
		return useValueForCount;
	}

	/**
	 * @return If the target event is dynamic
	 */
	public boolean isTargetEventDynamic() {
		// True exactly when no fixed target event was set, as for subprocesses.
		if (targetEventModel == null) {
			return true;
		}
		return false;
	}

	/**
	 * @return the exportNotes
	 */
	public boolean exportNotes() {
		return exportNotes;
	}

	/**
	 * @return the importNotes
	 */
	public boolean importNotes() {
		return importNotes;
	}

	/**
	 * @return the exportAttachments
	 */
	public boolean exportAttachments() {
		return exportAttachments;
	}

	/**
	 * @return the importAttachments
	 */
	public boolean importAttachments() {
		return importAttachments;
	}

	/**
	 * @return String representation of this node
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The target event is preferred, then the target process.
		if (targetEventModel != null) {
			buf.append(targetEventModel.toString());
		}
		else if (targetProcessModel != null) {
			buf.append(targetProcessModel.toString());
		}
		else {
			buf.append(super.toString());
		}
		if (!StringUtils.isBlank(multiInstance)) {
			buf.append(new StringBuffer().append("[multiInstance:").append(multiInstance).append("]").toString());
		}
		if (isLoopMultiInstance()) {
			buf.append(new StringBuffer().append("[whileCondition:").append(whileCondition).append("]").toString());
		}
		return buf.toString();
	}
}
