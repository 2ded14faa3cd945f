package com.cyderex.units.bpm.model;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Resolves non-direct flow connector connections, resolving chains of flow
 * connectors that links non-manual activities across manual activities.
 * 
 */
final class FlowConnectorResolver {

	/*
	 * The RTX manager
	 */
	private RTXManager rtx;

	/**
	 * The model flow connectors
	 */
	private Map flowConnectorMap;
	/**
	 * Logic connectors: direct connectors between activities that are neither manual nor link
	 * events, plus one virtual connector for each chain crossing such activities.
	 */
	private List logicFlowConnectors;
	/**
	 * The model flow connectors
	 */
	private List diagramFlowConnectors;

	/**
	 * The map of 'logic' flow connectors and their diagram representation
	 */
	private MultiValueMap diagramFlowConnectorMap;
	
	
	/**
	 * Maps each diagram connector to its logic connector; a direct logic connector maps to itself.
	 */
	private Map logicFlowConnectorMap;

	/**
	 * Constructor
	 * 
	 * @param processModel The process
	 * @param rtx The rtx manager
	 * @throws RTXException
	 */
	protected FlowConnectorResolver(Process processModel, RTXManager rtx) throws RTXException {
		this.rtx = rtx;
		flowConnectorMap = new HashMap();
		logicFlowConnectors = new ArrayList();
		logicFlowConnectorMap = new HashMap();
		diagramFlowConnectors = new ArrayList();
		diagramFlowConnectorMap = new MultiValueMap();
		// First pass: wraps every connector and indexes the direct logic ones by source and target
		// id.
		for (Iterator connectorIterator = processModel.element.selectNodes(".//FlowConnector").iterator(); connectorIterator
				.hasNext();) {
			Element fcElement = (Element) connectorIterator.next();
			// Runs before the null checks, so every connector element gets an "order" attribute
			// even when its ends do not resolve.
			setFlowConnectorSortNumber(fcElement);
			Activity source = (Activity) processModel.getNodeById(fcElement.valueOf("../@id"));
			Activity target = (Activity) processModel.getNodeById(fcElement.valueOf("@to"));
			// A connector whose source or target does not resolve is left out of every list and
			// map.
			if (source == null || target == null) {
				continue;
			}

			FlowConnector flowConnector = new FlowConnector(source, target, fcElement, rtx);
			source.registerFlowConnector(flowConnector);
			target.registerFlowConnector(flowConnector);
			diagramFlowConnectors.add(flowConnector);

			// Connectors touching a manual or link activity stay diagram-only; the second pass
			// builds the logic connectors that span them.
			if (source.isManualExecution() || target.isManualExecution() || source.isLinkEvent() || target.isLinkEvent()) {
				continue;
			}

			String sourceId = source.getId();
			// A boundary event source is keyed as "activityId.eventId", e.g. "a1.e2", the same key
			// getFlowConnector builds.
			if (source instanceof BoundaryEvent) {
				sourceId = new StringBuffer().append(((BoundaryEvent) source).getActivity().getId()).append(".").append(sourceId)
						.toString();
			}

			Pair key = new Pair(sourceId, target.getId());
			// A later direct connector with the same key replaces the earlier one here, while both
			// stay in the list.
			flowConnectorMap.put(key, flowConnector);
			logicFlowConnectors.add(flowConnector);
			logicFlowConnectorMap.put(flowConnector, flowConnector);
		}

		// "Unrolls" connector chains that involves activties with special
		// execution
		Set visitedTargets = new HashSet();
		// Second pass. The node list is taken before the loop, so connector elements appended
		// while resolving are not iterated.
		for (Iterator segmentIterator = processModel.element.selectNodes(".//FlowConnector")
				.iterator(); segmentIterator.hasNext();) {
			Element lastSegmentElement = (Element) segmentIterator.next();
			Activity source = (Activity) processModel.getNodeById(lastSegmentElement.valueOf("../@id"));
			Activity target = (Activity) processModel.getNodeById(lastSegmentElement.valueOf("@to"));
			// Each target is resolved once, because one call collects every incoming chain for it,
			// whichever connector led here.
			if (source == null || target == null || visitedTargets.contains(target)) {
				continue;
			}
			// Keeps only connectors whose source is manual or a link event and whose target is not
			// manual.
			if (!source.isManualExecution() && !source.isLinkEvent() || target.isManualExecution()) {
				continue;
			}

			visitedTargets.add(target);
			// A fresh visited set for each target, so one diagram connector can belong to chains
			// of several targets.
			Set chains = computeIncomingFlowConnectorChains(new FlowConnectorChain(target), new HashSet());
			for (Iterator chainIterator = chains.iterator(); chainIterator.hasNext();) {
				FlowConnectorChain path = (FlowConnectorChain) chainIterator.next();
				Activity vSource = path.sourceActivityModel;
				FlowConnector firstSegment = path.getFirstSegment();

				Element fcElement = createFlowConnectorElement(firstSegment.element,
						((FlowConnector) path.visitedFlowConnectors.get(path.visitedFlowConnectors.size() - 1)).element);
				// The chain order is the sum of its segments' sort numbers, e.g. orders 2 and 1
				// give "3".
				fcElement.addAttribute("order", path.getOrder());
				FlowConnector flowConnector = new FlowConnector(vSource, target, fcElement, rtx);
				String sourceId = vSource.getId();
				if (vSource instanceof BoundaryEvent) {
					sourceId = new StringBuffer().append(((BoundaryEvent) vSource).getActivity().getId()).append(".")
							.append(sourceId).toString();
				}
				Pair key = new Pair(sourceId, flowConnector.getTarget().getId());
				// A second path between the same ends, including one that clashes with a direct
				// connector, is an error unless the source is a gateway; for a gateway the later
				// chain replaces the earlier one in the map.
				if (flowConnectorMap.containsKey(key) && !vSource.isGateway()) {
					throw new RTXException(new StringBuffer().append(
							"Unable to create logic flow connector, found multiple paths between '")
							.append(vSource).append("' and '").append(target)
							.append("'").toString());
				}

				flowConnectorMap.put(key, flowConnector);
				logicFlowConnectors.add(flowConnector);
				// A segment shared by several chains maps back only to the last chain put, while
				// diagramFlowConnectorMap keeps every chain.
				for (Iterator iterator = path.visitedFlowConnectors.iterator(); iterator.hasNext();) {
					FlowConnector diagramFlowConnector = (FlowConnector) iterator.next();
					diagramFlowConnectorMap.put(flowConnector, diagramFlowConnector);
					logicFlowConnectorMap.put(diagramFlowConnector, flowConnector);
				}
			}
		}
	}

	/**
	 * @return all flow connectors
	 */
	public List getFlowConnectors() {
		// This is the internal list, not a copy.
		return logicFlowConnectors;
	}

	/**
	 * @return all flow connectors
	 */
	public List getDiagramFlowConnectors() {
		return diagramFlowConnectors;
	}

	/**
	 * Gets all diagram flow connectors representatives of the given logic flow
	 * connector
	 * 
	 * @param flowConnector The logic flow connector
	 * @return all diagram flow connectors
	 */
	public Collection getDiagramFlowConnectors(FlowConnector flowConnector) {
		// Only chain connectors are keys, so a direct logic connector gets the empty collection.
		Collection result = diagramFlowConnectorMap.getCollection(flowConnector);
		if (result==null) {
			return CollectionUtils.EMPTY_COLLECTION;
		}
		return result;
	}

	/**
	 * Gets the logic flow connector mapped with the given diagram flow connector
	 * 
	 * @param flowConnector
	 * @return the logic flow connector
	 */
	public FlowConnector getLogicFlowConnector(FlowConnector flowConnector) {
		FlowConnector logicFlowConnector = (FlowConnector) logicFlowConnectorMap.get(flowConnector);
		// An unmapped connector counts as its own logic connector; with a manual end it has none
		// and the call fails.
		if (logicFlowConnector==null) {
			if (flowConnector.getSource().isManualExecution() || flowConnector.getTarget().isManualExecution()) {
				throw new InvalidParameterException(new StringBuffer().append("Unable to find the logic flow connector representation for '").append(flowConnector).append("'").toString());
			}
			else {
				return flowConnector;
			}
		}
		return logicFlowConnector;
	}

	/**
	 * Gets the flow connector between the given source and target event
	 * 
	 * @param sourceId The id of the source activity
	 * @param eventId The id of the event that origins the outgoing flow connector
	 * @param targetId The id of the target activity
	 * 
	 * @return the flow connector
	 */
	public FlowConnector getFlowConnector(String sourceId, String eventId, String targetId) {
		// A blank eventId means a plain activity source; otherwise the key takes the
		// "sourceId.eventId" form used for boundary events.
		if (!StringUtils.isBlank(eventId)) {
			sourceId = new StringBuffer().append(sourceId).append(".").append(eventId).toString();
		}
		return (FlowConnector) flowConnectorMap.get(new Pair(sourceId, targetId));
	}

	/**
	 * Recursively compute the incoming flow connector chains
	 * 
	 * @param chain The partial chains
	 * @param visitedConnectors The visited flow connectors
	 * @return The incoming chains
	 * @throws RTXException
	 */
	private Set computeIncomingFlowConnectorChains(FlowConnectorChain chain, Set visitedConnectors) throws RTXException {
		Set result = new HashSet();

		// The starting chain has no source yet, so the walk begins at its target.
		Activity activityModel = chain.sourceActivityModel;
		if (activityModel == null) {
			activityModel = chain.targetActivityModel;
		}
		// Catch links get their incoming virtual connectors lazily; once any exist, the list is
		// non-empty and they are not created again.
		if ("catchlink".equals(activityModel.getType()) && activityModel.getIncomingFlowConnectors().isEmpty()) {
			createIncomingCatchLinkFlowConnectors(activityModel);
		}
		for (Iterator iterator = activityModel.getIncomingFlowConnectors().iterator(); iterator.hasNext();) {
			FlowConnector flowConnector = (FlowConnector) iterator.next();
			Activity source = flowConnector.getSource();
			// The visited set is shared across the whole recursion, which stops cycles through
			// manual activities; a connector reachable along two paths is followed only on the
			// first.
			if (visitedConnectors.contains(flowConnector.getId())) {
				continue;
			}
			visitedConnectors.add(flowConnector.getId());
			FlowConnectorChain subChain = chain.visit(flowConnector);
			// Manual and link sources are walked through; the chain ends at the first other
			// source.
			if (source.isManualExecution() || source.isLinkEvent()) {
				result.addAll(computeIncomingFlowConnectorChains(subChain, visitedConnectors));
			}
			else if (subChain.visitedFlowConnectors.size() > 1) {
				result.add(subChain);
			}
		}
		return result;
	}

	/**
	 * Creates and registers the FlowConnector between the throw/catch link
	 * events.
	 * 
	 * @param catchLinkInfo The catch link event info
	 * @throws RTXException
	 */
	private void createIncomingCatchLinkFlowConnectors(Activity catchLinkInfo) throws RTXException {
		String id = catchLinkInfo.getId();
		Process processModel = catchLinkInfo.getProcess();

		// Only throw links placed directly in a lane of this process and naming this catch link
		// are linked.
		List throwLinks = processModel.element.selectNodes(new StringBuffer()
		.append("Lane/IntermediateThrowingLink[@catchLink = '").append(id).append("']")
		.toString());
		for (Iterator iterator = throwLinks.iterator(); iterator.hasNext();) {
			Activity throwLinkInfo = (Activity) processModel.getNodeById(((Element) iterator.next()).valueOf("@id"));
			Element fcElement = throwLinkInfo.element.addElement("FlowConnector");
			// The id is "throwId_catchId", e.g. "t1_c1"; the element is added to the model
			// document.
			fcElement.addAttribute("id", new StringBuffer().append(throwLinkInfo.getId()).append("_").append(id).toString());
			fcElement.addAttribute("to", id);
			fcElement.addAttribute("virtual", "true");
			FlowConnector fc = new FlowConnector(throwLinkInfo, catchLinkInfo, fcElement, rtx);
			throwLinkInfo.registerFlowConnector(fc);
			catchLinkInfo.registerFlowConnector(fc);
		}
	}

	/**
	 * Creates the FlowConnector element that links source event to target event
	 * 
	 * @param firstFlowConnector The first flow connector
	 * @param lastFlowConnector The last flow connector
	 * @return the FlowConnector element created.
	 */
	private Element createFlowConnectorElement(Element firstFlowConnector, Element lastFlowConnector) {
		Element parent = firstFlowConnector.getParent();
		// A clone of the first segment, renamed "sourceId_finalTargetId" (e.g. "a1_t3"); realId
		// keeps the first segment's id.
		Element flowConnector = (Element) firstFlowConnector.clone();
		String diagramId = flowConnector.valueOf("@id");
		String id = new StringBuffer().append(parent.valueOf("@id")).append("_").append(lastFlowConnector.valueOf("@to"))
				.toString();
		flowConnector.addAttribute("id", id);
		flowConnector.addAttribute("realId", diagramId);
		flowConnector.addAttribute("to", lastFlowConnector.valueOf("@to"));
		flowConnector.addAttribute("virtual", "true");
		String targetValue;
		// An attribute of the clone takes the last segment's value only when that value is "true".
		for (Iterator iterator = flowConnector.attributeIterator(); iterator.hasNext();) {
			Attribute attr = (Attribute) iterator.next();
			targetValue = lastFlowConnector.valueOf(new StringBuffer().append("@").append(attr.getName()).toString());
			if (StringUtils.isBlank(targetValue) || !"true".equals(targetValue)) {
				continue;
			}
			flowConnector.addAttribute(attr.getName(), targetValue);
		}
		// Attributes that are blank or missing on the clone are filled from the last segment.
		for (Iterator iterator = lastFlowConnector.attributeIterator(); iterator.hasNext();) {
			Attribute attr = (Attribute) iterator.next();
			String sourceValue = flowConnector.valueOf(new StringBuffer().append("@").append(attr.getName()).toString());
			if (!StringUtils.isBlank(sourceValue)) {
				continue;
			}
			flowConnector.addAttribute(attr.getName(), attr.getValue());
		}
		// The clone is appended to the source element, so it becomes part of the model document.
		parent.add(flowConnector);
		return flowConnector;
	}

	/**
	 * Sets the sort number for flow connectors.
	 * 
	 * @param flowConnector The flow connector
	 */
	private void setFlowConnectorSortNumber(Element flowConnector) {
		Element parent = flowConnector.getParent();
		int order = 0;
		// flowConnectorOrder lists connector ids separated by spaces, and the order is the 1-based
		// position: "f3 f1" gives f1 order 2. An id missing from the list gets 0.
		String[] fcOrder = StringUtils.split(parent.valueOf("@flowConnectorOrder"), " ");
		if (!ArrayUtils.isEmpty(fcOrder)) {
			order = ArrayUtils.indexOf(fcOrder, flowConnector.valueOf("@id"));
		}
		else {
			// Without that attribute, the position among the sibling connector elements is used.
			order = parent.selectNodes("FlowConnector").indexOf(flowConnector);
		}
		order++;
		flowConnector.addAttribute("order", Integer.toString(order));
	}

	/**
	 * Class used to represent a flow connector chain (a couple of flow
	 * connectors coming form two activities of special execution)
	 */
	private static final class FlowConnectorChain {

		/**
		 * The target activity of a direct connector linked to a 'special'
		 * activity
		 */
		public Activity targetActivityModel;

		/**
		 * The source activity of the source flow connector
		 */
		public Activity sourceActivityModel;

		/**
		 * The visited flow connectors (from the target to the source)
		 */
		public List visitedFlowConnectors = new ArrayList();

		/**
		 * FlowConnectorChain default constructor
		 * 
		 * @param targetActivityModel The traget activity of the direct flow
		 *            connector
		 */
		public FlowConnectorChain(Activity targetActivityModel) {
			this.targetActivityModel = targetActivityModel;
		}

		/**
		 * Creates a new chain visiting the given flow connector from this chain
		 * 
		 * @param flowConnector The flow connector
		 * @return the new chain
		 */
		public FlowConnectorChain visit(FlowConnector flowConnector) {
			FlowConnectorChain path = new FlowConnectorChain(targetActivityModel);
			path.sourceActivityModel = flowConnector.getSource();
			// Copies the list so that chains branching from one prefix do not share segments.
			path.visitedFlowConnectors = new ArrayList(visitedFlowConnectors);
			// Prepending keeps the list in source-to-target order, so index 0 is the segment
			// leaving sourceActivityModel.
			path.visitedFlowConnectors.add(0, flowConnector);
			return path;
		}

		/**
		 * @return The first flow connector of this chain
		 */
		public FlowConnector getFirstSegment() {
			return (FlowConnector) visitedFlowConnectors.get(0);
		}

		/**
		 * @return The "order" attribute of the chain
		 */
		public String getOrder() {
			int order = 0;
			FlowConnector fc;
			for (Iterator iterator = visitedFlowConnectors.iterator(); iterator.hasNext();) {
				fc = (FlowConnector) iterator.next();
				order += fc.getSortNumber().intValue();
			}
			return Integer.toString(order);
		}

		/**
		 * @return String representation of the chain
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(new StringBuffer().append("SOURCE: ").append(sourceActivityModel).append("\n").toString());
			buf.append(new StringBuffer().append("TARGET: ").append(targetActivityModel).append("\n").toString());
			buf.append(new StringBuffer().append("ORDER: ").append(getOrder()).append("\nPATH:\n").toString());
			for (Iterator iterator = visitedFlowConnectors.iterator(); iterator.hasNext();) {
				FlowConnector fc = (FlowConnector) iterator.next();
				buf.append(new StringBuffer().append("     ").append(fc).append("\n").toString());
			}
			return buf.toString();
		}
	}
}
