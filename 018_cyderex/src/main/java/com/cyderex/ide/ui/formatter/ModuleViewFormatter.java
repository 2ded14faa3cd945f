/*
 * Lays out the module elements of a container on a name-sorted, roughly square grid, then the
 * module packages in a second grid below them. Each package is laid out recursively before it is
 * placed, so its node already has the size of its contents. The running width and height track the
 * extent of both grids, and on recursive calls they are used to recentre and resize the package
 * node. The formatter applies only when the active graph editor shows an IModuleView.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *  Auto layout formatter for web module view.<br>
 */
class ModuleViewFormatter extends AbstractElementFormatter {

	private static final int H_PADDING = 40;
	private static final int V_PADDING = 40;
	
	public ModuleViewFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	@Override
	protected void doLayout(IMFElement element) {
		doLayout(element, false);
	}

	private void doLayout(IMFElement container, boolean updateContainer) {
		int k = 0;
		int containerHeight = 0;
		int containerWidth = 0;
		
		// The two groups share containerHeight, so the packages start where the module rows end.
		List<IMFElement> elements = container.selectElements("ContentModule|OperationModule|HybridModule");
		List<IMFElement> packages = container.selectElements("ModulePackage");
		
		if (!elements.isEmpty()) {
			
			// pass a placing padding only for view
			Collections.sort(elements, NAME_COMPARATOR);
			k = 0;
			// The grid is floor(sqrt(n)) + 1 squared, for example 4 elements give a 3x3 grid. Rows
			// left empty still add V_PADDING to the height.
			int squareSize = (int) Math.sqrt(elements.size()) + 1;
			int rowLength = squareSize;
			
			// The top-level view gets a 20 pixel top margin, while package contents start at 0
			// relative to the package.
			containerHeight += container instanceof IModulePackage? 0 : V_PADDING / 2;
			
			for (int i = 0; i < squareSize; i++) {
				int leftX = container instanceof IModulePackage? 0 : H_PADDING / 2;
				int rowHeight = 0;
				for (int e = 0; e < rowLength; e++) {
					if (k < elements.size()) {						
						Node node = getNode(elements.get(k++));
						// Node coordinates are centres, so the left edge plus half the width.
						node.x = leftX + node.width / 2; 
						node.y = containerHeight + node.height / 2;
						rowHeight = Math.max(rowHeight, node.height);
						leftX += node.width + H_PADDING;
					}
				}
				containerHeight += rowHeight + V_PADDING;
				// leftX includes the H_PADDING added after the last node in the row.
				containerWidth = Math.max(containerWidth, leftX);
			}
		}
		
		if (!packages.isEmpty()) {
			
			Collections.sort(packages, NAME_COMPARATOR);
			k = 0;
			int squareSize = (int) Math.sqrt(packages.size()) + 1;
			for (int i = 0; i < squareSize; i++) {
				int leftX = container instanceof IModulePackage? 0 : H_PADDING / 2;
				int rowHeight = 0;
				for (int e = 0; e < squareSize; e++) {
					if (k < packages.size()) {
						IMFElement modulePackage = packages.get(k++);
						// This is done before reading the node so that fixContainer has already
						// set the package's final width and height.
						doLayout(modulePackage, true);
						Node node = getNode(modulePackage);
						node.x = leftX + node.width / 2;
						node.y = containerHeight + node.height / 2;
						rowHeight = Math.max(rowHeight, node.height);
						leftX += node.width + H_PADDING;
					}
				}
				containerWidth = Math.max(containerWidth, leftX);
				containerHeight += rowHeight + V_PADDING;
			}
		}
		
		// Only the recursive call passes true, so the root container's node is never resized.
		if (updateContainer && container instanceof IModulePackage) {
			Node containerNode = getNode(container);
			if (containerNode != null) {
				fixContainer(containerNode, containerWidth, containerHeight);
			}
		}
	}

	private void fixContainer(Node containerNode, int width, int height) {
		// The centre moves by half the size change so the top-left corner stays fixed: width 100
		// growing to 300 moves x by +100.
		containerNode.x += (width - containerNode.width) / 2;
		containerNode.y += (height - containerNode.height) / 2;
		containerNode.width = width;
		containerNode.height = height;
	}
	
	@Override
	public boolean canBeApplied(IMFElement element) {
		// The element argument is ignored and the decision rests on the editor's input element.
		return MFUIPlugin.getActiveGraphEditor().getGraphEditorInputElement() instanceof IModuleView;
	}
}
