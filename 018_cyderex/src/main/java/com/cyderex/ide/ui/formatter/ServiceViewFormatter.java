/*
 * Places the Job elements of a service view on a name-sorted, roughly square grid, then the Port
 * elements on a second grid below them. Both grids start at x 0. It applies only when the active
 * editor shows an IServiceView.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IServiceView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** 
 *  Auto layout formatter for service module view.<br>
 */
class ServiceViewFormatter extends AbstractElementFormatter {

	private static final int H_PADDING = 40;
	private static final int V_PADDING = 40;
	
	public ServiceViewFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	@Override
	protected void doLayout(IMFElement element) {
		doLayout(element, false);
	}

	private void doLayout(IMFElement container, boolean updateContainer) {
		int containerHeight = 0;
		
		// Jobs start 40 pixels down. Ports start V_PADDING below the returned job bottom, or at 40
		// if there are no jobs, because updateElements returns 0 then.
		containerHeight = updateElements(container.selectElements("Job"), V_PADDING);
		containerHeight = updateElements(container.selectElements("Port"), containerHeight + V_PADDING);
	}

	private int updateElements(List<IMFElement> elements, int delatY) {
		if (elements.isEmpty()) {
			return 0;
		}
		
		// pass a placing padding only for view
		int containerHeight = delatY;
		int containerWidth = 0;
		Collections.sort(elements, NAME_COMPARATOR);
		int k = 0;
		// For example, 3 elements give floor(1.73) + 1 = 2, a 2x2 grid.
		int squareSize = (int) Math.sqrt(elements.size()) + 1;
		
		for (int i = 0; i < squareSize; i++) {
			int leftX = 0;
			int rowHeight = 0;
			for (int e = 0; e < squareSize; e++) {
				if (k < elements.size()) {
					IMFElement job = elements.get(k++);
					Node node = getNode(job);
					node.x = leftX + node.width / 2; 
					// Nodes use centre coordinates, so half the size is added to the row's
					// top-left corner.
					node.y = containerHeight + node.height / 2;
					rowHeight = Math.max(rowHeight, node.height);
					leftX += node.width + H_PADDING;
				}
			}
			containerWidth = Math.max(containerWidth, leftX);
			containerHeight += rowHeight + V_PADDING;
		}
		// The returned value is the bottom of the last row plus one V_PADDING per row, including
		// rows left empty.
		return containerHeight;
	}
	
	@Override
	public boolean canBeApplied(IMFElement element) {
		return MFUIPlugin.getActiveGraphEditor().getGraphEditorInputElement() instanceof IServiceView;
	}
}
