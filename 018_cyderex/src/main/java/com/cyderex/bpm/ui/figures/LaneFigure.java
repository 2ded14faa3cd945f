/*
 * Draws one lane of a pool and keeps its floating side label. updateFigure records whether the
 * lane is first or last in its pool. Painting reads these flags to draw a two-tone separator under
 * every lane but the last. The nested grid layout reads them to add a top margin to the first lane
 * and scales the header indents by the zoom set through alignToLeftHeader. setName renders the
 * name into two rotated images: one for the bookmark label placed by relocateBookmarkFigure, one
 * for diagram export. Both images are owned by this figure and released in dispose.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.ui.BPMFontHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Implements the bookmark manager so the viewer can request this lane's floating label figure and
 * ask it to reposition that figure.
 */
public class LaneFigure extends AbstractBPMXYContainerFigure implements AbstractMFBookmarkLayer.IMFBookmarkFigureManager {

	static final int DECORATOR_INDENT = 4;

	/**
	 * Lane fill colour, also used as the background of the rotated bookmark text and of the
	 * bookmark figure.
	 */
	public static final Color BG_COLOR = new Color(null, 230, 236, 250);

	/**
	 * Alpha on the 0..255 scale given to the bookmark figure, leaving it slightly translucent.
	 */
	static final int BOOKMARK_BG_ALPHA = 200;

	public static final Color TITLE_FG_COLOR = new Color(null, 174, 190, 216);
	public static final Color TITLE_SHADOW_COLOR = new Color(null, 236, 240, 249);

	public static final Color SEPARATOR_BOOKMARK_COLOR = ColorConstants.black;
	
	private static final Color LINE_SEPARATOR_COLOR_1 = ColorConstants.white;
	/**
	 * Grey half of the two-tone separator, also used by the bookmark decoration line.
	 */
	final static Color LINE_SEPARATOR_COLOR_2 = new Color(null, 166, 173, 191);
	
	/**
	 * Both flags are recomputed on every updateFigure. isLast suppresses the bottom separator, and
	 * isFirst adds the extra top margin in the layout.
	 */
	private boolean isFirst, isLast;
	
	public LaneFigure() {
		super(BG_COLOR, 420, 170);
	}
	
	/**
	 * The lane draws no border; its edges come from the separator painted in paintFigure.
	 */
	protected final Border createBorder() {
		return null;
	}
	
	public final boolean hasAutomaticPlacing() {
		return true;
	}
	
	@Override
	public void dispose() {
		// Both images come from FigureHelper.createRotatedText and belong to this figure. They are
		// disposed here and nulled so a later dispose or setName does not release them twice.
		if (bookmarkLabelImage != null && !bookmarkLabelImage.isDisposed()) {
			bookmarkLabelImage.dispose();
		}
		bookmarkLabelImage = null;
		if (docLabelImage != null && !docLabelImage.isDisposed()) {
			docLabelImage.dispose();
		}
		docLabelImage = null;
		lane = null;
		super.dispose();
	}
	
	@Override
	public void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		// The flags are cleared first, so a failure or early return leaves the lane treated as
		// neither first nor last.
		isLast = false;
		isFirst = false;
		try {
			lane = (ILane) model;
			if (lane == null || lane.getPool() == null) {
				// This return leaves the whole method, so super.updateFigure is skipped when the
				// lane is null or has no pool.
				return;
			}
			List<ILane> lanes = lane.getPool().getGraphLaneList();
			// Membership is tested by identity. An empty lane list throws here, and the catch logs
			// it before super.updateFigure still runs.
			isFirst = lanes.get(0) == lane;
			isLast = lanes.get(lanes.size() - 1) == lane;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		super.updateFigure(model, editPartViewer);
	}
	
	@Override
	protected void paintFigure(Graphics graphics) {
		// The parent content is painted first so the separator lies on top of it.
		super.paintFigure(graphics);
		
		graphics.pushState();
		
		try {
			
			if (!isLast) {
				Rectangle rect = getBounds().getCopy();
				// Shrinking by 2 keeps both separator bands inside the figure's bounds.
				rect.height -= 2;
				rect.width -= 2;
	
				Point bottomLeft = rect.getBottomLeft().getCopy();
				Point bottomRight = rect.getBottomRight().getCopy();
				
				graphics.setLineWidth(1);
				
				// Pool Background Color
				// - White Separator Lane BOTTOM
				graphics.setForegroundColor(LINE_SEPARATOR_COLOR_1);
				graphics.setBackgroundColor(graphics.getForegroundColor());
				bottomRight.y++;
				// A white band is filled along the bottom edge, then a grey band one pixel lower,
				// giving a light-over-dark line between this lane and the next.
				graphics.fillRectangle(new Rectangle(bottomLeft, bottomRight));

				graphics.setForegroundColor(LINE_SEPARATOR_COLOR_2);
				graphics.setBackgroundColor(graphics.getForegroundColor());
				bottomLeft.y++;
				bottomRight.y++;
				graphics.fillRectangle(new Rectangle(bottomLeft, bottomRight));
			}
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}
	
	@Override
	protected IFigure createContentPaneFigure() {
		IFigure figure = super.createContentPaneFigure();
		// A margin border of zero insets gives the content pane a client area equal to its bounds.
		figure.setBorder(new MarginBorder(0) {
			@Override
			public void paint(IFigure figure, Graphics graphics, Insets insets) {
				if ("".equals("2")) {
					MFDebugHelper.printOutTraceLine("Remove!");
					graphics.pushState();
					try {
						Rectangle bounds = figure.getBounds().getCopy();
						graphics.setForegroundColor(ColorConstants.cyan);
						graphics.setBackgroundColor(ColorConstants.lightGray);
						bounds.width--;
						bounds.height--;
						graphics.setLineWidth(5);
						graphics.drawRectangle(bounds);
					} catch (Throwable e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
			}
		});
		return figure;
	}
	
	/**
	 * Draws the black-on-white rotated name for diagram export into a 20 px column starting 20 px
	 * right of the lane's left edge and 10 px above its top. The y offset is taken relative to the
	 * parent's top. Nothing is drawn when the image is missing, disposed, or larger than the
	 * column.
	 */
	final void paintForExportDiagram(Graphics graphics) {
		graphics.pushState();
		try {
			if (docLabelImage == null || docLabelImage.isDisposed()) {
				return;
			}
			IFigure figure = this;
			Rectangle bounds = figure.getBounds().getCopy();
			bounds.x += 20;
			bounds.y -= 10;
			bounds.width = 20;
			bounds.height--;
			final Point pt = bounds.getTopLeft().getCopy();
			pt.y -= figure.getParent().getBounds().y;
			graphics.translate(pt);

			org.eclipse.swt.graphics.Rectangle imgBounds = docLabelImage.getBounds();
			int offsetX = (bounds.width - imgBounds.width) / 2;
			// Centers the image. Example: a 169 px tall column with a 14x60 image gives offsetX 3
			// and offsetY 54; an image 24 px wide gives offsetX -2 and is skipped.
			int offsetY = (bounds.height - imgBounds.height) / 2;
			if (offsetX < 0 || offsetY < 0) {
				return;
			}
			graphics.setForegroundColor(ColorConstants.black);
			graphics.drawImage(docLabelImage, offsetX, offsetY);
			
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}
	
	/**
	 * Single-column grid with no margins or spacing whose header offsets are recomputed from the
	 * zoom and isFirst before each layout or size query. It is an inner class because it reads the
	 * lane's isFirst flag and contentPaneGridData.
	 */
	public final class LaneGridLayout extends GridLayout {
		
		public static final int INITIAL_HORIZONTAL_INDENT = 100;

		public static final int INITIAL_MARGIN_HEIGHT = 30;

		public static final int RIGHT_MARGIN = 40;

		/** Current zoom level, used to scale the header margins. */
		private double zoom;
		
		public LaneGridLayout() {
			this(1, false);
		}
		
		public LaneGridLayout(int numColumns, boolean makeColumnsEqualWidth) {
			super(numColumns, makeColumnsEqualWidth);
			// Zoom starts at 1 so the divisions below are defined before alignToLeftHeader is
			// first called.
			setZoomLevel(1);
			marginHeight = 0;
			marginWidth = 0;
			horizontalSpacing = 0;
			verticalSpacing = 0;
		}

		void setZoomLevel(double zoom) {
			this.zoom = zoom;
		}
		
		/**
		 * Compute the indentation proportional to the zoom level.
		 * @return	Returns indentation value proportional to the zoom level.
		 * 	(INITIAL_HORIZONTAL_INDENT / zoom)
		 */
		int computeHorizontalIndentByZoomLevel() {
			// Example: zoom 2 gives 50 and zoom 0.5 gives 200. A zoom of 0 divides to Infinity,
			// which the int cast turns into Integer.MAX_VALUE.
			return (int) (LaneGridLayout.INITIAL_HORIZONTAL_INDENT / zoom);
		}

		/**
		 * Compute the margin height proportional to the zoom level.
		 * @return	Returns margin height value proportional to the zoom level.
		 */
		int computeMarginHeightByZoomLevel() {
			// Only the first lane gets the scaled 30 px header margin; every lane gets the fixed
			// 10. Example: the first lane at zoom 1.5 gets 20 + 10 = 30, other lanes get 10.
			return (isFirst ?(int) (LaneGridLayout.INITIAL_MARGIN_HEIGHT / zoom) : 0) + 10;
		}

		/**
		 * Compute the right margin proportional to the zoom level.
		 * @return	Returns right margin value proportional to the zoom level.
		 */
		int computeRightMarginByZoomLevel() {
			return (int) (RIGHT_MARGIN / zoom);
		}

		/**
		 * Update the margin height and the indentation for the current zoom level.
		 */
		void updateIndent() {
			marginHeight = computeMarginHeightByZoomLevel();
			// Needs contentPaneGridData, which exists only after createContentPaneFigureConstraint
			// has run.
			contentPaneGridData.horizontalIndent = computeHorizontalIndentByZoomLevel();
		}
		
		@Override
		public void layout(IFigure container) {
			updateIndent();
			super.layout(container);
		}
		
		@Override
		protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
			updateIndent();
			Dimension dim = super.calculatePreferredSize(container, wHint, hHint);
			int rightMargin = computeRightMarginByZoomLevel();
			// The right margin is added to the preferred size only; layout itself reserves no
			// space for it.
			dim.width += rightMargin;
			return dim;
		}
	}
	
	protected LayoutManager createLayoutManager() {
		return new LaneGridLayout();
	}

	protected IFigure createTitleFigure() {
		return null;
	}
	
	protected Font getDirectEditorFont() {
		return BPMFontHelper.DIRECT_EDITOR_FONT;
	}
	
	protected Object createContentPaneFigureConstraint() {
		// The constraint may be created only once per figure, because the layout keeps writing
		// into this same GridData.
		Assert.isTrue(contentPaneGridData == null);
		contentPaneGridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		return contentPaneGridData;
	}
	
	protected void setName(String name) {
		this.name = name;
		if (bookmarkLabelImage != null && !bookmarkLabelImage.isDisposed()) {
			bookmarkLabelImage.dispose();
		}
		// The bookmark image uses the title colours with a shadow on the lane background. The
		// label shows it at once, so the name must be set before relocateBookmarkFigure reads the
		// label's icon.
		bookmarkLabelImage = FigureHelper.createRotatedText(name, getTitleFont(), TITLE_FG_COLOR, 
				BG_COLOR, TITLE_SHADOW_COLOR, SWT.UP);
		bookmarkLabel.setIcon(bookmarkLabelImage);
		
		if (docLabelImage != null && !docLabelImage.isDisposed()) {
			docLabelImage.dispose();
		}
		// The export copy is plain black on white with no shadow, and it is drawn by
		// paintForExportDiagram.
		docLabelImage = FigureHelper.createRotatedText(name, getTitleFont(), ColorConstants.black, 
				ColorConstants.white, null, SWT.UP);
	}
	
	protected Point getDirectEditAbsoluteLocation() {
		return BPMProjectFigure.getOutsiderDirectEditAbsoluteLocation(this, lane);
	}
	
	public String toString() {
		return super.toString() + " '" + name + "'";
	}

	/**
	 * One label and one decoration serve the lane. Each createMFBookmarkFigures call adds these
	 * same instances to the new bookmark figure.
	 */
	private final AbstractMFBookmarkLayer.MFBookmarkLabel bookmarkLabel = new AbstractMFBookmarkLayer.MFBookmarkLabel();

	private final IFigure bookmarkDecoration = createBookmarDecorationFigure();;
	private Image bookmarkLabelImage;
	private Image docLabelImage;
	private ILane lane;
	private GridData contentPaneGridData;
	private String name;
	
	/**
	 * Builds one translucent bookmark figure with the decoration added first and the label on top.
	 * The figure's opacity follows the decoration, which createBookmarDecorationFigure makes
	 * opaque.
	 */
	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart child, final MFScrollingGraphicalViewer viewer) {
		AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure = new MFBookmarkLayer.MFBookmarkFigure(child, this, viewer, "LANE_LABEL_BOOKMARK");
		((MFBookmarkLayer.MFBookmarkFigure) bookmarkFigure).setAlpha(BOOKMARK_BG_ALPHA);
		bookmarkFigure.add(bookmarkDecoration);
		bookmarkFigure.add(bookmarkLabel);
		bookmarkLabel.setOpaque(true);
		bookmarkFigure.setOpaque(bookmarkDecoration.isOpaque());
		bookmarkFigure.setBackgroundColor(BG_COLOR);
		return Collections.singletonList(bookmarkFigure);
	}

	public final int getBookmarkIndex(
			final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		// Every lane bookmark reports the same index, 100.
		return 100;
	}

	/**
	 * Places the bookmark as a 30 px strip (the margin-height constant reused as a width) 70 px
	 * right of the left edge of the lane's visible part. The label is centered vertically in that
	 * part. The label stays hidden while bounds are computed.
	 */
	public final void relocateBookmarkFigure(
			final AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			final MFScrollingGraphicalViewer viewer, final boolean horizontalBarVisible,
			final boolean verticalBarVisible) {
		bookmarkLabel.setVisible(false);
		org.eclipse.swt.graphics.Rectangle iconBounds = bookmarkLabel.getIcon().getBounds();
		Dimension labelDim = new Dimension(iconBounds.width, iconBounds.height + 10);
		Dimension bookmarkFigureDim = labelDim.getCopy();
		bookmarkFigureDim.width = LaneFigure.LaneGridLayout.INITIAL_MARGIN_HEIGHT;
		// Centers the icon in the strip. Example: a 14 px wide icon gives (30 - 14) / 2 = 8.
		int labelOffsetX = (bookmarkFigureDim.width - labelDim.width) / 2;

		final Viewport viewPort = viewer.getViewport();
		Rectangle viewPortBounds = viewPort.getBounds().getCopy();
		translateToRelative(viewPortBounds);	// extend the dimension relative to the Viewport from (0,0) point
		
		final Rectangle figureBounds = getBounds().getCopy();
		
		final Rectangle precisionBounds = new Rectangle(figureBounds);
		Rectangle intersection = new Rectangle(precisionBounds);
		intersection.intersect(viewPortBounds);
		translateToAbsolute(intersection);	// bring the bounds dimension from relative to absolute
		
		intersection.x += 70;
		
		Rectangle intersectionLabel = intersection.getCopy();
		intersectionLabel.x += labelOffsetX;
		// yk is the visible height minus the label height plus 10. Example: 170 visible with a 60
		// px icon gives labelDim height 70 and yk 100, so the label area moves 50 down.
		int yk = intersectionLabel.height - bookmarkFigureDim.height;
		intersectionLabel.y += yk / 2;
		intersectionLabel.height -= yk;
		
		Rectangle rect = intersection.getCopy();
		rect.width = LaneGridLayout.INITIAL_MARGIN_HEIGHT;
		rect.y++;
		// The strip starts 1 px below the visible top and is 4 px shorter, leaving a gap from the
		// separators.
		rect.height -= 4;
		Rectangle rectBK = rect.getCopy();
		
		bookmarkFigure.translateToRelative(rect);
		bookmarkFigure.setBounds(rect);
		Rectangle bookmarkDecorationRect = rectBK.getCopy();
		bookmarkDecoration.translateToRelative(bookmarkDecorationRect);
		bookmarkDecoration.setBounds(bookmarkDecorationRect);

		if (yk < 0) {
			// When the visible part is shorter than the label, a second half-shift moves it up by
			// the full yk. Example: 40 visible with a 70 px label gives yk -30, so the label top
			// is 30 px above the visible top and its bottom meets the visible bottom.
			intersectionLabel.y += yk / 2;
		}

		bookmarkLabel.setVisible(true);
		Point intersectionTopLeft = intersectionLabel.getTopLeft().getCopy();
		Rectangle rectLabel = new Rectangle(intersectionTopLeft, labelDim);
			bookmarkLabel.translateToRelative(rectLabel);
			// A 4 px nudge right, applied after conversion to the label's coordinates.
			rectLabel.x += 4;
			bookmarkLabel.setBounds(rectLabel);
	}

	/**
	 * Paints a white vertical line and a grey line one pixel to its right inside the strip.
	 * Example: at x 0 with width 30, rect becomes x 4 width 15, giving the white line at x 19 and
	 * the grey one at x 20.
	 */
	public static final IFigure createBookmarDecorationFigure() {
		Figure figure = new Figure() {
			@Override
			public void paint(Graphics graphics) {
				graphics.pushState();
				try {
					final Rectangle bounds = getBounds().getCopy();
					final Rectangle rect = bounds.getCopy();
					if ("".equals("")) {
						rect.width -= 15;
						rect.x += 4;
					} else {
						rect.width -= 2;
					}
					
					Point pt = rect.getTopRight();
					graphics.setForegroundColor(LINE_SEPARATOR_COLOR_1);
					graphics.drawLine(pt, rect.getBottomRight());

					rect.width++;
					graphics.setForegroundColor(LINE_SEPARATOR_COLOR_2);
					graphics.drawLine(rect.getTopRight(), rect.getBottomRight());
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
				if ("".equals("2")) {
					MFDebugHelper.printOutTraceLine("Remove!");
					graphics.pushState();
					try {
						Rectangle bounds = getBounds().getCopy();
						graphics.setForegroundColor(ColorConstants.green);
						graphics.setBackgroundColor(ColorConstants.red);
						bounds.width--;
						bounds.height--;
						graphics.fillGradient(bounds, false);
					} catch (Throwable e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
			}
		};
		// Opaque so the strip fills its background; the bookmark figure copies this opacity in
		// createMFBookmarkFigures.
		figure.setOpaque(true);
		return figure;
	}
	
	/**
	 * This method will apply the Layout for the Pane and Header in order to set
	 * the correct position.
	 * 
	 * @param zoom
	 *            The current zoom level, used in order to send exact distances
	 *            to the allocator, which change along the zoom modifications.
	 */
	public final void alignToLeftHeader(double zoom) {
		// first, the zoom, then the revalidation
		LaneGridLayout laneGridLayout = (LaneGridLayout) getLayoutManager();
		// The cast relies on createLayoutManager having installed a LaneGridLayout. revalidate
		// leads to a new layout, where updateIndent applies this zoom.
		laneGridLayout.setZoomLevel(zoom);
		revalidate();
	}

}
