/*
 * Computes new model coordinates for elements in the lane of an embedded subprocess when that
 * subprocess is expanded or collapsed. getElementsToMove builds a fresh helper for each call.
 * Expanding pushes elements lying right of or below the subprocess figure's bottom-right corner
 * outward by the embedded process size. Collapsing pulls elements right of or below its centre
 * back by the free gap, capped at that size. Whether an element moves is decided from figure
 * bounds in the viewer, while the new values come from its gr:x and gr:y attributes. Both
 * directions return an x map and a y map, dropping elements whose ancestor already moves.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.ui.figures.EmbeddedProcessFigure;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

public final class ExpandCollapseEmbeddedProcessHelper {

	private static final class FigureComparator implements Comparator<IFigure> {

		private final boolean horizontal;

		public FigureComparator(boolean horizontal) {
			this.horizontal = horizontal;
		}

		/**
		 * Orders figures by ascending left edge when horizontal, or by ascending top edge
		 * otherwise.
		 */
		public int compare(IFigure o1, IFigure o2) {
			Point topLeft1 = o1.getBounds().getTopLeft();
			Point topLeft2 = o2.getBounds().getTopLeft();
			int leftPos = horizontal ? topLeft1.x : topLeft1.y;
			int rightPos = horizontal ? topLeft2.x : topLeft2.y;
			return leftPos - rightPos;
		}
	}

	private static final FigureComparator HORIZONTAL_FIGURE_COMPARATOR = new FigureComparator(true);
	private static final FigureComparator VERTICAL_FIGURE_COMPARATOR = new FigureComparator(false);

	private final IEmbeddedSubprocess embeddedSubprocess;
	private final GraphicalViewer graphicalViewer;
	/**
	 * Caches parsed gr:x and gr:y per element. Because each helper serves a single call, the cache
	 * never outlives one computation.
	 */
	private final Map<IMFElement, Point> localPoints = new HashMap<>();

	private ExpandCollapseEmbeddedProcessHelper(IEmbeddedSubprocess embeddedSubprocess, GraphicalViewer graphicalViewer) {
		this.embeddedSubprocess = embeddedSubprocess;
		this.graphicalViewer = graphicalViewer;
		Assert.isNotNull(this.graphicalViewer);
	}

	public static final Pair<Map<IMFElement, Integer>, Map<IMFElement, Integer>> getElementsToMove(
		IEmbeddedSubprocess embeddedSubprocess, GraphicalViewer graphicalViewer, boolean expand) {
		ExpandCollapseEmbeddedProcessHelper helper = new ExpandCollapseEmbeddedProcessHelper(embeddedSubprocess, graphicalViewer);
		if (expand) {
			return helper.getElementsToMoveAway();
		} else {
			return helper.getElementsToBringNear();
		}
	}

	private Pair<Map<IMFElement, Integer>, Map<IMFElement, Integer>> getElementsToBringNear() {
		Dimension previousDim = getEmbeddedProcessBounds();
		// For collapsing, the centre of the subprocess figure decides which figures count as lying
		// to the right or below.
		Point anchor = getFigure(embeddedSubprocess).getBounds().getCenter().getCopy();

		Map<IFigure, GraphicalEditPart> figure2editPartMap = new HashMap<>();
		List<IFigure> horizontalFigures = new ArrayList<>();
		List<IFigure> verticalFigures = new ArrayList<>();
		// The XPath picks every element in the lane with a non-empty gr:x or gr:y. The subprocess
		// and anything nested inside it are then excluded, since those move with it.
		for (IMFElement element : embeddedSubprocess.getLane().selectElements(".//*[string(@gr:x) != '' or string(@gr:y) != '']")) {
			if (element != embeddedSubprocess
					&& !MFElementHelper.hasAsAncestorOrSelf(element.getParentElement(), embeddedSubprocess)) {
				GraphicalEditPart editPart = (GraphicalEditPart) graphicalViewer.getEditPartRegistry().get(element);
				IFigure figure = editPart != null ? editPart.getFigure() : null;
				if (figure != null) {
					Point pt = figure.getBounds().getTopLeft().getCopy();
					// A figure can be both right of and below the anchor and then appears in both
					// lists.
					boolean right = pt.x > anchor.x;
					boolean down = pt.y > anchor.y;
					if (right || down) {
						if (right) {
							horizontalFigures.add(figure);
						}
						if (down) {
							verticalFigures.add(figure);
						}
						figure2editPartMap.put(figure, editPart);
					}
				}
			}
		}

		// shift figures on the right to the left by the free horizontal gap, at most the process width
		Map<IMFElement, Integer> rightElements = new HashMap<>();
		Collections.sort(horizontalFigures, HORIZONTAL_FIGURE_COMPARATOR);
		int startPos = anchor.x;
		int endPos = startPos;
		// The walk runs in x order. A figure whose left edge lies past the anchor ends it and sets
		// endPos, while earlier figures push startPos to their right edges. E.g. anchor.x=300 and
		// the first figure at x=520 give endPos=520 and startPos=300.
		for (IFigure figure : horizontalFigures) {
			Rectangle bounds = figure.getBounds();
			Point topLeft = bounds.getTopLeft().getCopy();
			if (topLeft.x > anchor.x) {
				endPos = topLeft.x;
				break;
			}
			Point bottomRight = bounds.getBottomRight().getCopy();
			startPos = Math.max(startPos, bottomRight.x);
		}
		int deltaPos = endPos - startPos;
		Assert.isTrue(deltaPos >= 0, new StringBuilder("DeltaPos must be >= 0. deltaPos=").append(deltaPos).toString());
		// The shift is capped at the embedded process width, e.g. a gap of 220 with width 150
		// gives 150, so a figure at model x=600 gets 450.
		deltaPos = Math.min(deltaPos, previousDim.width);
		if (deltaPos > 0) {
			for (IFigure figure : horizontalFigures) {
				IMFElement element = (IMFElement) figure2editPartMap.get(figure).getModel();
				Rectangle bounds = figure.getBounds();
				Point topLeft = bounds.getTopLeft().getCopy();
				Point modelPoint = getModelPoint(element);
				// Only figures starting beyond startPos are shifted. The new value is based on the
				// model coordinate, not the figure position.
				if (topLeft.x > startPos)
					rightElements.put(element, new Integer(modelPoint.x - deltaPos));
			}
		}

		// shift figures below upwards by the free vertical gap, at most the process height
		Map<IMFElement, Integer> bottomElements = new HashMap<>();
		Collections.sort(verticalFigures, VERTICAL_FIGURE_COMPARATOR);
		int startY = anchor.y;
		int endY = startY;
		for (IFigure figure : verticalFigures) {
			Rectangle bounds = figure.getBounds();
			Point topLeft = bounds.getTopLeft().getCopy();
			if (topLeft.y > anchor.y) {
				endY = topLeft.y;
				break;
			}
			Point bottomRight = bounds.getBottomRight().getCopy();
			startY = Math.max(startY, bottomRight.y);
		}
		// Same gap logic as for x, applied to top and bottom edges.
		int deltaY = endY - startY;
		Assert.isTrue(deltaY >= 0, new StringBuilder("DeltaPos must be >= 0. deltaPos=").append(deltaY).toString());
		deltaY = Math.min(deltaY, previousDim.height);
		if (deltaY > 0) {
			for (IFigure figure : verticalFigures) {
				IMFElement element = (IMFElement) figure2editPartMap.get(figure).getModel();
				Rectangle bounds = figure.getBounds();
				Point topLeft = bounds.getTopLeft().getCopy();
				Point modelPoint = getModelPoint(element);
				if (topLeft.y > startY)
					bottomElements.put(element, new Integer(modelPoint.y - deltaY));
			}
		}

		// only move top-level elements, nested ones follow their container
		Set<IMFElement> rightSet = new HashSet<>(rightElements.keySet());
		// Nested elements are dropped so that they move only with their container. retainAll then
		// trims the map to the top-level ones.
		removeEmbeddedElements(rightSet);
		rightElements.keySet().retainAll(rightSet);
		Set<IMFElement> bottomSet = new HashSet<>(bottomElements.keySet());
		removeEmbeddedElements(bottomSet);
		bottomElements.keySet().retainAll(bottomSet);

		return new Pair<Map<IMFElement, Integer>, Map<IMFElement, Integer>>(rightElements, bottomElements);
	}

	private Pair<Map<IMFElement, Integer>, Map<IMFElement, Integer>> getElementsToMoveAway() {
		Dimension previousDim = getEmbeddedProcessBounds();
		// For expanding, only figures whose top-left lies beyond the bottom-right corner of the
		// subprocess are pushed away.
		Point anchor = getFigure(embeddedSubprocess).getBounds().getBottomRight().getCopy();

		Map<IMFElement, Integer> rightElementsTemp = new HashMap<>();
		Map<IMFElement, Integer> bottomElementsTemp = new HashMap<>();
		for (IMFElement element : embeddedSubprocess.getLane().selectElements(".//*[string(@gr:x) != '' or string(@gr:y) != '']")) {
			if (element == embeddedSubprocess) {
				continue;
			}
			// Elements without a registered figure cannot be placed relative to the anchor and are
			// left alone.
			IFigure figure = getFigure(element);
			if (figure == null)
				continue;
			Point pt = figure.getBounds().getTopLeft().getCopy();
			Point modelPoint = getModelPoint(element);
			if (pt.x > anchor.x) {
				// Expanding always shifts by the full size, e.g. model x=400 with width 200
				// becomes 600.
				Integer newValue = new Integer(modelPoint.x + previousDim.width);
				rightElementsTemp.put(element, newValue);
			}
			if (pt.y > anchor.y) {
				Integer newValue = new Integer(modelPoint.y + previousDim.height);
				bottomElementsTemp.put(element, newValue);
			}
		}

		// only move top-level elements, nested ones follow their container
		Map<IMFElement, Integer> rightElements = new HashMap<>();
		Set<IMFElement> rightSet = new HashSet<>(rightElementsTemp.keySet());
		removeEmbeddedElements(rightSet);
		for (IMFElement element : rightSet) {
			rightElements.put(element, rightElementsTemp.get(element));
		}
		Map<IMFElement, Integer> bottomElements = new HashMap<>();
		Set<IMFElement> bottomSet = new HashSet<>(bottomElementsTemp.keySet());
		removeEmbeddedElements(bottomSet);
		for (IMFElement element : bottomSet) {
			bottomElements.put(element, bottomElementsTemp.get(element));
		}

		return new Pair<Map<IMFElement, Integer>, Map<IMFElement, Integer>>(rightElements, bottomElements);
	}

	/**
	 * Without an embedded process the size is 0x0, so collapsing moves nothing and expanding
	 * writes positions unchanged.
	 */
	private final Dimension getEmbeddedProcessBounds() {
		IEmbeddedProcess embeddedProcess = embeddedSubprocess.getEmbeddedProcess();
		if (embeddedProcess == null) {
			return new Dimension();
		}
		IFigure embeddedFigure = getFigure(embeddedProcess);
		if (embeddedFigure != null) {
			// A rendered figure gives the real current size.
			return new Dimension(embeddedFigure.getBounds().getSize());
		}
		// no figure yet: estimate the size from the model coordinates
		Dimension dim = computePreviousDim(embeddedProcess);
		// The estimate is the farthest child origin plus the minimum figure size, with an extra
		// 100 in height, e.g. children reaching (300, 200) give (300 + MIN_DIM.width, 200 +
		// MIN_DIM.height + 100).
		dim.width += EmbeddedProcessFigure.MIN_DIM.width;
		dim.height += EmbeddedProcessFigure.MIN_DIM.height + 100;
		return dim;
	}

	private final Point getModelPoint(IMFElement element) {
		Point pt = localPoints.get(element);
		if (pt == null) {
			int grx = 0;
			try {
				// Any parse failure, such as a missing or non-numeric attribute, leaves the
				// coordinate at 0.
				grx = Integer.parseInt(element.valueOf("@gr:x"));
			} catch (Throwable e) {
				//no op
			}
			int gry = 0;
			try {
				gry = Integer.parseInt(element.valueOf("@gr:y"));
			} catch (Throwable e) {
				//no op
			}
			pt = new Point(grx, gry);
			localPoints.put(element, pt);
		}
		return pt;
	}

	/**
	 * Returns the farthest child origin, recursing into child containers and adding their extent
	 * to the child's origin. E.g. a group at (100,50) holding a node at (40,30) yields (140,80).
	 * Child sizes themselves are not counted.
	 */
	private final Dimension computePreviousDim(IBPMNodesContainer container) {
		Dimension dim = new Dimension();
		List<IMFElement> children = new ArrayList<>();

		if (container != null) {
			children.addAll(container.getGroupList());
			children.addAll(container.getBPMNodeList());
			children.addAll(container.getTextAnnotationList());
			children.addAll(container.getAllGraphCommentList());
		}
		for (IMFElement child : children) {
			Point pt = getModelPoint(child);
			dim.width = Math.max(dim.width, pt.x);
			dim.height = Math.max(dim.height, pt.y);
			if (child instanceof IBPMNodesContainer) {
				Dimension subDim = computePreviousDim((IBPMNodesContainer) child);
				dim.width = Math.max(dim.width, pt.x + subDim.width);
				dim.height = Math.max(dim.height, pt.y + subDim.height);
			}
		}
		return dim;
	}

	private IFigure getFigure(IMFElement element) {
		// Returns null for elements that have no edit part in this viewer.
		GraphicalEditPart editPart = (GraphicalEditPart) graphicalViewer.getEditPartRegistry().get(element);
		if (editPart != null) {
			return editPart.getFigure();
		} else {
			return null;
		}
	}

	/**
	 * Keeps only elements with no ancestor in the set, e.g. if a group and its inner node both
	 * move, only the group stays. All checks run against the unchanged original set, so the
	 * outcome does not depend on iteration order.
	 */
	private static final void removeEmbeddedElements(Set<IMFElement> elements) {
		Set<IMFElement> newElements = new HashSet<IMFElement>();
		for (IMFElement e : elements) {
			// The check starts at the parent, so an element never excludes itself.
			if (!hasAncestorOrSelfContainedIn(e.getParentElement(), elements)) {
				newElements.add(e);
			}
		}
		elements.clear();
		elements.addAll(newElements);
	}

	/**
	 * Walks up the parent chain until it finds a member of the set or runs past the root.
	 */
	private static boolean hasAncestorOrSelfContainedIn(IMFElement element, Set<IMFElement> elements) {
		if (element == null) {
			return false;
		} else if (elements.contains(element)) {
			return true;
		} else {
			return hasAncestorOrSelfContainedIn(element.getParentElement(), elements);
		}
	}

}
