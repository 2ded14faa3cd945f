/*
 * Renders a documentation diagram of one BPM node. The node's figure sits in the middle, the
 * source nodes of its incoming flow connectors are stacked in a left column, and the target nodes
 * of its outgoing connectors are stacked in a right column. Neighbours from another lane get a
 * lane label beside them. createData builds a DiagramData for the node, and the layout, grouping
 * and link-painting methods cast their data argument back to it. Each placed node's rectangle is
 * registered in BPMCenterPointMap by role, and the link painter looks those rectangles up to draw
 * each connector as a three-segment orthogonal line with an arrow.
 */
package com.cyderex.bpm.ui.jobs.modeldoc;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.ui.editpolicies.BPMBorderProvider;
import com.cyderex.bpm.ui.figures.AbstractEventFigure;
import com.cyderex.bpm.ui.figures.AbstractGatewayFigure;
import com.cyderex.bpm.ui.figures.AbstractTaskFigure;
import com.cyderex.bpm.ui.figures.BPMFigureHelper;
import com.cyderex.bpm.ui.figures.FlowConnectorFigure;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.figures.AbstractWrappingFigure;
import com.cyderex.commons.mf.ui.figures.DefaultGraphicalNodeFigureHighlightBorder;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocDiagramCreator;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class BPMModelDocDiagramCreator extends AbstractModelDocDiagramCreator {

	/**
	 * Space added below every stacked node, both in the column heights and in the height
	 * drawRectangleFigure reports.
	 */
	private static final int VERTICAL_FIGURE_GAP = 30;

	/**
	 * Space between the columns; _drawLink also routes the vertical middle segment of each link
	 * inside this corridor.
	 */
	private static final int HORIZONTAL_FIGURE_GAP = 60;

	@Override
	protected final float getExtraScaleFactor() {
		return 1f;
	}

	@Override
	protected Rectangle getExternalExtraRect() {
		return new Rectangle(15, 15, 160, 100);
	}

	@Override
	protected int getMaxDiagramWidth() {
		return 2000;
	}

	/**
	 * No virtual connections are added; only the real flow connectors computed in computeFlows are
	 * drawn.
	 */
	@Override
	protected void fillVirtualConnectionMap(IMFElement elem, Map<IMFElement, ConnectionInfo> connectionInfoMap,
			IModelDocContext modelDocContext) {
		// Ignore
	}

	@Override
	protected Map<IMFElement, Map<IMFElement, FigureInfo>> availableEditPartRegistries(MFGraphEditor editor) {
		// Re-keys the base registries so that nested elements resolve too. Each element maps to an
		// unmodifiable copy of its figure registry, and so does every descendant that carries a
		// non-empty id. If a descendant is reached from two registered elements, the entry written
		// last wins, and that depends on HashMap iteration order.
		final Map<IMFElement, Map<IMFElement, FigureInfo>> map = super.availableEditPartRegistries(editor);

		// Extracts embedded elements and registers them
		final Map<IMFElement, Map<IMFElement, FigureInfo>> map2 = new HashMap<IMFElement, Map<IMFElement,FigureInfo>>();
		for (final Map.Entry<IMFElement, Map<IMFElement, FigureInfo>> entry : map.entrySet()) {
			final IMFElement element = entry.getKey();

			final Map<IMFElement, FigureInfo> subMap = Collections.unmodifiableMap(new HashMap<IMFElement, FigureInfo>(entry.getValue()));
			map2.put(element, subMap);

			// The XPath selects every descendant element whose id attribute is not empty.
			for (final IMFElement child : element.selectElements(".//*[string(@id) != '']")) {
				map2.put(child, subMap);
			}
		}

		return map2;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<IMFElement>[] computeFlows(IMFElement diagramElem, List<IMFElement> diagramChildren) {
		// Only the internal list is filled, with all of the node's incoming and outgoing flow
		// connectors; the incoming and outgoing lists stay empty.
		final List<IMFElement> internalLinks = new ArrayList<IMFElement>(), incomingLinks = new ArrayList<IMFElement>(), outgoingLinks = new ArrayList<IMFElement>();

		final IBPMNode node = (IBPMNode) diagramElem;

		internalLinks.addAll(node.getIncomingFlowConnectorList());
		internalLinks.addAll(node.getOutgoingFlowConnectorList());

		// The array order is internal, incoming, outgoing, and each list is wrapped unmodifiable;
		// the generic array creation is what needs the unchecked suppression.
		final List<IMFElement>[] res = new List[] { Collections.unmodifiableList(internalLinks), Collections.unmodifiableList(incomingLinks), Collections.unmodifiableList(outgoingLinks) };

		return res;
	}

	@Override
	protected Object createData(IMFElement elem) {
		return new DiagramData((IBPMNode) elem);
	}

	@Override
	protected Rectangle computeMainFigureBounds(IMFElement elem, List<IMFElement> diagramChildren, Map<IMFElement, FigureInfo> reg, Object data) {
		// Width is left label + left column + gap + main figure + gap + right column + right
		// label. Height is the tallest of the main figure and the two columns. Example: incomings
		// 100x40 and 80x60 with a lane label, main 100x80, one unlabelled outgoing 120x50 gives
		// width 120+160+100+180+0 = 560 and height max(80, 70+90, 80) = 160.
		final DiagramData diagramData = (DiagramData) data;

		final IBPMNode node = (IBPMNode) elem;
		final FigureInfo mainFigureInfo = getFigure(reg, node, false);
		// Without a registered main figure the diagram collapses to an empty rectangle.
		if (mainFigureInfo == null) {
			return new Rectangle(0, 0, 0, 0);
		}
		final Dimension mainFigureSize = new Dimension(mainFigureInfo.bounds.getCopy().getSize());

		// Working copy used to check that the diagram children are exactly the incoming and
		// outgoing neighbours; the assertion after both loops fails if anything else, including
		// the main node, was passed in.
		final Set<IMFElement> diagramChildrenTemp = new HashSet<IMFElement>(diagramChildren);

		int leftHeight = 0, leftWidth = 0;
		for (final IMFElement child : diagramData.incomings) {
			Assert.isTrue(diagramChildren.contains(child));
			diagramChildrenTemp.remove(child);

			final FigureInfo figureInfo = getFigure(reg, child, false);
			final Dimension figureSize = new Dimension(figureInfo.bounds.getCopy().getSize());
			leftWidth = Math.max(leftWidth, figureSize.width);
			// Each stacked figure adds its height plus the vertical gap, so a column of n nodes
			// also carries n gaps.
			leftHeight += figureSize.height + VERTICAL_FIGURE_GAP;
		}
		// The gap is reserved only when the column has members, so a node without inputs starts
		// flush with the label area.
		leftWidth += (!diagramData.incomings.isEmpty() ? HORIZONTAL_FIGURE_GAP : 0);
		// The 120-pixel label column is reserved only if at least one incoming neighbour has a
		// non-empty lane label.
		final int leftLableWidth = (diagramData.incomingNodeDrawingData.hasAnyLabel() ? DiagramData.LABEL_WIDTH : 0);

		int rightHeight = 0, rightWidth = 0;
		for (final IMFElement child : diagramData.outgoings) {
			Assert.isTrue(diagramChildren.contains(child));
			diagramChildrenTemp.remove(child);

			final FigureInfo figureInfo = getFigure(reg, child, false);
			final Dimension figureSize = new Dimension(figureInfo.bounds.getCopy().getSize());
			rightWidth = Math.max(rightWidth, figureSize.width);
			rightHeight += figureSize.height + VERTICAL_FIGURE_GAP;
		}
		rightWidth += (!diagramData.outgoings.isEmpty() ? HORIZONTAL_FIGURE_GAP : 0);
		final int rightLableWidth = (diagramData.outgoingNodeDrawingData.hasAnyLabel() ? DiagramData.LABEL_WIDTH : 0);

		Assert.isTrue(diagramChildrenTemp.isEmpty());

		return new Rectangle(0, 0, leftLableWidth + leftWidth + mainFigureSize.width + rightWidth + rightLableWidth,
				Math.max(mainFigureSize.height, Math.max(leftHeight, rightHeight)));
	}

	@Override
	protected final List<IMFElement> getDiagramChildren(IMFElement element, IMFElement diagramElement, boolean first, IModelDocContext modelDocContext) {
		final List<IMFElement> children = new ArrayList<IMFElement>();
		if (first) {
			children.addAll(modelDocContext.getDiagramChildren(diagramElement, element));
		}
		return children;
	}

	@Override
	protected final IMFElement getOwnerMainModel(IMFElement elem, IModelDocContext modelDocContext) {
		return modelDocContext.getOwnerMainModel(elem);
	}

	@Override
	protected final List<IMFElement> getIncomingLinks(IMFElement elem) {
		@SuppressWarnings("unchecked")
		final List<IMFElement> incomingLinks = new ArrayList<IMFElement>();

		// The element's id value is placed inside the XPath key() lookups that find the flow
		// connectors and message flows pointing at it.
		final String id = elem.valueOf("@id");
		incomingLinks.addAll(elem.selectElements("key('incomingFlowConnectors','" + id + "')"));
		incomingLinks.addAll(elem.selectElements("key('incomingMessageFlows','" + id + "')"));
		return incomingLinks;
	}

	@Override
	protected final List<IMFElement> getOutgoingLinks(IMFElement elem, boolean deep) {
		@SuppressWarnings("unchecked")
		final List<IMFElement> outgoingLinks = new ArrayList<IMFElement>();

		// Connectors are stored under their source node, so "outgoing" means child FlowConnector
		// and MessageFlow elements: all descendants when deep, direct children otherwise.
		if (deep) {
			outgoingLinks.addAll(elem.selectElements(".//*[self::FlowConnector]"));
			outgoingLinks.addAll(elem.selectElements(".//*[self::MessageFlow]"));
		} else {
			outgoingLinks.addAll(elem.selectElements("*[self::FlowConnector]"));
			outgoingLinks.addAll(elem.selectElements("*[self::MessageFlow]"));
		}

		return outgoingLinks;
	}

	@Override
	protected void adjustRectangleFigure(Rectangle r, Point delta, Graphics g, float scaleFactor, IMFElement elem) {
		// The translation comes before the scaling, so delta is in unscaled units. Example: r at
		// (10,10), delta (5,0) and scale 2 give (30,20).
		r.translate(delta);
		r.scale(scaleFactor);
	}

	@Override
	protected FigureInfo getFigure(final Map<IMFElement, FigureInfo> reg, final IMFElement elem, final boolean extractingWrapped) {
		// A BPMFigureInfo is replaced by its whole-figure or inner-figure sub-info. Because a sub
		// delegates back to its parent, this works whether the registry holds the parent or one of
		// its subs.
		FigureInfo figureInfo = super.getFigure(reg, elem, extractingWrapped);
		if (figureInfo instanceof BPMFigureInfo) {
			figureInfo = ((BPMFigureInfo) figureInfo).getFigureInfo(extractingWrapped);
		}
		return figureInfo;
	}

	@Override
	public FigureInfo createFigureInfo(final IFigure figure) {
		// Connections keep their line style, points and target-arrow points (null when there is no
		// arrow). Every other figure goes into BPMFigureInfo, which requires it to be an
		// IMFFigure.
		if (figure instanceof AbstractPolylineConnectionFigure) {
			final AbstractPolylineConnectionFigure polylineConnectionFigure = (AbstractPolylineConnectionFigure) figure;
			final PolygonDecoration polygonDecoration = polylineConnectionFigure.getTargetArrow();
			return new BPMPolylineFigureInfo(figure.getBackgroundColor(), figure.getForegroundColor(), figure.getBounds(),
					polylineConnectionFigure.getLineStyle(), polylineConnectionFigure.getPoints(), (polygonDecoration != null ? polygonDecoration.getPoints() : null));
		}
		return new BPMFigureInfo(figure);
	}

	@Override
	protected Rectangle computeClipArea(int width, int extraWidth, float scaleFactor, int figureBoundsHeight, Rectangle mainFigureBounds) {
		// Keeps the base clip position but sizes the clip to the computed main bounds.
		final Rectangle clip = new Rectangle(super.computeClipArea(width, extraWidth, scaleFactor, figureBoundsHeight, mainFigureBounds));
		clip.width = mainFigureBounds.width;
		clip.height = mainFigureBounds.height;
		return clip;
	}

	@Override
	protected final Pair<Dimension, Boolean> drawRectangleFigure(final IMFElement elem, final Graphics g, final Rectangle r, final FigureInfo figureInfo,
			final org.eclipse.draw2d.geometry.Point delta, final float scaleFactor, final String title, final Object drawingData) {
		// Only BPM nodes are drawn; any other element reports a 0x0 size and no title. For nodes
		// the reported height includes the vertical gap, which updateLocalDelta uses to place the
		// next node of the group.
		boolean titleWritten = false;
		int width = 0, height = 0;
		if (elem instanceof IBPMNode) {
			g.pushState();
			try {
				g.setAntialias(SWT.ON);

				// Scaling before translating means delta is applied in unscaled units, matching
				// adjustRectangleFigure.
				g.scale(scaleFactor);
				g.translate(delta);

				// getFigure hands out sub-infos for node figures, which is why this cast holds for
				// BPM nodes.
				final BPMFigureInfoSub bpmFigureInfo = (BPMFigureInfoSub) figureInfo;
				bpmFigureInfo.paint(g);
				paintFigureLabel(g, (IBPMNode) elem, bpmFigureInfo, drawingData);

				width = bpmFigureInfo.bounds.width;
				height = bpmFigureInfo.bounds.height + VERTICAL_FIGURE_GAP;

				// Only the main node gets a highlight border, drawn around its inner figure rather
				// than the whole wrapper; events and gateways use their shape-specific border at
				// scale 1.
				if (drawingData instanceof MainNodeSourceDrawingData) {
					final BPMFigureInfoSub bpmFigureInfoBorder = (BPMFigureInfoSub) bpmFigureInfo.getFigureInfo(true);

					try {
						g.pushState();

						IMFBorder border = BPMFigureHelper.SELECTION_BORDER;
						if (bpmFigureInfo.figure instanceof AbstractEventFigure || bpmFigureInfo.figure instanceof AbstractGatewayFigure) {
							border = BPMBorderProvider.getSelectionBorder(bpmFigureInfo.figure, 1d);
						}

						final IFigure borderSourceFigure = bpmFigureInfoBorder.figure;

						// Border coordinates come from the editor, so shifting by the outer
						// figure's top-left puts them in the same local frame that
						// BPMFigureInfoSub.paint used.
						g.translate(bpmFigureInfo.bounds.getTopLeft().getCopy().negate());

						// The rectangle is shrunk by one pixel, grown by two on each side and
						// shifted one pixel. Example: inner bounds (50,20,40,40) become
						// (50,20,39,39), then (48,18,43,43), then (49,19,43,43).
						Rectangle rect = new PrecisionRectangle(bpmFigureInfoBorder.bounds).resize(-1, -1).scale(1d);
						rect.expand(2, 2);
						rect.translate(1, 1);

						final DefaultGraphicalNodeFigureHighlightBorder borderFigure = new DefaultGraphicalNodeFigureHighlightBorder(borderSourceFigure);
						borderFigure.setBorder((Border) border);
						borderFigure.setBounds(rect);
						borderFigure.paint(g);
					} finally {
						// Each pushState is paired with a restoreState and popState, so the
						// translation and border do not leak into the outer block or the label
						// drawing.
						g.restoreState();
						g.popState();
					}
				}
			} finally {
				g.restoreState();
				g.popState();
			}

			// Every BPM node counts as having its title written, because the figure itself carries
			// the name.
			titleWritten = true;
		}

		return new Pair<Dimension, Boolean>(new Dimension(width, height), titleWritten);
	}

	private void paintFigureLabel(final Graphics g, final IBPMNode node, final BPMFigureInfo figureInfo, final Object drawingData) {
		// Lane labels are drawn only for neighbour groups; MainNodeSourceDrawingData and unrelated
		// data objects are skipped.
		if (drawingData instanceof DrawingData && !(drawingData instanceof MainNodeSourceDrawingData)) {
			g.pushState();
			try {
				final DrawingData drawingDataObj = (DrawingData) drawingData;
				g.translate(figureInfo.bounds.getTopLeft().getCopy().negate());

				g.setForegroundColor(ColorConstants.black);

				// The label box sits left of an incoming neighbour and right of an outgoing one,
				// is 120 wide and is inset by 10. Example: incoming bounds (300,50,100,40) give
				// (180,50,120,40), then (190,60,100,20), so the text starts at (-110,10) relative
				// to the figure.
				final Rectangle rect = new Rectangle(figureInfo.bounds.getCopy());
				if (drawingDataObj instanceof IncomingNodeDrawingData) {
					rect.x -= DiagramData.LABEL_WIDTH;
				} else if (drawingDataObj instanceof OutgoingNodeDrawingData) {
					rect.x += rect.width;
				}

				rect.width = DiagramData.LABEL_WIDTH;
				rect.shrink(10, 10);

				String txt = drawingDataObj.getTextFor(node);
				// The text is wrapped at 20 characters and long words are broken, which keeps it
				// inside the label column; only the top-left of rect is used, so its height does
				// not limit the text.
				txt = WordUtils.wrap(txt, 20, "\n", true);

				g.setFont(DiagramData.LABEL_FONT);
				g.drawText(txt, rect.getTopLeft());
			} finally {
				g.restoreState();
				g.popState();
			}
		}
	}

	@Override
	protected void updateLocalDelta(IMFElement diagramElem, IMFElement elem, Point localDelta, Dimension currentDim) {
		// Stacks the members of a group vertically: each next node starts below the previous one
		// by its figure height plus the gap.
		localDelta.translate(0, currentDim.height);
	}

	@Override
	protected void updateCenterPoint(final Rectangle r, final Point delta, final IMFElement elem, final FigureInfo figureInfo) {
		// Registers the inner figure's rectangle, not the wrapper's, so links attach to the
		// visible shape. The inner offset from the outer top-left is added to delta. Example:
		// outer top-left (100,100), inner (110,105) size 30x30 and delta (200,0) give
		// (210,5,30,30).
		final Point delta2 = new Point(delta);
		final Point originalTopLeft = figureInfo.bounds.getTopLeft().getCopy();
		FigureInfo info = figureInfo;
		if (info instanceof BPMFigureInfo) {
			info = ((BPMFigureInfo) info).getFigureInfo(true);
		}
		final Point newTopLeft = info.bounds.getTopLeft().getCopy();
		delta2.translate(newTopLeft.x - originalTopLeft.x, newTopLeft.y - originalTopLeft.y);

		r.setBounds(new Rectangle(delta2, info.bounds.getSize()));
	}

	@Override
	protected List<InputDiagramChildrenGroup> computeInputDiagramChildrenGroups(List<IMFElement> inputDiagramChildren, IMFElement diagramElem,
			Map<IMFElement, FigureInfo> reg, Object data) {
		// Builds three groups at x offsets that match computeMainFigureBounds. The groups are
		// incoming at the label width, main after the widest incoming figure plus a gap, and
		// outgoing after the main figure plus a gap. Example: label 120, widest incoming 100 and
		// main 100 give offsets 120, 280 and 440. Each group carries the drawing data whose type
		// paintFigureLabel and BPMCenterPointMap.register test.
		final DiagramData diagramData = (DiagramData) data;

		final List<InputDiagramChildrenGroup> list = new ArrayList<InputDiagramChildrenGroup>();

		int w = (diagramData.incomingNodeDrawingData.hasAnyLabel() ? DiagramData.LABEL_WIDTH : 0);
		list.add(new InputDiagramChildrenGroup(new ArrayList<IMFElement>(diagramData.incomings), new org.eclipse.draw2d.geometry.Point(w, 0),
				diagramData.incomingNodeDrawingData));

		int wTemp = 0;
		for (final IMFElement elem : diagramData.incomings) {
			final FigureInfo figureInfo = getFigure(reg, elem, false);
			// Unlike computeMainFigureBounds, a neighbour without a registered figure is tolerated
			// here and adds no width.
			if (figureInfo != null) {
				wTemp = Math.max(wTemp, figureInfo.bounds.width);
			}
		}
		w += wTemp;
		w += (!diagramData.incomings.isEmpty() ? HORIZONTAL_FIGURE_GAP : 0);
		list.add(new InputDiagramChildrenGroup(new ArrayList<IMFElement>(Collections.singletonList(diagramElem)), new org.eclipse.draw2d.geometry.Point(w, 0),
				diagramData.mainNodeSourceDrawingData));

		final FigureInfo mainFigureInfo = getFigure(reg, diagramElem, false);
		if (mainFigureInfo != null) {
			w += mainFigureInfo.bounds.width;
		}
		w += (!diagramData.outgoings.isEmpty() ? HORIZONTAL_FIGURE_GAP : 0);
		list.add(new InputDiagramChildrenGroup(new ArrayList<IMFElement>(diagramData.outgoings), new org.eclipse.draw2d.geometry.Point(w, 0),
				diagramData.outgoingNodeDrawingData));

		return list;
	}

	@Override
	protected ICenterPointMap createCenterPointMap() {
		return new BPMCenterPointMap();
	}

	/**
	 * Holds two views of one editor figure: the whole figure and its inner content. The parent's
	 * own colours and bounds are null, so only the subs are drawable and the parent's paint
	 * throws. The second constructor makes a plain info without subs, whose getFigureInfo returns
	 * null.
	 */
	public static class BPMFigureInfo extends FigureInfo {
		private final BPMFigureInfoSub figureInfoSub1, figureInfoSub2;
		public final IFigure figureForBorder;

		public BPMFigureInfo(final IFigure figure){
			super(null, null, null);
			
			this.figureForBorder = ((IMFFigure) figure).getFigureForBorder();
			// Bounds are copied at capture time, so the stored rectangle reflects the editor
			// layout when the info was created.
			this.figureInfoSub1 = new BPMFigureInfoSub(figure.getBackgroundColor(), figure.getForegroundColor(), figure.getBounds().getCopy(), figure, this);

			IFigure currentFigure = figure;
			Color bgColor = currentFigure.getBackgroundColor();
			// The inner view is the inner figure of a wrapping figure, the background figure of a
			// task recorded with a white background, or the same figure otherwise.
			if (figure instanceof AbstractWrappingFigure) {
				currentFigure = ((AbstractWrappingFigure) figure).getInnerFigure();
				bgColor = currentFigure.getBackgroundColor();
			} else if (figure instanceof AbstractTaskFigure) {
				currentFigure = ((AbstractTaskFigure) figure).getBackgroundFigure();
				bgColor = ColorConstants.white;
			}

			this.figureInfoSub2 = new BPMFigureInfoSub(bgColor, currentFigure.getForegroundColor(), currentFigure.getBounds().getCopy(), currentFigure, this);
		}

		public BPMFigureInfo(final Color bgColor, final Color fgColor, final Rectangle bounds, IFigure figureForBorder){
			super(bgColor, fgColor, bounds);
			this.figureForBorder = figureForBorder;
			
			this.figureInfoSub1 = null;
			this.figureInfoSub2 = null;
		}
		
		/**
		 * true selects the inner view, false the whole figure.
		 */
		public BPMFigureInfo getFigureInfo(boolean extractingWrapped) {
			if (extractingWrapped) {
				return this.figureInfoSub2;
			} else {
				return this.figureInfoSub1;
			}
		}
		
		public void paint(Graphics g) {
			throw new RuntimeException("Invalid call");
		}
	}

	/**
	 * Drawable view of a captured figure; paint repaints the live figure, and getFigureInfo goes
	 * through the parent so a sub can reach its sibling view.
	 */
	private static final class BPMFigureInfoSub extends BPMFigureInfo {

		private final BPMFigureInfo parentInfo;
		public final IFigure figure;

		private BPMFigureInfoSub(final Color bgColor, final Color fgColor, final Rectangle bounds, IFigure figure, final BPMFigureInfo parentInfo) {
			super(bgColor, fgColor, bounds, parentInfo.figureForBorder);
			this.parentInfo = parentInfo;
			this.figure = figure;
		}

		@Override
		public void paint(final Graphics g) {
			g.pushState();
			try {
				// Shifting by the negative top-left makes the figure, laid out in editor
				// coordinates, paint at the current local origin.
				g.translate(this.bounds.getTopLeft().getCopy().negate());
				this.figure.paint(g);
			} finally {
				g.restoreState();
				g.popState();
			}
		}

		@Override
		public BPMFigureInfo getFigureInfo(boolean extractingWrapped) {
			return this.parentInfo.getFigureInfo(extractingWrapped);
		}

	}

	private static final class BPMPolylineFigureInfo extends PolylineFigureInfo {

		public BPMPolylineFigureInfo(Color bgColor, Color fgColor, Rectangle bounds, int lineStyle, PointList points, PointList targetArrowPointList) {
			super(bgColor, fgColor, bounds, lineStyle, points, targetArrowPointList);
		}

		@Override
		protected final void setColorsForLink(Graphics g, IMFElement link, PolylineFigureInfo polylineFigureInfo) {
			// Flow connectors and message flows draw with both colours set from the recorded
			// background colour; other links keep the current colours.
			if (link instanceof IFlowConnector || link instanceof IMessageFlow) {
				g.setForegroundColor(polylineFigureInfo.bgColor);
				g.setBackgroundColor(polylineFigureInfo.bgColor);
			}
		}

		@Override
		public void paint(final org.eclipse.draw2d.geometry.Point delta, final float scaleFactor, final Graphics g, final IMFElement link,
				final ICenterPointMap centerPointMap, final AbstractModelDocDiagramCreator creator, final List<IMFElement> intralinks, final Object data, IMFElement diagramElem) {
			// The recorded polyline points are not used; the link is rerouted between the
			// rectangles registered for this diagram. Its index in the node's incoming or outgoing
			// connector list is -1 when it is not in that list.
			final DiagramData diagramData = (DiagramData) data;

			// Don't draw flow connector figure
			final int incSize = diagramData.incomingFlowConnectors.size(), outSize = diagramData.outgoingFlowConnectors.size();
			final int incIndex = diagramData.incomingFlowConnectors.indexOf(link), outIndex = diagramData.outgoingFlowConnectors.indexOf(link);

			// The link is read as a flow connector: its parent is the source and getTargetBPMNode
			// the target.
			final IMFElement srcElem = link.getParentElement();
			final IMFElement tgxElem = ((IFlowConnector) link).getTargetBPMNode();

			// The source is looked up in the incoming role and the target in the outgoing role,
			// each falling back to the main node. For an outgoing connector this yields the main
			// rectangle and the right neighbour.
			final Rectangle rSrc = creator.getRefRectangle(srcElem, diagramElem, centerPointMap, BPMCenterPointMap.GET_RECT_AS_SOURCE);
			final Rectangle rTgx = creator.getRefRectangle(tgxElem, diagramElem, centerPointMap, BPMCenterPointMap.GET_RECT_AS_TARGET);

			if (rSrc != null && rTgx != null) {
				_drawLink(rSrc, rTgx, g, true, incIndex, incSize, outIndex, outSize);
			}
		}
		/**
		 * Draws from the source's right edge to the target's left edge through a vertical segment
		 * at avgX. Example: two outgoing links on a source 60 high start 20 and 40 below its top;
		 * their elbows lie 40 and 20 right of the start, so the lines do not cross.
		 */
		protected static final void _drawLink(Rectangle r1, Rectangle r2, final Graphics g, final boolean drawArrow, int incIndex, int incSize, int outIndex,
				int outSize) {
			g.pushState();
			try {
				r1 = r1.getCopy();
				r2 = r2.getCopy();
				Point startPoint = r1.getTopRight();
				Point endPoint = r2.getTopLeft();
				if (startPoint == null || endPoint == null) {
					return;
				}

				// Outgoing links are spread evenly down the source's right edge at
				// (index+1)/(size+1) of its height; any other link leaves from the middle of that
				// edge.
				if (outIndex >= 0) {
					int tgxGap = r1.height / (outSize + 1);
					int srcDeltaY = (outIndex + 1) * tgxGap;
					startPoint.y += srcDeltaY;
				} else {
					startPoint.y = r1.getRight().y;
				}
				// Incoming links are spread evenly down the target's left edge in the same way;
				// other links end at its middle.
				if (incIndex >= 0) {
					int srcGap = r2.height / (incSize + 1);
					int tgxDeltaY = (incIndex + 1) * srcGap;
					endPoint.y += tgxDeltaY;
				} else {
					endPoint.y = r2.getLeft().y;
				}

				int avgX = (startPoint.x + endPoint.x) / 2;
				// The elbow for an outgoing link moves left as its index rises; for an incoming
				// link it sits inside the gap before the target. A link in neither list is
				// rejected with an exception.
				if (outIndex >= 0) {
					final int gap = HORIZONTAL_FIGURE_GAP / (outSize + 1);
					avgX = startPoint.x + (outSize - outIndex) * gap;
				} else if (incIndex >= 0) {
					final int gap = HORIZONTAL_FIGURE_GAP / (incSize + 1);
					avgX = endPoint.x - HORIZONTAL_FIGURE_GAP + (incIndex + 1) * gap;
				} else {
					throw new RuntimeException("Invalid state");
				}
				Point avgP1 = new Point(avgX, startPoint.y);
				Point avgP2 = new Point(avgX, endPoint.y);
				g.setForegroundColor(FlowConnectorFigure.FG_COLOR);
				g.drawLine(startPoint, avgP1);
				g.drawLine(avgP1, avgP2);
				g.drawLine(avgP2, endPoint);
				if (drawArrow) {
					// The arrow follows the last horizontal segment into the target.
					BPMModelDocDiagramCreator.drawArrow(avgP2, endPoint, 10, g, FlowConnectorFigure.BG_COLOR, FlowConnectorFigure.FG_COLOR);
				}

			} finally {
				g.restoreState();
				g.popState();
			}
		}
	}

	/**
	 * Per-node layout data built once by createData. The neighbour lists run parallel to the
	 * connector lists, so index i names the node at the other end of connector i.
	 */
	private static final class DiagramData {

		private static final Font LABEL_FONT;

		static {
			final String key = BPMModelDocDiagramCreator.class.getName() + ".LABEL_FONT";
			// The label font is registered under a class-specific key when the class is
			// initialised and then read back from the registry.
			FontHelper.FONT_REGISTRY.put(key, new FontData[] { new FontData("Arial", 8, SWT.NORMAL) });
			LABEL_FONT = FontHelper.FONT_REGISTRY.get(key);
		}

		/**
		 * Width reserved for a lane-label column; paintFigureLabel insets the text 10 pixels
		 * inside it.
		 */
		public static final int LABEL_WIDTH = 120;

		public final IBPMNode node;

		public final List<IBPMNode> incomings, outgoings;
		public final List<IFlowConnector> incomingFlowConnectors, outgoingFlowConnectors;
		public final IncomingNodeDrawingData incomingNodeDrawingData;
		public final OutgoingNodeDrawingData outgoingNodeDrawingData;
		public final MainNodeSourceDrawingData mainNodeSourceDrawingData;

		private DiagramData(final IBPMNode node) {
			this.node = node;

			// Main node
			mainNodeSourceDrawingData = new MainNodeSourceDrawingData(node);

			// Incomings
			final List<IBPMNode> incomingsTemp = new ArrayList<IBPMNode>();
			final List<IFlowConnector> incomingFlowConnectorsTemp = new ArrayList<IFlowConnector>();
			// The source of an incoming connector is its parent element. A node reached by two
			// connectors in the same direction would appear twice, and the duplicate assertion in
			// registerText then fails.
			for (final IFlowConnector connector : node.getIncomingFlowConnectorList()) {
				final IMFElement child = connector.getParentElement();
				incomingsTemp.add((IBPMNode) child);
				incomingFlowConnectorsTemp.add(connector);
			}
			this.incomings = Collections.unmodifiableList(incomingsTemp);
			this.incomingFlowConnectors = Collections.unmodifiableList(incomingFlowConnectorsTemp);
			this.incomingNodeDrawingData = new IncomingNodeDrawingData(incomings, node);

			// Outgoings
			final List<IBPMNode> outgoingsTemp = new ArrayList<IBPMNode>();
			final List<IFlowConnector> outgoingFlowConnectorsTemp = new ArrayList<IFlowConnector>();
			for (final IFlowConnector connector : node.getOutgoingFlowConnectorList()) {
				final IBPMNode child = connector.getTargetBPMNode();
				outgoingsTemp.add(child);
				outgoingFlowConnectorsTemp.add(connector);
			}
			this.outgoings = Collections.unmodifiableList(outgoingsTemp);
			this.outgoingFlowConnectors = Collections.unmodifiableList(outgoingFlowConnectorsTemp);
			this.outgoingNodeDrawingData = new OutgoingNodeDrawingData(outgoings, node);
		}
	}

	private static abstract class DrawingData {

		/**
		 * Lane labels keyed by neighbour node; each node may be registered once.
		 */
		private final Map<IBPMNode, String> textMap = new HashMap<IBPMNode, String>();

		public final String getTextFor(final IBPMNode element) {
			// Unregistered or null nodes yield an empty string rather than null.
			return StringUtils.defaultString(element != null ? this.textMap.get(element) : null);
		}

		protected final String registerText(final IBPMNode element, final IMFElement diagramElem) {
			Assert.isNotNull(element);
			// Registering the same node twice fails this assertion.
			Assert.isTrue(!this.textMap.keySet().contains(element));

			final String text = computeTextFor(element, diagramElem);
			this.textMap.put(element, text);
			return text;
		}

		/**
		 * A neighbour in the same lane as the diagram's node gets no label, and this includes the
		 * case where both lanes are null. A neighbour with no lane gets no label either.
		 * Otherwise the label is "[lane type] lane name".
		 */
		private static final String computeTextFor(final IMFElement element, final IMFElement diagramElem) {
			final ILane diagramElemLane = ((IBPMElement) diagramElem).getLane();
			final ILane lane = ((IBPMElement) element).getLane();
			if (lane == null || ObjectUtils.equals(diagramElemLane, lane)) {
				return "";
			}
			return "[" + BPMElementLabelProvider.getGenericText(lane.getPublicType()) + "] " + BPMElementLabelProvider.INSTANCE.getText(lane);
		}

		public abstract boolean hasAnyLabel();

	}

	/**
	 * Computes every neighbour's label once, at construction. hasAnyLabel is true if any label is
	 * non-empty, which decides whether the 120-pixel label column is reserved.
	 */
	private static abstract class AbstractNodesDrawingData extends DrawingData {
		private final boolean hasAnyLabel;

		public AbstractNodesDrawingData(final List<IBPMNode> elements, final IMFElement diagramElem) {
			boolean flag = false;
			for (final IBPMNode elem : elements) {
				final String text = registerText(elem, diagramElem);
				flag |= StringUtils.isNotEmpty(text);
			}
			this.hasAnyLabel = flag;
		}

		@Override
		public final boolean hasAnyLabel() {
			return hasAnyLabel;
		}

	}

	private static final class IncomingNodeDrawingData extends AbstractNodesDrawingData {
		public IncomingNodeDrawingData(final List<IBPMNode> elements, final IMFElement diagramElem) {
			super(elements, diagramElem);
		}
	}

	private static final class OutgoingNodeDrawingData extends AbstractNodesDrawingData {
		public OutgoingNodeDrawingData(final List<IBPMNode> elements, final IMFElement diagramElem) {
			super(elements, diagramElem);
		}
	}

	/**
	 * Marks the main node's group. It registers no text and reports no label, so paintFigureLabel
	 * skips it, and drawRectangleFigure draws the highlight border for it.
	 */
	private static final class MainNodeSourceDrawingData extends DrawingData {
		public final IBPMNode node;

		public MainNodeSourceDrawingData(final IBPMNode node) {
			this.node = node;
		}

		@Override
		public boolean hasAnyLabel() {
			return false;
		}
	}

	/**
	 * Stores placed rectangles in three role maps so that one node can hold different rectangles
	 * as an incoming neighbour, outgoing neighbour or main node.
	 */
	private static final class BPMCenterPointMap implements ICenterPointMap {

		/**
		 * Lookup keys that getRectangle accepts; any other key fails its assertion.
		 */
		public static final String GET_RECT_AS_SOURCE = "GET_RECT_AS_SOURCE", GET_RECT_AS_TARGET = "GET_RECT_AS_TARGET";

		private final Map<IMFElement, Rectangle> incomingMap = new HashMap<IMFElement, Rectangle>();
		private final Map<IMFElement, Rectangle> outgoingMap = new HashMap<IMFElement, Rectangle>();
		private final Map<IMFElement, Rectangle> mainNodeMap = new HashMap<IMFElement, Rectangle>();

		@Override
		public Rectangle getRectangle(IMFElement element, final IMFElement diagramElem, final Object rectangleExtraDataKey) {
			Assert.isTrue(GET_RECT_AS_SOURCE.equals(rectangleExtraDataKey) || GET_RECT_AS_TARGET.equals(rectangleExtraDataKey));

			Rectangle rect = null;
			if (GET_RECT_AS_SOURCE.equals(rectangleExtraDataKey)) {
				rect = this.incomingMap.get(element);
			} else if (GET_RECT_AS_TARGET.equals(rectangleExtraDataKey)) {
				rect = this.outgoingMap.get(element);
			}
			if (rect != null) {
				return rect;
			}

			return this.mainNodeMap.get(element);
		}

		@Override
		public void register(final IMFElement element, final IMFElement diagramElem, final Rectangle rectangle, final Object rectangleExtraData) {
			// The extra data must be one of the three DrawingData subclasses; anything else leaves
			// the map null and the assertion fails.
			final DrawingData drawingData = (DrawingData) rectangleExtraData;
			Map<IMFElement, Rectangle> map = null;
			if (drawingData instanceof IncomingNodeDrawingData) {
				map = this.incomingMap;
			}
			if (drawingData instanceof OutgoingNodeDrawingData) {
				map = this.outgoingMap;
			}
			if (drawingData instanceof MainNodeSourceDrawingData) {
				map = this.mainNodeMap;
			}

			Assert.isNotNull(map);
			Assert.isNotNull(element);
			Assert.isNotNull(rectangle);
			// An element may be registered once per role; a second registration in the same role
			// fails.
			Assert.isTrue(!map.keySet().contains(element));

			map.put(element, rectangle);
		}

	}

}
