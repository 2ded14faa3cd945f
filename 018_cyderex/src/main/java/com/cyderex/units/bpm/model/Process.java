/*
 * Builds the runtime model of one pool of a process diagram: its parameters, lanes, roles and flow
 * connectors, plus lookups over them. The constructor reads the pool element and creates Parameter
 * and Lane children, then a FlowConnectorResolver. postInit must follow: it initializes lanes and
 * connectors, classifies start activities, computes rollbackability and pairs measurement elements
 * into MeasurementVariable objects. linkedProcess then links activities and connectors.
 * Document-level attributes such as project UUID, version and file path are read from the root
 * element on each call.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Process extends BPMNode {

	/**
	 * Default instance name template, used when the pool has no defaultName attribute.
	 */
	public static final String INSTANCE_NAME = "${processName} # ${processId}";

	private final String baseUUID;
	private List parameters;
	private Map parameterMap;
	private List lanes;
	private Map extraInfoMap;
	private List startEvents;
	private List startTimers;
	private List startConditionals;
	private FlowConnectorResolver flowConnectorResolver;
	private List roles;
	private boolean localized;
	/**
	 * Activities grouped by type string, filled through registerActivity alongside the flat
	 * activities list.
	 */
	private MultiValueMap elementsByType = new MultiValueMap();
	private List activities = new ArrayList();
	private List vars;
	private boolean rollbackable;

	public Process(Element pool, Map extraInfoMap, Map bundle, Map projectLinkMap, RTXManager rtx) throws RTXException {
		super(pool, null, bundle, projectLinkMap, rtx);
		// Uses the root baseUUID, or the root uuid when baseUUID is empty, joined to the pool
		// uuid, so 'b' and 'p' give 'b.p'.
		baseUUID = new StringBuffer(String.valueOf(StringUtils.defaultIfEmpty(element.getDocument().getRootElement().valueOf("@baseUUID"), element.getDocument()
				.getRootElement().valueOf("@uuid")))).append(".").append(getAttribute("uuid")).toString();
		this.extraInfoMap = extraInfoMap;
		this.localized = "true".equals(pool.getDocument().getRootElement().valueOf("@localized"));

		this.roles = new ArrayList();
		// Role UUIDs are space-separated. Each is resolved through getByUUID, and the resulting
		// list is made read-only.
		String[] roleUUIDs = StringUtils.split(getAttribute("roles"), " ");
		for (int i = 0; i < roleUUIDs.length; i++) {
			this.roles.add(getByUUID(roleUUIDs[i]));
		}
		this.roles = makeUnmodifiable(roles);

		parameters = new ArrayList();
		parameterMap = new HashMap();
		// Parameters named in parameterOrder come first and in that order; ids with no matching
		// element are skipped.
		String[] paramIds = StringUtils.split(pool.valueOf("@parameterOrder"), " ");
		for (int i = 0; i < paramIds.length; i++) {
			Element paramElement = (Element) pool.selectSingleNode(new StringBuffer("Parameters/Parameter[@id = '").append(paramIds[i]).append("']")
					.toString());
			if (paramElement != null) {
				Parameter parameterModel = new Parameter(paramElement, this, bundle, projectLinkMap, rtx);
				parameters.add(parameterModel);
				// Each parameter is reachable by name and by UUID. A later parameter with the same
				// name replaces the earlier map entry, but both stay in the list.
				parameterMap.put(parameterModel.getName(), parameterModel);
				parameterMap.put(parameterModel.getUUID(), parameterModel);
			}
		}
		// The remaining parameters follow in document order, skipping ids already placed through
		// parameterOrder.
		for (Iterator iterator = element.selectNodes("Parameters/Parameter").iterator(); iterator.hasNext();) {
			Element paramElement = (Element) iterator.next();
			String paramId = paramElement.valueOf("@id");
			if (!ArrayUtils.contains(paramIds, paramId)) {
				Parameter parameterModel = new Parameter(paramElement, this, bundle, projectLinkMap, rtx);
				parameters.add(parameterModel);
				parameterMap.put(parameterModel.getName(), parameterModel);
				parameterMap.put(parameterModel.getUUID(), parameterModel);
			}
		}
		parameters = makeUnmodifiable(parameters);

		lanes = new ArrayList();
		// Lanes follow the same rule: laneOrder first, then the rest in document order.
		String[] laneIds = StringUtils.split(pool.valueOf("@laneOrder"), " ");
		for (int i = 0; i < laneIds.length; i++) {
			Element laneElement = (Element) pool.selectSingleNode(new StringBuffer("Lane[@id = '").append(laneIds[i]).append("']").toString());
			if (laneElement != null) {
				lanes.add(new Lane(laneElement, this, bundle, projectLinkMap, rtx));
			}
		}
		for (Iterator iterator = element.elementIterator("Lane"); iterator.hasNext();) {
			Element laneElement = (Element) iterator.next();
			String laneId = laneElement.valueOf("@id");
			if (!ArrayUtils.contains(laneIds, laneId)) {
				lanes.add(new Lane(laneElement, this, bundle, projectLinkMap, rtx));
			}
		}
		lanes = makeUnmodifiable(lanes);

		flowConnectorResolver = new FlowConnectorResolver(this, rtx);
	}

	/**
	 * Second setup phase, to be called after construction; the start lists, measurement variables
	 * and rollbackable flag stay unset until it runs. A lane or connector failure is rethrown with
	 * the name of the item that failed.
	 */
	public void postInit() throws RTXException {
		for (Iterator iterator = lanes.iterator(); iterator.hasNext();) {
			Lane lane = (Lane) iterator.next();
			try {
				lane.postInit();
			} catch (Exception e) {
				throw new RTXException(new StringBuffer("Unable to initialize lane '").append(lane).append("'").toString(), e);
			}
		}
		for (Iterator iterator = flowConnectorResolver.getFlowConnectors().iterator(); iterator.hasNext();) {
			FlowConnector flowConnector = (FlowConnector) iterator.next();
			try {
				flowConnector.postInit();
				// Diagram connectors mapped to each logic connector are initialized along with it,
				// inside the same error wrapper.
				for (Iterator i = flowConnectorResolver.getDiagramFlowConnectors(flowConnector).iterator(); i.hasNext();) {
					((FlowConnector) i.next()).postInit();
				}
			} catch (Exception e) {
				throw new RTXException(new StringBuffer("Unable to initialize flowconnector '").append(flowConnector).append("'").toString(), e);
			}
		}
		startEvents = new ArrayList();
		startTimers = new ArrayList();
		startConditionals = new ArrayList();
		for (Iterator laneModelIterator = lanes.iterator(); laneModelIterator.hasNext();) {
			Lane laneModel = (Lane) laneModelIterator.next();
			for (Iterator i = laneModel.getActivities().iterator(); i.hasNext();) {
				Activity activityModel = (Activity) i.next();
				// Manually executed start events are left out of startEvents, while timers and
				// conditionals are kept regardless.
				if ("startevent".equals(activityModel.getType())) {
					if (!activityModel.isManualExecution()) {
						startEvents.add(activityModel);
					}
				} else if ("starttimer".equals(activityModel.getType())) {
					startTimers.add(activityModel);
				} else if ("startconditional".equals(activityModel.getType())) {
					startConditionals.add(activityModel);
				}
				// The process becomes rollbackable as soon as any activity in any lane has a
				// non-blank rollback policy.
				rollbackable |= !StringUtils.isBlank(activityModel.getRollbackPolicy());
			}
		}
		startTimers = makeUnmodifiable(startTimers);
		startConditionals = makeUnmodifiable(startConditionals);

		Map measurementMap = new HashMap();
		// '//' selects every Measurement element in the whole document, keyed by id. A later
		// element with the same id replaces the earlier one, and a missing id maps to ''.
		for (Iterator i = element.selectNodes("//Measurement").iterator(); i.hasNext();) {
			Element elem = (Element) i.next();
			measurementMap.put(elem.attributeValue("id", ""), elem);
		}

		vars = new ArrayList();
		for (Iterator i = measurementMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Element stopElem = (Element) entry.getValue();
			// Only Stop elements produce variables, each paired with the element named by its
			// start attribute; a stop whose start element is absent is skipped. The resulting
			// order follows HashMap iteration.
			if ("Stop".equals(stopElem.attributeValue("type"))) {
				String startElemId = stopElem.attributeValue("start", "");
				Element startElem = (Element) measurementMap.get(startElemId);
				if (startElem != null) {
					// A pair whose activities cannot be resolved, or are manually executed, throws
					// from MeasurementVariable and aborts postInit.
					vars.add(new MeasurementVariable(startElem, stopElem, this));
				}
			}
		}
		vars = Collections.unmodifiableList(vars);

	}

	/**
	 * Calls linkProcess on every activity in every lane, then on every logic flow connector.
	 */
	public void linkedProcess() throws RTXException {
		for (Iterator iterator = lanes.iterator(); iterator.hasNext();) {
			Lane laneModel = (Lane) iterator.next();
			for (Iterator i = laneModel.getActivities().iterator(); i.hasNext();) {
				((Activity) i.next()).linkProcess();
			}
		}
		for (Iterator iterator = flowConnectorResolver.getFlowConnectors().iterator(); iterator.hasNext();) {
			((FlowConnector) iterator.next()).linkProcess();
		}
	}

	public String getInstanceName() {
		return StringUtils.defaultIfEmpty(getAttribute("defaultName"), INSTANCE_NAME);
	}

	public List getParameters() {
		return parameters;
	}

	/**
	 * Tries the key as a name or UUID, then as a UUID qualified by the project: key 'x' in project
	 * 'proj' becomes 'proj.x'.
	 */
	public Parameter getParameterModel(String key) {
		Parameter parameter = (Parameter) parameterMap.get(key);
		if (parameter != null) {
			return parameter;
		}
		parameter = (Parameter) parameterMap.get(key);
		if (parameter != null) {
			return parameter;
		}
		return (Parameter) parameterMap.get(new StringBuffer(String.valueOf(getProjectUUID())).append(".").append(key).toString());
	}

	public List getLanes() {
		return lanes;
	}

	public List<MeasurementVariable> getMeasurementVariables() {
		return vars;
	}

	public List getFlowConnectors() {
		return flowConnectorResolver.getFlowConnectors();
	}

	public List getDiagramFlowConnectors() {
		return flowConnectorResolver.getDiagramFlowConnectors();
	}

	public Collection getDiagramFlowConnectors(FlowConnector flowConnector) {
		return flowConnectorResolver.getDiagramFlowConnectors(flowConnector);
	}

	public FlowConnector getLogicFlowConnector(FlowConnector flowConnector) {
		return flowConnectorResolver.getLogicFlowConnector(flowConnector);
	}

	public FlowConnector getFlowConnector(String sourceId, String targetId) {
		return flowConnectorResolver.getFlowConnector(sourceId, null, targetId);
	}

	public FlowConnector getFlowConnector(String sourceId, String eventId, String targetId) {
		return flowConnectorResolver.getFlowConnector(sourceId, eventId, targetId);
	}

	public List getStartTimers() {
		return startTimers;
	}

	public List getStartEvents() {
		return startEvents;
	}

	public Collection getStartConditionals() {
		return startConditionals;
	}

	protected Map getExtraInfo(String id) {
		// Strips everything from the first colon on, so 'businessObjects:x' reads the
		// 'businessObjects' entry. A colon at index 0 is left in place.
		if (id.indexOf(":") > 0) {
			id = StringUtils.substringBefore(id, ":");
		}
		return (Map) extraInfoMap.get(id);
	}

	public boolean isLocalized() {
		return localized;
	}

	public String getDescription() {
		// Localized processes return the bundle key instead of the description text.
		if (isLocalized()) {
			return getDescriptionBundleKey();
		}
		return super.getDescription();
	}

	public String getFilePath() {
		return element.getDocument().getRootElement().valueOf("@filePath");
	}

	public String getProjectUUID() {
		return element.getDocument().getRootElement().valueOf("@uuid");
	}

	public String getBaseUUID() {
		return baseUUID;
	}

	public String getVersionName() {
		// An empty versionName is returned as null.
		return StringUtils.defaultIfEmpty(element.getDocument().getRootElement().valueOf("@versionName"), null);
	}

	public String getVersionDate() {
		return element.getDocument().getRootElement().valueOf("@versionDate");
	}

	/**
	 * With a version name the result is 'name:date'; otherwise it is just the version date, which
	 * may be empty.
	 */
	public String getVersion() {
		String versionDate = getVersionDate();
		String versionName = getVersionName();
		if (!StringUtils.isBlank(versionName)) {
			return new StringBuffer(versionName).append(":").append(versionDate).toString();
		}
		return versionDate;
	}

	public boolean isVersioned() {
		return !StringUtils.isBlank(getVersionName());
	}

	public List getRoles() {
		return roles;
	}

	protected void registerActivity(Activity activity) {
		elementsByType.put(activity.getType(), activity);
		activities.add(activity);
	}

	/**
	 * Returns an empty collection for an unregistered type, and a read-only view of the group
	 * otherwise.
	 */
	public Collection getActivitiesByType(String type) {
		Collection result = elementsByType.getCollection(type);
		if (result == null) {
			return CollectionUtils.EMPTY_COLLECTION;
		}
		return CollectionUtils.unmodifiableCollection(result);
	}

	public List getActivities() {
		return activities;
	}

	public boolean isRollbackable() {
		return rollbackable;
	}

	@Override
	public String toString() {
		return new StringBuffer(String.valueOf(getName())).append("[id:").append(getId()).append("][uuid:").append(getUUID()).append("][version:").append(getVersion())
				.append("]")
				.toString();
	}

}
