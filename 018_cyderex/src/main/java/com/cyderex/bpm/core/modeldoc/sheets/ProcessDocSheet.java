/*
 * Builds the documentation sheet of a process element by plugging BPM sections into
 * StandardDocSheet. The header, diagram, property, summary and details sections come from the
 * create methods, and fillElementMap decides which children the sheet collects. fillElementMap
 * reads the static flags of AbstractActivityClipboardHandler and ParallelGatewayClipboardHandler
 * while it fills the map, so those flags must be set before the sheet gathers its children.
 * getDiagramChildren is static, so BPMDocElementClipboardHandler can call it without a sheet.
 */
package com.cyderex.bpm.core.modeldoc.sheets;

import com.cyderex.bpm.core.modeldoc.sections.LaneHeaderSection;
import com.cyderex.bpm.core.modeldoc.sections.NavigationSummarySection;
import com.cyderex.bpm.core.operations.AbstractActivityClipboardHandler;
import com.cyderex.bpm.core.operations.ParallelGatewayClipboardHandler;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesDetailsSection;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesPropertySection;
import com.cyderex.bpm.roles.core.modeldoc.sheets.StandardDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sheet of a process element (the process, its pools and lanes, the activities): the lane header
 * (with the lane's text annotations), the diagram when the element's handler draws one, the
 * properties, the navigation summary and the details (an activity's with its associated events).
 * The associated events and the parallel gateways are left out when the generation settings hide
 * them.
 */
public final class ProcessDocSheet extends StandardDocSheet {

	public ProcessDocSheet(final IMFElement model, final String modelSheetId,
			final IModelDocContext modelDocContext) {
		super(model, modelSheetId, modelDocContext);
	}

	/**
	 * The elements drawn around an activity in its diagram (BPMModelDocDiagramCreator's: the activity between its flows'
	 * nodes): the nodes its incoming flows come from and those its outgoing flows go to.
	 */
	public static Collection<? extends IMFElement> getDiagramChildren(final IMFElement diagram,
			final IMFElement container) {
		// A set, so an element reached through several connectors is listed once. The set stays
		// empty unless container is the diagram element itself and a BPM node.
		final Set<IMFElement> children = new HashSet<IMFElement>();
		// This is an identity comparison, so children are gathered only at the diagram's own
		// level.
		if (container == diagram && container instanceof IBPMNode) {
			// Incoming connectors contribute their parent element, and outgoing connectors
			// contribute their target node.
			for (final IFlowConnector connector : ((IBPMNode) container).getIncomingFlowConnectorList()) {
				children.add(connector.getParentElement());
			}
			for (final IFlowConnector connector : ((IBPMNode) container).getOutgoingFlowConnectorList()) {
				children.add(connector.getTargetBPMNode());
			}
		}
		return children;
	}

	@Override
	public final boolean showChildrenOnlyInDetailsSection(final IMFElement modelElement) {
		// This sheet never confines children to the details section.
		return false;
	}

	/**
	 * The container of an activity's associated events has no id, so the element walk of the base
	 * sheet leaves it out with its events: they are walked on their own when the settings include
	 * them. The parallel gateways are dropped when the settings leave them out.
	 */
	@Override
	protected void fillElementMap(final IMFElement model,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements) {
		// The base walk runs first, so the event pass and the gateway pass below work on the map
		// it built.
		super.fillElementMap(model, map, customSortedKeys, visitedElements);
		if (AbstractActivityClipboardHandler.ENABLE_EVENTS_FOR_MODEL_DOC && model instanceof IAbstractTask) {
			for (IMFElement event : ((IAbstractTask) model).getAssociatedEventList()) {
				// Each event is walked with the same map, sorted keys and visited set as the base
				// pass.
				parseChildren(event, map, customSortedKeys, visitedElements, null);
			}
		}
		if (!ParallelGatewayClipboardHandler.ENABLE_FOR_MODEL_DOC) {
			// Removal goes through the iterator because removing from a list inside a for-each
			// loop would throw ConcurrentModificationException. A key whose list becomes empty
			// stays in the map.
			for (List<IMFElement> list : map.values()) {
				for (Iterator<IMFElement> it = list.iterator(); it.hasNext();) {
					if (it.next() instanceof IParallelGateway) {
						it.remove();
					}
				}
			}
		}
	}

	@Override
	protected HeaderSection createHeaderSection(final IMFElement model) {
		// Both enableId and enable are passed as true to the BPM header section.
		return new LaneHeaderSection(model, this, modelDocContext, true, true);
	}

	/**
	 * The choice rests on the handler's hasDiagram, which BPMDocElementClipboardHandler makes true
	 * only for tasks and subprocesses; any other answer gives null.
	 */
	@Override
	protected DiagramSection createDiagramSection(final IMFElement model) {
		// Only the elements whose handler draws a diagram (the activities).
		return ((ModelDocSheetProvider) model.getClipboardHandler()).hasDiagram() ? super.createDiagramSection(model)
				: null;
	}

	@Override
	protected final PropertySection createPropertySection(final IMFElement model) {
		return new BPMRolesPropertySection(model, this, modelDocContext);
	}

	@Override
	protected final SummarySection createSummarySection(final IMFElement model) {
		// The summary and details sections both receive the map returned by getChildrenMap().
		return new NavigationSummarySection(model, this, modelDocContext, getChildrenMap());
	}

	@Override
	protected DetailsSection createDetailsSection(final IMFElement model) {
		return new BPMRolesDetailsSection(model, this, modelDocContext, getChildrenMap());
	}
}
