package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Formatter for operation units. Operation units are distributed on a chain starting
 * from the default, home or landmark operation, or from an operation reached from
 * outside its operation units container.
 */
class OperationUnitsFormatter extends AbstractElementFormatter {

	public OperationUnitsFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	@Override
	protected void doLayout(IMFElement element) {
		for (IOperationUnits opdarationUnits : element.<IOperationUnits>selectElements(".//OperationUnits")) {
			performOperationUnitsContainerLayout(opdarationUnits);
		}
	}

	/**
	 * Performs layout for single container.
	 */
	private void performOperationUnitsContainerLayout(
			IOperationUnits opUnitsContainer) {
		// Keeps as chain starts the landmark, home or default operations, and those with an
		// incoming non-transport link. Also kept are those with no incoming link, OK link or KO
		// link, and those reached by an operation link from another container.
		List<IOperationUnit> startOperations = opUnitsContainer.selectElements("*");
		Iterator<IOperationUnit> iterator = startOperations.iterator();
		while (iterator.hasNext()) {
			IOperationUnit opUnit = iterator.next();
			boolean accept =  "true".equals(opUnit.valueOf("@landmark")) || "true".equals(opUnit.valueOf("@home")) || "true".equals(opUnit.valueOf("@default"));
			if (!accept) {
				List<ILink> links = opUnit.getIncomingLinkList();
				for (ILink link : links) {
					if (!link.valueOf("@type").equals("transport")) {
						accept = true;
						break;
					}
				}
				if (links.isEmpty() && opUnit.getIncomingOKLinkList().isEmpty() 
						&& opUnit.getIncomingKOLinkList().isEmpty()) {
					accept = true;
				}
			}
			if (!accept) {
				List<IGenericLink> opLinks = getIncomingOperationLinks(opUnit);
				for (IGenericLink opLink : opLinks) {
					if (opLink.getParentElement().getParentElement() != opUnitsContainer) {
						accept = true;
						break;
					}
				}
			}
			if (!accept) {
				iterator.remove();
			}
		}
		
		// Evaluate layout for the single operation units container
		Set<IMFElement> visitedUnits = new HashSet<IMFElement>();
		// The visited set is shared across starts, so a unit already placed by an earlier chain is
		// not placed again.
		for (IOperationUnit operationUnit : startOperations) {
			if (visitedUnits.contains(operationUnit)) {
				continue;
			}
			
			performChainLayout(operationUnit, visitedUnits);
		}

		// Correct negative coordinates
		removeNegativeCoordinates(visitedUnits);
	}

	/**
	 * Performs recursive placement of the operation units along the OK and KO links.
	 */
	private void performChainLayout(IOperationUnit operationUnit, Set<IMFElement> visitedUnits) {
		// Stops endless recursion on cycles of OK and KO links.
		if (visitedUnits.contains(operationUnit)) {
			return;
		}
		
		visitedUnits.add(operationUnit);
		
		// search for source links
		List<ILink> links = operationUnit.getIncomingLinkList();
		// Only links coming from content units or pages adjust positions here.
		Iterator<ILink> iterator = links.iterator();
		while(iterator.hasNext()) {
			ILink link = iterator.next();
			IMFElement sourceElement = link.getParentElement();
			if (!(sourceElement instanceof IContentUnit) && !(sourceElement instanceof IGenericPage)) {
				continue;
			}
			
			linkProcessor.updateLinkSourceTargetCoordinates(link);
		}

		// Search for ok links
		List<IOKLink> okLinks = operationUnit.getOutgoingOKLinkList();
		Iterator<IOKLink> iterator1 = okLinks.iterator();
		while(iterator1.hasNext()) {
			IOKLink link = iterator1.next();
			linkProcessor.updateLinkSourceTargetCoordinates(link);
			
			IMFElement target = link.getTargetElement();
			// Recursion follows OK links, then KO links, depth first, only into operation units of
			// the same container.
			if (followTarget(operationUnit, target)) {
				performChainLayout((IOperationUnit)target, visitedUnits);
			}
		}
		
		// Search for ko links
		List<IKOLink> koLinks = operationUnit.getOutgoingKOLinkList();
		Iterator<IKOLink> iterator2 = koLinks.iterator();
		while(iterator2.hasNext()) {
			IKOLink link = iterator2.next();
			linkProcessor.updateLinkSourceTargetCoordinates(link);
			
			IMFElement target = link.getTargetElement();
			if (followTarget(operationUnit, target)) {
				performChainLayout((IOperationUnit)target, visitedUnits);
			}
		}
		
		// Search for remained links
		links = operationUnit.getOutgoingLinkList();
		// Plain outgoing links adjust positions but are never followed.
		Iterator<ILink> iterator3 = links.iterator();
		while(iterator3.hasNext()) {
			linkProcessor.updateLinkSourceTargetCoordinates(iterator3.next());
		}
	}

	/**
	 * Returns <code>true</code> if links pointing at target element from the given source operation
	 * should be considered for further analysis.
	 */
	private boolean followTarget(IOperationUnit source, IMFElement target) {
		if (target instanceof IOperationUnit) {
			if (source.getParentElement() == target.getParentElement()) {
				return true;
			}
		}
		return false;
	}	
	
	@Override
	public boolean canBeApplied(IMFElement element) {
		// Applies to any element except a module view or a data model.
		return !(element instanceof IModuleView || element instanceof IDataModel);
	}
}
