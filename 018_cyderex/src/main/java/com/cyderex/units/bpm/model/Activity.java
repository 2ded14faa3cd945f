/*
 * Builds one process activity from its XML element and classifies it by tag into a type and an
 * execution mode ("service", "user" or "manual") that the rest of the engine queries. The
 * constructor resolves condition parameters, module ids, distribution and rollback policies,
 * boundary events, a first type and triggers. postInit then re-derives the type, may reclassify it
 * depending on whether referenced nodes exist, fills execution, builds couplings and signal
 * wiring, and registers the activity with its process. Flow connectors arrive through
 * registerFlowConnector and feed the promotion check in postInit and the cached previous, next and
 * reachable activity lists.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class Activity extends BPMNode {
	/**
	 * Maps XML tag names to internal type strings; tags mapped to null, and tags absent from the
	 * map, become "intermediate" when an instance resolves its type.
	 */
	protected static final Map TAG_TYPE_MAPPING = new HashMap();
	/**
	 * Child elements whose tag is in this set are built as BoundaryEvent objects by the
	 * constructor, in document order.
	 */
	protected static final Set BOUNDARY_EVENT_TAGS = new HashSet();
	/**
	 * Types whose execution is forced to "service" in postInit when no earlier step has already
	 * set an execution.
	 */
	protected static final Set SERVICE_TYPES = new HashSet();
	protected static final Set START_EVENT_TYPES = new HashSet();
	protected static final Set END_EVENT_TYPES = new HashSet();
	protected static final Set GATEWAY_TYPES = new HashSet();

	static {
		TAG_TYPE_MAPPING.put("Task", "task");
		TAG_TYPE_MAPPING.put("Subprocess", "subprocess");
		TAG_TYPE_MAPPING.put("StartEvent", "startevent");
		TAG_TYPE_MAPPING.put("StartSignal", "startsignal");
		TAG_TYPE_MAPPING.put("StartTimer", "starttimer");
		TAG_TYPE_MAPPING.put("StartConditional", "startconditional");
		TAG_TYPE_MAPPING.put("EndEvent", "endevent");
		TAG_TYPE_MAPPING.put("EndMessage", "endmessage");
		TAG_TYPE_MAPPING.put("EndSignal", "endsignal");
		TAG_TYPE_MAPPING.put("EndTerminate", "endterminate");
		TAG_TYPE_MAPPING.put("EndError", "enderror");
		TAG_TYPE_MAPPING.put("EndCancel", "endcancel");
		TAG_TYPE_MAPPING.put("ExclusiveGateway", "exclusivegateway");
		TAG_TYPE_MAPPING.put("InclusiveGateway", "inclusivegateway");
		TAG_TYPE_MAPPING.put("ParallelGateway", "parallelgateway");
		TAG_TYPE_MAPPING.put("ExclusiveEventGateway",
				"exclusiveeventgateway");
		TAG_TYPE_MAPPING.put("ComplexGateway", "complexgateway");
		TAG_TYPE_MAPPING.put("StartMessage", "startmessage");
		TAG_TYPE_MAPPING.put("IntermediateEvent", "intermediate");
		TAG_TYPE_MAPPING.put("IntermediateThrowingMessage", "throwmessage");
		TAG_TYPE_MAPPING.put("IntermediateCatchingMessage", "catchmessage");
		TAG_TYPE_MAPPING.put("IntermediateThrowingSignal", "throwsignal");
		TAG_TYPE_MAPPING.put("IntermediateCatchingSignal", "catchsignal");
		TAG_TYPE_MAPPING.put("IntermediateCatchingTimer", "catchtimer");
		TAG_TYPE_MAPPING.put("IntermediateThrowingLink", "throwlink");
		TAG_TYPE_MAPPING.put("IntermediateCatchingLink", "catchlink");
		TAG_TYPE_MAPPING.put("IntermediateCatchingConditional",
				"catchconditional");
		TAG_TYPE_MAPPING.put("IntermediateCatchingError", "catcherror");
		TAG_TYPE_MAPPING.put("IntermediateCatchingCancel", "catchcancel");
		TAG_TYPE_MAPPING.put("StartMultiple", null);
		TAG_TYPE_MAPPING.put("IntermediateThrowingMultiple", null);
		TAG_TYPE_MAPPING.put("IntermediateCatchingMultiple", null);
		TAG_TYPE_MAPPING.put("IntermediateCatchingCompensation", null);
		TAG_TYPE_MAPPING.put("IntermediateThrowingCompensation", null);
		TAG_TYPE_MAPPING.put("EndCompensation", null);
		TAG_TYPE_MAPPING.put("EndMultiple", null);

		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingSignal");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingTimer");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingMessage");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingConditional");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingError");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingCancel");

		SERVICE_TYPES.add("startsignal");
		SERVICE_TYPES.add("starttimer");
		SERVICE_TYPES.add("startmessage");
		SERVICE_TYPES.add("intermediate");
		SERVICE_TYPES.add("catchtimer");
		SERVICE_TYPES.add("catchconditional");
		SERVICE_TYPES.add("throwmessage");
		SERVICE_TYPES.add("catchmessage");
		SERVICE_TYPES.add("throwsignal");
		SERVICE_TYPES.add("catchsignal");
		SERVICE_TYPES.add("catcherror");
		SERVICE_TYPES.add("catchcancel");
		SERVICE_TYPES.add("endevent");
		SERVICE_TYPES.add("endmessage");
		SERVICE_TYPES.add("endsignal");
		SERVICE_TYPES.add("endterminate");
		SERVICE_TYPES.add("enderror");
		SERVICE_TYPES.add("endcancel");
		SERVICE_TYPES.add("parallelgateway");
		SERVICE_TYPES.add("exclusiveeventgateway");
		SERVICE_TYPES.add("complexgateway");
		SERVICE_TYPES.add("subprocess");

		START_EVENT_TYPES.add("startevent");
		START_EVENT_TYPES.add("startmessage");
		START_EVENT_TYPES.add("startsignal");
		START_EVENT_TYPES.add("starttimer");
		START_EVENT_TYPES.add("startconditional");

		END_EVENT_TYPES.add("endevent");
		END_EVENT_TYPES.add("endmessage");
		END_EVENT_TYPES.add("endsignal");
		END_EVENT_TYPES.add("endterminate");
		END_EVENT_TYPES.add("enderror");
		END_EVENT_TYPES.add("endcancel");

		GATEWAY_TYPES.add("exclusivegateway");
		GATEWAY_TYPES.add("inclusivegateway");
		GATEWAY_TYPES.add("parallelgateway");
		GATEWAY_TYPES.add("exclusiveeventgateway");
		GATEWAY_TYPES.add("complexgateway");
	}

	/**
	 * Unlike the instance type, this returns null both for unknown tags and for tags mapped to
	 * null such as "EndMultiple".
	 */
	public static String getType(String tagName) {
		return (String) TAG_TYPE_MAPPING.get(tagName);
	}

	/**
	 * Set in the constructor, then recomputed from the tag and possibly reclassified in postInit.
	 */
	private String type;
	/**
	 * After the constructor this is "service" for link events, "manual" for a "manualExecution"
	 * attribute, otherwise null until postInit fills it.
	 */
	private String execution;

	private List conditionParameters;
	private List inputCoupling;
	private List outputCoupling;

	private Set incomingFlowConnectors = new HashSet();
	private List outgoingFlowConnectors = new ArrayList();
	/**
	 * The previous, next and reachable lists are built on first request and then cached, so
	 * connectors registered afterwards are not reflected.
	 */
	private List previousActivities;
	private List nextActivities;

	private List reachableActivities;

	private String activityModuleId;
	private String conditionalModuleId;

	private String distributionPolicy;
	private String distributionModuleId;

	private String rollbackPolicy;
	private String rollbackModuleId;

	private List triggers;
	private List boundaryEvents;

	private LinkedProcess linkedProcess;
	/**
	 * Stays null until a linked process registers; the getter then returns null rather than an
	 * empty set.
	 */
	private Set incomingLinkedProcesses;

	private Signal signal;
	/**
	 * Keyed by signal parameter name, holding every coupled node; created only when the activity
	 * has a signal.
	 */
	private MultiValueMap signalParametersCoupling;

	protected Activity(Element element, BPMNode parentNode,
			Map referenceParametersMap, Map globalParameters,
			RTXManager rtx) throws RTXException {
		super(element, parentNode, referenceParametersMap,
				globalParameters, rtx);

		// extraInfo may be null, so each later lookup in it is guarded.
		Map extraInfo = getProcess().getExtraInfo(getId());

		// ConditionParameters
		this.conditionParameters = new ArrayList();
		// The "parameters" attribute holds space-separated node ids; ids that resolve to no node
		// are dropped without error.
		String[] params = StringUtils.split(getAttribute("parameters"), " ");
		for (int i = 0; i < params.length; i++) {
			Parameter parameterModel = (Parameter) getProcess().getNodeById(params[i]);
			if (parameterModel != null) {
				this.conditionParameters.add(parameterModel);
			}
		}
		// Nested Parameter children are appended after the referenced ones, so referenced
		// parameters come first.
		for (Iterator i = element.elementIterator("Parameter"); i.hasNext();) {
			this.conditionParameters.add(new Parameter((Element) i.next(), this,
					referenceParametersMap, globalParameters, rtx));
		}
		this.conditionParameters = makeUnmodifiable(this.conditionParameters);

		// ActivityModuleId
		this.activityModuleId = getAttribute("moduleId");
		// A blank moduleId attribute falls back to the process extra info; defaultIfEmpty then
		// turns an empty result into null.
		if (StringUtils.isBlank(this.activityModuleId) && extraInfo != null) {
			this.activityModuleId = (String) extraInfo.get("activityModuleId");
		}
		this.activityModuleId = StringUtils.defaultIfEmpty(
				this.activityModuleId, null);

		// ConditionalModuleId
		if (!isPrototype()) {
			// Prototypes never get a conditional module id, which matters for the startconditional
			// reclassification in postInit.
			this.conditionalModuleId = extraInfo != null ? (String) extraInfo
					.get("conditionalModuleId") : null;
		}

		// DistributionPolicy
		String policy = StringUtils.defaultIfEmpty(getAttribute(
				"distributionPolicy"), getLane().getDistributionPolicy());
		// Resolution order is the activity attribute, then the lane policy, then "default"; a
		// prototype cannot keep "custom" and drops back to "default".
		this.distributionPolicy = StringUtils.defaultIfEmpty(policy, "default");
		if ("custom".equals(distributionPolicy)) {
			if (isPrototype()) {
				this.distributionPolicy = "default";
			} else {
				if (extraInfo != null) {
					this.distributionModuleId = (String) extraInfo
							.get("distributionModuleId");
				}
				// For a non-prototype "custom" policy the module id comes from extra info first,
				// then from the lane.
				this.distributionModuleId = StringUtils.defaultIfEmpty(
						this.distributionModuleId, getLane()
								.getDistributionModuleId());
			}
		}

		// RollbackPolicy
		if (parentNode instanceof Lane) {
			// Rollback settings are read only when the parent is a Lane; otherwise both rollback
			// fields stay null.
			this.rollbackPolicy = StringUtils.defaultIfEmpty(getAttribute(
					"rollbackPolicy"), null);
			if ("custom".equals(rollbackPolicy) && extraInfo != null) {
				this.rollbackModuleId = (String) extraInfo
						.get("rollbackModuleId");
			}
		}

		//BoundaryEvents
		this.boundaryEvents = new ArrayList();
		// Scans all children rather than one tag name, since several catching event tags qualify
		// as boundary events.
		for (Iterator i = element.elementIterator(); i.hasNext();) {
			Element eventElement = (Element) i.next();
			if (BOUNDARY_EVENT_TAGS.contains(eventElement.getName())) {
				this.boundaryEvents.add(new BoundaryEvent(eventElement,
						this, referenceParametersMap, globalParameters,
						rtx));
			}
		}
		this.boundaryEvents = makeUnmodifiable(this.boundaryEvents);

		// Type
		this.type = StringUtils.defaultIfEmpty((String) TAG_TYPE_MAPPING.get(element.getName()), "intermediate");
		// Link events are always service; otherwise only an explicit "manualExecution" attribute
		// is decided here, and postInit decides the rest.
		if (this.type.equals("throwlink") || this.type.equals("catchlink")) {
			this.execution = "service";
		} else {
			if ("manualExecution".equals(getAttribute("execution"))) {
				this.execution = "manual";
			}
		}
		// Triggers

		try {
			this.triggers = new ArrayList();
			for (Iterator i = element.elementIterator("Trigger"); i.hasNext();) {
				this.triggers.add(new Trigger((Element) i.next(), rtx));
			}
			// Timer and conditional events get one extra Trigger built from the activity itself,
			// after any explicit Trigger children.
			if ("catchtimer".equals(type) || "catchconditional".equals(type)
					|| "startconditional".equals(type)) {
				this.triggers.add(new Trigger(this, rtx));
			}
			this.triggers = makeUnmodifiable(this.triggers);
		} catch (Exception e) {
			// Any failure while building triggers is wrapped with the activity's description;
			// toString may show null fields at this stage.
			throw new RTXException(
					"Unable to configure triggers for the activity '" + this
							+ "'", e);
		}
	}

	/**
	 * Recomputes the type from the tag, discarding the constructor's value. Link events return
	 * here, so their couplings stay null and they are not registered with the process.
	 */
	protected void postInit() throws RTXException {
		this.type = StringUtils.defaultIfEmpty((String) TAG_TYPE_MAPPING.get(element.getName()), "intermediate");
		if (this.type.equals("throwlink") || this.type.equals("catchlink")) {
			return;
		}

		// targetId identifies the node a message or subprocess points to; a failed lookup triggers
		// the reclassifications below.
		String targetUUID = getAttribute("targetId");
		if ("intermediate".equals(type)) {
			// Promotes a non-manual intermediate to a user start event when every upstream path is
			// manual back to a start event. This reads incoming connectors, so it relies on
			// registerFlowConnector having run first. An intermediate with no incoming flow is
			// promoted too, because previousAllManual returns true for an empty set.
			if (!"manual".equals(this.execution) && previousAllManual(this)) {
				this.type = "startevent";
				this.execution = "user";
			}
		} else {
			if ("endmessage".equals(type)) {
				// An end message with neither a targetId node nor a MessageFlow/@to node becomes a
				// plain end event.
				if (getByUUID(targetUUID) == null
						&& getNodeById(element.valueOf("MessageFlow/@to")) == null) {
					this.type = "endevent";
				}
			} else {
				if ("throwmessage".equals(type)) {
					// A throw message without a target becomes "intermediate", which then gets
					// service execution through SERVICE_TYPES.
					if (getByUUID(targetUUID) == null
							&& getNodeById(element.valueOf("MessageFlow/@to")) == null) {
						this.type = "intermediate";
					}
				} else {
					if ("subprocess".equals(type)) {
						// A subprocess whose target cannot be resolved is treated as a user task.
						if (getByUUID(targetUUID) == null) {
							this.type = "task";
							this.execution = "user";
						}
					} else {
						if ("startsignal".equals(type)
								|| "endsignal".equals(type)
								|| "throwsignal".equals(type)
								|| "catchsignal".equals(type)) {
							// Signal events resolve their signal by UUID; a missing one becomes
							// Signal.BLANK, so signal stays non-null for every signal type.
							this.signal = (Signal) getByUUID(getAttribute("signal"));
							if (this.signal == null) {
								this.signal = Signal.BLANK;
							}
						} else {
							// A conditional start with neither a module nor an expression becomes
							// a plain start event: "user" in unversioned processes, "service" in
							// versioned ones.
							if ("startconditional".equals(type)
									&& this.conditionalModuleId == null
									&& StringUtils.isBlank(getExpression())) {
								this.type = "startevent";
								this.execution = !getProcess().isVersioned() ? "user"
										: "service";
							} else {
								if ("catchconditional".equals(type)) {
									// A catch conditional that asks for a custom module but has no
									// module id falls back to "intermediate".
									if ("true".equals(getAttribute("customModule"))
											&& conditionalModuleId == null) {
										this.type = "intermediate";
									}
								}
							}
						}
					}
				}
			}
		}

		// Execution
		if (this.execution == null) {
			// Runs only when no earlier branch chose an execution. The attribute loses its
			// "Execution" suffix, so "userExecution" gives "user", and an empty attribute gives
			// "user".
			if (SERVICE_TYPES.contains(type)) {
				this.execution = "service";
			} else {
				this.execution = StringUtils.removeEnd(getAttribute("execution"), "Execution");
				this.execution = StringUtils.defaultIfEmpty(execution, "user");
			}
		}

		// InputCoupling
		this.inputCoupling = new ArrayList();
		// Signal activities skip ordinary couplings; their parameter mapping goes to
		// signalParametersCoupling instead.
		if (this.signal == null) {
			try {
				for (Iterator i = element.elementIterator("InputCoupling"); i.hasNext();) {
					Element elem = (Element) i.next();
					// For input, the target is looked up by UUID and the source by process node
					// id; output coupling swaps these lookups.
					Parameter targetParam = (Parameter) getByUUID(elem.valueOf("@target"));
					if (!StringUtils.isBlank(elem.valueOf("@source"))){
						Parameter sourceParam = (Parameter) getProcess().getNodeById(elem.valueOf("@source"));
						boolean indexed = "true".equals(elem.valueOf("@indexed"));
						this.inputCoupling.add(new Coupling(sourceParam, targetParam, indexed));
					}else{
						// With no @source attribute, the coupling carries the literal @sourceValue
						// instead of a source parameter.
						this.inputCoupling.add(new Coupling(elem.valueOf("@sourceValue"), targetParam));
					}
				}
			} catch (Exception e) {
				throw new RTXException("Unable to initialize the input " +
						"coupling of the activity '" + this + "'", e);
			}
		}
		this.inputCoupling = makeUnmodifiable(this.inputCoupling);

		// OutputCoupling
		this.outputCoupling = new ArrayList();
		if (this.signal == null) {
			try {
				for (Iterator i = element.elementIterator("OutputCoupling"); i.hasNext();) {
					Element elem = (Element) i.next();
					Parameter targetParam = (Parameter) getProcess().getNodeById(elem.valueOf("@target"));
					if (!StringUtils.isBlank(elem.valueOf("@source"))){
						Parameter sourceParam = (Parameter) getByUUID(elem.valueOf("@source"));
						boolean indexed = "true".equals(elem.valueOf("@indexed"));
						this.outputCoupling.add(new Coupling(sourceParam, targetParam, indexed));
					}else{
						this.outputCoupling.add(new Coupling(elem.valueOf("@sourceValue"), targetParam));
					}
				}
			} catch (Exception e) {
				throw new RTXException(
						"Unable to initialize the output coupling of the activity '"
								+ this + "'", e);
			}
		}
		this.outputCoupling = makeUnmodifiable(outputCoupling);

		// BoundaryEvents postInit
		for (Iterator i = boundaryEvents.iterator(); i.hasNext();) {
			((Activity) i.next()).postInit();
		}

		// Signal registration
		if (this.signal != null) {
			this.signalParametersCoupling = new MultiValueMap();
			// A BLANK signal is registered as a recipient whatever the type, including end and
			// throw signals.
			if (this.signal == Signal.BLANK) {
				this.signal.registerRecipientActivity(this);
			} else {
				if ("startsignal".equals(type) || "catchsignal".equals(type)) {
					this.signal.registerRecipientActivity(this);
					// For receiving signals, each OutputCoupling maps @sourceSignalParameter to
					// the node named by @target; names unknown to the signal are skipped.
					for (Iterator i = element.elementIterator("OutputCoupling"); i.hasNext();) {
						Element coupling = (Element) i.next();
						Signal.SignalParameter sp = signal
								.getParameter(coupling
										.valueOf("@sourceSignalParameter"));
						if (sp != null) {
							signalParametersCoupling.put(sp.name, getNodeById(coupling.valueOf("@target")));
						}
					}
				} else {
					// Sending signals do not register as recipients; each InputCoupling maps
					// @targetSignalParameter to the @source node.
					if ("endsignal".equals(type) || "throwsignal".equals(type)) {
						for (Iterator i = element.elementIterator("InputCoupling"); i.hasNext();) {
							Element coupling = (Element) i.next();
							Signal.SignalParameter sp = signal
									.getParameter(coupling
											.valueOf("@targetSignalParameter"));
							if (sp != null) {
								signalParametersCoupling.put(sp.name,
										getNodeById(coupling.valueOf("@source")));
							}
						}
					}
				}
			}
		}

		// Registration comes last, so the process only ever sees the final type and execution.
		getProcess().registerActivity(this);
	}

	/**
	 * Reads the current type, so when called after postInit, an end message, throw message or
	 * subprocess that was reclassified gets no LinkedProcess.
	 */
	protected void linkProcess() throws RTXException {
		if ("subprocess".equals(this.type)
				|| "endmessage".equals(this.type)
				|| "throwmessage".equals(this.type)) {
			this.linkedProcess = new LinkedProcess(this, rtx);
		}
	}

	/**
	 * A LinkedHashSet keeps registration order and ignores repeated registration of the same
	 * linked process.
	 */
	protected void registerIncomingLinkedProcess(LinkedProcess linkedProcess) {
		if (this.incomingLinkedProcesses == null) {
			this.incomingLinkedProcesses = new LinkedHashSet();
		}
		this.incomingLinkedProcesses.add(linkedProcess);
	}

	private boolean previousAllManual(Activity target) {
		return previousAllManual(target, new HashSet());
	}

	/**
	 * A revisited node returns true, so cycles end the recursion without counting as non-manual.
	 * Each predecessor must be manual and either a start event or all-manual upstream. Because the
	 * manual check comes first, a user start event feeding this activity gives false.
	 */
	private boolean previousAllManual(Activity target, Set visited) {
		if (!visited.add(target)) {
			return true;
		}
		Set flowConnectors = target.getIncomingFlowConnectors();
		for (Iterator i = flowConnectors.iterator(); i.hasNext();) {
			FlowConnector flowConnector = (FlowConnector) i.next();
			Activity source = flowConnector.getSource();
			if (!"manual".equals(source.getExecution())
					|| !(source.isStartEvent() || previousAllManual(source, visited))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A self-loop connector is added to both collections; the incoming set ignores duplicates
	 * while the outgoing list does not.
	 */
	protected void registerFlowConnector(FlowConnector flowConnector) {
		if (this == flowConnector.getSource()) {
			this.outgoingFlowConnectors.add(flowConnector);
		}
		if (this == flowConnector.getTarget()) {
			this.incomingFlowConnectors.add(flowConnector);
		}
	}
		
	/**
	 * Returns the raw tag name, which postInit reclassification does not change.
	 */
	public String getRealType() {
		return element.getName();
	}

	public String getType() {
		return this.type;
	}

	public String getExecution() {
		return this.execution;
	}

	public boolean isAsynchronousExecution() {
		return "true".equals(getAttribute("asyncExec"));
	}
	
	public boolean isServiceExecution() {
		return "service".equals(getExecution());
	}

	public boolean isUserExecution() {
		return "user".equals(getExecution());
	}

	public boolean isManualExecution() {
		return "manual".equals(getExecution());
	}

	public boolean isLinkEvent() {
		return (!"catchlink".equals(type) && !"throwlink".equals(type)) ? false
				: true;
	}

	public boolean isGateway() {
		return GATEWAY_TYPES.contains(type);
	}

	/**
	 * Inclusive gateways count as exclusive here as well.
	 */
	public boolean isExclusiveGateway() {
		return (!"exclusivegateway".equals(type)
				&& !"exclusiveeventgateway".equals(type) && !"inclusivegateway"
				.equals(type)) ? false : true;
	}

	/**
	 * True only for parallel or inclusive gateways with at most one outgoing connector; a parallel
	 * gateway with two outgoing connectors gives false.
	 */
	public boolean isJoinGateway() {
		return (!"parallelgateway".equals(type) && !"inclusivegateway"
				.equals(type))
				|| getOutgoingFlowConnectors().size() > 1 ? false : true;
	}

	/**
	 * Exclusive and inclusive gateways are not in SERVICE_TYPES, so they qualify only if their
	 * execution attribute resolved to "service".
	 */
	public boolean isLiteralGateway() {
		if (isGateway() && isServiceExecution()) {
			return "literal".equalsIgnoreCase(getAttribute("conditionType"));
		}
		return false;
	}

	public boolean isExpressionGateway() {
		if (isGateway() && isServiceExecution()) {
			return "expression".equalsIgnoreCase(getAttribute("conditionType"));
		}
		return false;
	}

	public boolean isStartEvent() {
		return START_EVENT_TYPES.contains(getType());
	}

	public boolean isEndEvent() {
		return END_EVENT_TYPES.contains(getType());
	}

	/**
	 * Any service activity other than start events, end events and tasks counts, including service
	 * gateways and subprocesses.
	 */
	public boolean isIntermediateEvent() {
		if (isServiceExecution()) {
			return (isStartEvent() || isEndEvent() || "task".equals(getType())) ? false
					: true;
		}
		return false;
	}

	public boolean isEmbeddedSubprocess() {
		return "true".equals(getAttribute("embedded"));
	}

	public boolean isLinkedProcessActivity() {
		return (!"subprocess".equals(this.type)
				&& !"endmessage".equals(this.type) && !"throwmessage"
				.equals(this.type)) ? false : true;
	}
	
	public String getInstanceName() {
		return getAttribute("defaultName");
	}

	/**
	 * Sorting uses the horizontal diagram coordinate.
	 */
	public Double getSortNumber() {
		return new Double(getX());
	}

	public Lane getLane() {
		return (Lane) parentNode;
	}

	public Process getProcess() {
		return getLane().getProcess();
	}

	public String getActivityModuleId() {
		return this.activityModuleId;
	}

	public String getConditionalModuleId() {
		return this.conditionalModuleId;
	}

	public String getDistributionPolicy() {
		return this.distributionPolicy;
	}

	public String getDistributionModuleId() {
		return this.distributionModuleId;
	}

	public String getRollbackPolicy() {
		return this.rollbackPolicy;
	}

	public String getRollbackModuleId() {
		return this.rollbackModuleId;
	}

	public List getInputCoupling() {
		return this.inputCoupling;
	}

	public List getOutputCoupling() {
		return this.outputCoupling;
	}

	public List getConditionParameters() {
		return this.conditionParameters;
	}

	/**
	 * Pairs the first condition parameter with the text after the last '.' of propertyParameters;
	 * "order.total" gives "total", while text without a dot gives null.
	 */
	public Pair getListeralConditionParameter() {
		if (conditionParameters == null || conditionParameters.isEmpty()) {
			return null;
		}
		return new Pair(this.conditionParameters
				.get(0), StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(
				getAttribute("propertyParameters"), "."), null));
	}

	/**
	 * Returns read-only views backed by the live collections, so later registrations show through.
	 */
	public Set getIncomingFlowConnectors() {
		return SetUtils.unmodifiableSet(incomingFlowConnectors);
	}

	public List getOutgoingFlowConnectors() {
		return ListUtils.unmodifiableList(outgoingFlowConnectors);
	}

	public List getPreviousActivities() {
		if (this.previousActivities == null) {
			this.previousActivities = new ArrayList();
			Set fcs = new LinkedHashSet();
			// Each physical connector is mapped to its logical connector; the LinkedHashSet merges
			// several physical connectors that map to the same logical one.
			for (Iterator i = getIncomingFlowConnectors().iterator(); i.hasNext();) {
				fcs.add(getProcess().getLogicFlowConnector((FlowConnector) i.next()));
			}
			for (Iterator it = fcs.iterator(); it.hasNext();) {
				FlowConnector flowConnector = (FlowConnector) it.next();
				BPMNode source = flowConnector.getSource();
				// A boundary event source is replaced by the activity it is attached to.
				if (source instanceof BoundaryEvent) {
					source = ((BoundaryEvent) source).getActivity();
				}
				this.previousActivities.add(source);
			}
			this.previousActivities = makeUnmodifiable(this.previousActivities);
		}
		return this.previousActivities;
	}

	public List getNextActivities() {
		if (this.nextActivities == null) {
			this.nextActivities = new ArrayList();
			Set fcs = new LinkedHashSet();
			// Unlike getPreviousActivities, targets are taken as they are, without boundary-event
			// replacement.
			for (Iterator i = getOutgoingFlowConnectors().iterator(); i.hasNext();) {
				fcs.add(getProcess().getLogicFlowConnector((FlowConnector) i.next()));
			}
			for (Iterator it = fcs.iterator(); it.hasNext();) {
				this.nextActivities.add(((FlowConnector) it.next()).getTarget());
			}
			this.nextActivities = makeUnmodifiable(this.nextActivities);
		}
		return this.nextActivities;
	}

	public List getTriggers() {
		return this.triggers;
	}

	public int getPollingFrequency() {
		// Falls back to 10 when the attribute is missing or not numeric.
		return NumberUtils.toInt(getAttribute("pollingFrequency"), 10);
	}

	public LinkedProcess getLinkedProcessModel() {
		return this.linkedProcess;
	}

	public Set getIncomingLinkedProcesses() {
		return incomingLinkedProcesses == null ? null : SetUtils
				.unmodifiableSet(this.incomingLinkedProcesses);
	}

	public List getBoundaryEvents() {
		return this.boundaryEvents;
	}

	public BoundaryEvent getBoundaryEventById(String eventId) {
		return (BoundaryEvent) getNodeById(eventId);
	}

	public BoundaryEvent getBoundaryErrorEvent() {
		// Returns the first matching boundary event in document order, or null when there is none.
		for (Iterator i = boundaryEvents.iterator(); i.hasNext();) {
			BoundaryEvent eventModel = (BoundaryEvent) i.next();
			if ("catcherror".equals(eventModel.getType())) {
				return eventModel;
			}
		}
		return null;
	}

	public BoundaryEvent getBoundaryCancelEvent() {
		for (Iterator i = boundaryEvents.iterator(); i.hasNext();) {
			BoundaryEvent eventModel = (BoundaryEvent) i.next();
			if ("catchcancel".equals(eventModel.getType())) {
				return eventModel;
			}
		}
		return null;
	}

	public String getExpression() {
		return element.valueOf("Expression");
	}

	public String getSavePolicy() {
		// The save policy cascades from activity to lane to process, then defaults to "none"; the
		// leave policy below does the same with "reset".
		String savePolicy = getAttribute("savePolicy");
		if (StringUtils.isBlank(savePolicy)) {
			savePolicy = getLane().getAttribute("savePolicy");
		}
		if (StringUtils.isBlank(savePolicy)) {
			savePolicy = getProcess().getAttribute("savePolicy");
		}
		return StringUtils.defaultIfEmpty(savePolicy, "none");
	}

	public String getLeavePolicy() {
		String leavePolicy = getAttribute("leavePolicy");
		if (StringUtils.isBlank(leavePolicy)) {
			leavePolicy = getLane().getAttribute("leavePolicy");
		}
		if (StringUtils.isBlank(leavePolicy)) {
			leavePolicy = getProcess().getAttribute("leavePolicy");
		}
		return StringUtils.defaultIfEmpty(leavePolicy, "reset");
	}

	public List getReachableActivities() {
		if (this.reachableActivities == null) {
			// Depth-first and cached; each activity appears once and this activity is never
			// included. For A→B, B→C and B→A, calling it on A gives [B, C].
			this.reachableActivities = makeUnmodifiable(getReachableActivities(
					this, new HashSet()));
		}
		return this.reachableActivities;
	}

	private List getReachableActivities(Activity activityModel,
			Set visitedActivities) {
		// The visited set prevents infinite recursion on cyclic flows; a repeat visit contributes
		// an empty list.
		if (visitedActivities.contains(activityModel)) {
			return ListUtils.EMPTY_LIST;
		}
		visitedActivities.add(activityModel);
		List result = new ArrayList();
		if (activityModel != this) {
			result.add(activityModel);
		}
		for (Iterator i = activityModel.getNextActivities().iterator(); i.hasNext();) {
			Activity reachableActivity = (Activity) i.next();
			if (reachableActivity != this) {
				result.addAll(getReachableActivities(reachableActivity,
						visitedActivities));
			}
		}
		return result;
	}

	public Signal getSignal() {
		return this.signal;
	}

	public List getSignalParameterCoupling(String signalParameterName) {
		// Returns null for activities without a signal; otherwise it returns the nodes coupled to
		// that parameter name.
		if (this.signalParametersCoupling != null) {
			return (List) this.signalParametersCoupling
					.getCollection(signalParameterName);
		}
		return null;
	}

	public int getX() {
		// The diagram coordinates default to 0 when the attribute is missing or not numeric.
		return NumberUtils.toInt(getAttribute("gr:x"));
	}

	public int getY() {
		return NumberUtils.toInt(getAttribute("gr:y"));
	}

	@Override
	public String getDescription() {
		// A localized process returns a bundle key instead of the description text.
		if (getProcess().isLocalized()) {
			return getDescriptionBundleKey();
		}
		return super.getDescription();
	}

	public boolean supportRESTInvocation() {
		// REST and SOAP invocation are offered only in unversioned processes whose flag is "true".
		if (!getProcess().isVersioned() && "true".equals(getAttribute("restInvocation"))) {
			return true;
		}
		return false;
	}
	
	public boolean supportSOAPInvocation() {
		if (!getProcess().isVersioned() && "true".equals(getAttribute("soapInvocation"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Used in exception messages, so execution and type may print as null during construction.
	 */
	public String toString() {
		return new StringBuffer(String.valueOf(getName()))
		.append("[id:").append(getId()).append("]")
		.append("[exec:").append(getExecution()).append("]")
		.append("[type:").append(getType()).append("]").toString();
	}
	
	/**
	 * Order follows HashSet iteration and is therefore unspecified.
	 */
	public static String[] getStartEventTypes() {
		return (String[]) START_EVENT_TYPES.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
}
