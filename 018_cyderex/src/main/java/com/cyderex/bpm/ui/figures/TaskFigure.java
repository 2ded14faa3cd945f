/*
 * Draws a BPM task node as a rounded card: a title band with an execution-type icon, a comment
 * toggle button and a multi-line name, a center area that can list parameter names, and a content
 * pane for child figures, all over a gradient background. updateFigure reads the model element
 * into fields (code, colors, associated-events flag, execution type, show-parameters flag) and
 * then doUpdateFigure refreshes the icon, the parameter list and the toggle button before the
 * figure is laid out again. Clicking the bottom-right toggle does not redraw anything itself; it
 * runs a SetAttributeCommand on the model's command stack, and the parameter list only changes
 * through a later updateFigure. TaskLayout stacks the background and the top layer at the same
 * origin, and the background's height is derived from the top layer's size.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.core.GTsResourceCache;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.gt.GTRoot;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.ContentPaneHelper;
import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;
import com.cyderex.commons.mf.ui.figures.ImageButton;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class TaskFigure extends AbstractBPMXYContainerFigure implements
	IBPMNodeFigure, AbstractTaskFigure, BorderProvider.ShadowBorderBoundsProvider,
	HandleBounds {

	/**
	 * One static color shared by every task figure, used for the side, top and bottom edge lines
	 * and for the separator above the parameter list.
	 */
	private static final Color TASK_BORDER_COLOR = new Color(null, 197, 197, 199);

	/**
	 * Stays null until updateFigure runs; the three color getters then log the resulting failure
	 * and return null.
	 */
	private FigureCustomColorsManager.FigureCustomColors taskColors;
	private TaskNameFigure nameLabel;

	/**
	 * Labels placed in the title row before the spacer; doUpdateFigure puts the execution icon on
	 * index 0, so this array needs at least one entry by then.
	 */
	private Label[] preNameLabels;
	/**
	 * doUpdateFigure and updateShowParametersBtn both cast this to ImageButton, so it has to be
	 * one when they run.
	 */
	private IFigure rightBottomFigure;

	/**
	 * Zero-height strip whose bottom edge is the point where the background gradient starts in
	 * outlineShape.
	 */
	private IFigure firstLineFigure;
	private Image executionImage;

	/**
	 * Painted behind topLayer; its preferred height follows topLayer's size, and TaskLayout widens
	 * it to the full client width.
	 */
	private RoundedRectangle backgroundFigure;

	/**
	 * topLayer is the whole visible card; contentPaneFigure is the pane returned by getContentPane
	 * for child figures.
	 */
	private IFigure topLayer;
	private IFigure contentPaneFigure;
	private Figure centerFigure;

	private BPMCommentToggleButton toggleCommentBtn;
	
	protected final static int ASSOCIATED_EVENTS_HEIGHT_HINT = 20;

	private ContentParametersFigure paramsFigure;
	private final IBPMWarningFigureManager.WarningFigureManager warningFigureManager;

	/**
	 * True only when the model's gr:showParameters attribute is exactly "true"; a missing or other
	 * value means false.
	 */
	private boolean showingParametersState;
	/**
	 * When true, the background loses 10 pixels of height and the bottom spacer added in
	 * handlePostTopLayerCreated shrinks to zero.
	 */
	private boolean containsAssociatedEventsElement;
	
	/**
	 * Task code from the model; setName puts it on its own first line above the name.
	 */
	private String code;

	/**
	 * Last element passed to doUpdateFigure; the show-parameters listener builds its command
	 * against it.
	 */
	private IMFElement model;
	
	private boolean hideInScenario;

	/**
	 * The warning manager created here serves all three bookmark methods below.
	 */
	public TaskFigure() {
		super(null, 70, 40);

		setBorder(BorderProvider.getRoundedRectangleShadowBorder(5));

		warningFigureManager = new IBPMWarningFigureManager.WarningFigureManager(
				this);
	}

	/**
	 * Returns null, after logging, when called before updateFigure has set taskColors.
	 */
	protected final Color getStartingColor() {
		try {
			return taskColors.startingColor;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		return null;
	}
	
	protected final Color getMiddleColor() {
		try {
			return taskColors.middleColor;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		return null;
	}
	
	protected final Color getEndingColor() {
		try {
			return taskColors.endingColor;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		return null;
	}
	
	protected final IFigure getFirstLineFigure() {
		return firstLineFigure;
	}

	protected final boolean containsAssociatedEventsElement() {
		return containsAssociatedEventsElement;
	}

	public final IFigure getBackgroundFigure() {
		return backgroundFigure;
	}

	@Override
	protected final Point getDirectEditAbsoluteLocation() {
		// Copies the location first so translating it to absolute coordinates does not move the
		// name figure itself.
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	protected final LayoutManager createLayoutManager() {
		return new TaskLayout();
	}
		
	/**
	 * Hook run once after both passes of TaskLayout; empty here.
	 */
	protected void handlePostLayout() {
	}

	protected final void handlePreAddChildren() {
		// Height follows topLayer's current size, 10 less with associated events, never below
		// minHeight; e.g. topLayer 120 high with events gives 110. The width of 10 is overridden
		// by TaskLayout, which uses the client width.
		backgroundFigure = new RoundedRectangle() {
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = TaskFigure.this.topLayer.getSize().getCopy();
				dim.width = 10;
				if (containsAssociatedEventsElement()) {
					dim.height -= 10;
				}
				dim.height = Math.max(dim.height, minHeight);
				return dim;
			}

			// Paints the lower gradient and the side and bottom edges; the top edges come from
			// innerTopLayer.
			protected void outlineShape(Graphics graphics) {
				graphics.pushState();
				try {
					Rectangle borderBounds = backgroundFigure.getBounds()
							.getCopy();
					Rectangle r = firstLineFigure.getBounds().getCopy();
					// The bottom of the first-line strip is converted to absolute and then to this
					// figure's coordinates so both rectangles share one space.
					Point pt = r.getBottom();
					firstLineFigure.translateToAbsolute(pt);
					backgroundFigure.translateToRelative(pt);
					// Example: background at y 0 with height 100 and strip bottom at y 70 gives
					// delta 70, so the gradient covers y 70 to 95, stopping 5 pixels above the
					// bottom.
					int delta = pt.y - borderBounds.y;
					borderBounds.y = pt.y;
					borderBounds.height -= (delta + 5);
					// Vertical gradient from the middle color down to the ending color, continuing
					// the title's start-to-middle gradient.
					graphics.setForegroundColor(getMiddleColor());
					graphics.setBackgroundColor(getEndingColor());
					graphics.fillGradient(borderBounds, true);
				} finally {
					// restoreState undoes the color changes and popState drops the state pushed
					// above, so the two calls pair with pushState.
					graphics.restoreState();
					graphics.popState();
				}
				
				graphics.pushState();
				try {
					graphics.setForegroundColor(TASK_BORDER_COLOR);
					Rectangle borderBounds = backgroundFigure.getBounds().getCopy();
					graphics.clipRect(borderBounds);
					borderBounds = borderBounds.getCopy();
					// Shrinking by one keeps the right and bottom lines on the last pixel inside
					// the clip rectangle.
					borderBounds.width--;
					borderBounds.height--;
					int r = 2;
					// Vertical edges stop r pixels short of the corners and the bottom edge is
					// inset by r at both ends, leaving room for the corner arcs.
					graphics.drawLine(borderBounds.getTopLeft().getCopy().translate(0, r), borderBounds.getBottomLeft().getCopy().translate(0, -r));
					graphics.drawLine(borderBounds.getTopRight().getCopy().translate(0, r), borderBounds.getBottomRight().getCopy().translate(0, -r));
					graphics.drawLine(borderBounds.getBottomLeft().getCopy().translate(r, 0), borderBounds.getBottomRight().getCopy().translate(-r, 0));
					Point pt = null;
					pt = borderBounds.getBottomLeft().getCopy().translate(0, -5);
					// A 5 by 5 arc from 180 degrees sweeping 90 rounds the bottom-left corner; the
					// next arc from 0 sweeping -90 rounds the bottom-right one.
					graphics.drawArc(pt.x, pt.y, 5, 5, 180, 90);
					pt = borderBounds.getBottomRight().getCopy().translate(-5, -5);
					graphics.drawArc(pt.x, pt.y, 5, 5, 0, -90);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}

			public String toString() {
				return "Background" + TaskFigure.class.getSimpleName();
			}
		};
		// Corner size matches the 5-pixel arcs drawn in outlineShape.
		backgroundFigure
				.setCornerDimensions(new Dimension(5, 5));
		backgroundFigure.setBorder(null);
		// Children paint in the order they are added, so a figure added before the content lies
		// beneath it.
		add(backgroundFigure);
	}

	public final IFigure getContentPane() {
		return contentPaneFigure;
	}

	public List<IFigure> getContentChildrenForBorder() {
		return getContentPane().getChildren();
	}

	@Override
	protected final IFigure createContentPaneFigure() {
		// topLayer is a one-column grid: innerTopLayer (title, first-line strip, center area),
		// then the content pane container, then whatever handlePostTopLayerCreated adds.
		topLayer = new Figure() {
			@Override	
			protected void paintBorder(Graphics graphics) {
				graphics.pushState();
				try {
					super.paintBorder(graphics);
					Rectangle borderBounds = getBounds().getCopy();
					if ("".equals("2")) {
						MFDebugHelper.printOutTraceLine("Hide this code!");
						graphics.setForegroundColor(ColorConstants.green);
						borderBounds.height--;
						borderBounds.width--;
						graphics.drawRectangle(borderBounds);
					}
				}
				finally  {
					graphics.restoreState();
			    	graphics.popState();
				}
			}
		};
		GridLayout topLayerGridLayout = new GridLayout();
		topLayerGridLayout.verticalSpacing = 0;
		topLayerGridLayout.horizontalSpacing = 0;
		topLayerGridLayout.marginHeight = 0;
		topLayerGridLayout.marginWidth = 0;
		topLayer.setLayoutManager(topLayerGridLayout);
		
		// Draws the card's top edge and the upper parts of both sides, with 5 by 5 arcs at the top
		// corners; the sides run down to the bottom of this figure without an inset.
		Figure innerTopLayer = new Figure() {
			@Override	
			protected void paintBorder(Graphics graphics) {
				graphics.pushState();
				try {
					graphics.setForegroundColor(TASK_BORDER_COLOR);
					Rectangle borderBounds = getBounds().getCopy();
					graphics.clipRect(borderBounds);
					borderBounds = borderBounds.getCopy();
					borderBounds.width--;
					int r = 2;
					graphics.drawLine(borderBounds.getTopLeft().getCopy().translate(r, 0), borderBounds.getTopRight().getCopy().translate(-r, 0));
					graphics.drawLine(borderBounds.getTopLeft().getCopy().translate(0, r), borderBounds.getBottomLeft());
					graphics.drawLine(borderBounds.getTopRight().getCopy().translate(0, r), borderBounds.getBottomRight());
					Point pt = null;
					pt = borderBounds.getTopLeft().getCopy().translate(0, 0);
					graphics.drawArc(pt.x, pt.y, 5, 5, 90, 90);
					pt = borderBounds.getTopRight().getCopy().translate(-5, 0);
					graphics.drawArc(pt.x, pt.y, 5, 5, 0, 90);
				}
				finally  {
					graphics.restoreState();
		    		graphics.popState();
				}
			}
		};
		GridLayout innerTopLayerGridLayout = new GridLayout();
		innerTopLayerGridLayout.verticalSpacing = 0;
		innerTopLayerGridLayout.horizontalSpacing = 0;
		innerTopLayerGridLayout.marginHeight = 0;
		innerTopLayerGridLayout.marginWidth = 0;
		innerTopLayer.setLayoutManager(innerTopLayerGridLayout);
		
		// The title figure is built first because it creates nameLabel, preNameLabels,
		// toggleCommentBtn and rightBottomFigure, which updateFigure and setName use later.
		IFigure taskTitleFigure = createTaskTitleFigure();
		contentPaneFigure = createTaskContentPaneFigure();
		
		innerTopLayer.add(taskTitleFigure, new GridData(SWT.FILL, SWT.FILL, true, true));
		
		firstLineFigure = createFirstLineFigure();
		innerTopLayer.add(firstLineFigure, new GridData(SWT.FILL, SWT.FILL, false, true));
		
		centerFigure = new Figure() {
			protected void paintFigure(Graphics graphics) {
				graphics.pushState();
				try {
					if ("".equals("")) {
						return;
					}
					Rectangle borderBounds = getBounds().getCopy();
					graphics.setForegroundColor(getMiddleColor());
					graphics.setBackgroundColor(getEndingColor());
					graphics.clipRect(borderBounds);
					borderBounds = borderBounds.getCopy();
					graphics.fillGradient(borderBounds, true);
				} finally  {
					graphics.restoreState();
		    		graphics.popState();
				}
			}
		};
		innerTopLayer.add(centerFigure, new GridData(SWT.FILL, SWT.FILL, false, true));
		
		GridLayout centerFigureGridLayout = new GridLayout();
		centerFigureGridLayout.verticalSpacing = 0;
		centerFigureGridLayout.horizontalSpacing = 0;
		centerFigureGridLayout.marginHeight = 0;
		centerFigureGridLayout.marginWidth = 0;
		centerFigure.setLayoutManager(centerFigureGridLayout);
		
		// Subclasses may fill the center area differently; doUpdateFigure skips the parameter list
		// when paramsFigure was never created.
		fillCenterFigure(centerFigure);
		
		GridData innerTopLayerGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		topLayer.add(innerTopLayer, innerTopLayerGridData);
		Figure contentPaneContainer = new Figure();
		contentPaneContainer.setOpaque(false);
		GridLayout contentPaneContainerGridLayout = new GridLayout();
		contentPaneContainerGridLayout.verticalSpacing = 0;
		contentPaneContainerGridLayout.horizontalSpacing = 0;
		contentPaneContainerGridLayout.marginHeight = 0;
		contentPaneContainerGridLayout.marginWidth = 0;
		contentPaneContainer.setLayoutManager(contentPaneContainerGridLayout);
		contentPaneContainer.add(contentPaneFigure, new GridData(SWT.FILL, SWT.FILL, true, true));
		topLayer.add(contentPaneContainer, new GridData(SWT.FILL, SWT.FILL, false, true));
		
		// Called last so anything it adds lands below the content pane.
		handlePostTopLayerCreated(topLayer);
		return topLayer;
	}

	/**
	 * Adds a bottom spacer 10 pixels high, or 0 when the task has associated events; the size is
	 * computed at each layout, so it follows later changes to the flag.
	 */
	protected void handlePostTopLayerCreated(IFigure topLayer) {
		topLayer.add(new Figure() {
			
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(0, containsAssociatedEventsElement() ? 0 : 10);
			}
			
		}, new GridData(SWT.CENTER, SWT.CENTER, false, false));
	}

	protected void fillCenterFigure(Figure centerFigure) {
		paramsFigure = new ContentParametersFigure();
		centerFigure.add(paramsFigure, new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	/**
	 * The strip reports zero preferred height, so it adds no height on its own; it fills its
	 * bounds with the middle color.
	 */
	protected final IFigure createFirstLineFigure() {
		IFigure figure = new Figure() {
			
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				dim.height = 0;
				return dim;
			}
			
			protected void paintFigure(Graphics graphics) {
				graphics.pushState();
				 try {
					Rectangle borderBounds = getBounds().getCopy();
					graphics.setBackgroundColor(getMiddleColor());
					graphics.clipRect(borderBounds);
					borderBounds = borderBounds.getCopy();
					borderBounds.height++;
					graphics.fillRectangle(borderBounds);
				} finally  {
					graphics.restoreState();
			    	graphics.popState();
			    }
			}
		};
		figure.setLayoutManager(new GridLayout());
		figure.setBorder(null);
		return figure;
	}
	
	/**
	 * The button's selection mirrors showingParametersState; when disabled it shows a blank image,
	 * otherwise a hide or show icon chosen by that state.
	 */
	private void updateShowParametersBtn() {
		ImageButton showParametersBtn = (ImageButton)rightBottomFigure;
		showParametersBtn.setSelected(showingParametersState);
		Image img = MFImages.get(MFImages.Key.BLANK);
		if (showParametersBtn.isEnabled()) {
			img = BPMImages.get( 
				showingParametersState
						? BPMImages.Key.FIGURE_HIDE_PARAMETERS
						: BPMImages.Key.FIGURE_SHOW_PARAMETERS);	
		}
		showParametersBtn.setImage(img);
	}
	
	/**
	 * No title of the inherited kind; the title band is built by createTaskTitleFigure inside the
	 * content pane instead.
	 */
	@Override
	protected final IFigure createTitleFigure() {
		return null;
	}

	protected IFigure createTaskContentPaneFigure() {
		Figure figure = ContentPaneHelper.newToolbarContentPaneFigure(true, 
				1, true, -1, -1, 
				-1, toString());
		// Border and background are cleared so the card's gradient shows through the pane.
		figure.setBorder(null);
		figure.setBackgroundColor(null);
		return figure;
	}
	
	/**
	 * The title grid has preNameLabels.length + 2 columns: the pre-name labels, a grabbing blank
	 * spacer and the comment button; e.g. one pre-name label gives 3 columns. Below come two
	 * full-width rows, the centered name and a row ending in the right-bottom figure.
	 */
	protected final IFigure createTaskTitleFigure() {
		nameLabel = new TaskNameFigure();
		nameLabel.setFont(getTitleFont());

		Figure titleFigure = new Figure() {
			
			protected void paintFigure(Graphics graphics) {
				graphics.pushState();
				try {
					Rectangle borderBounds = getBounds().getCopy();
					graphics.setBackgroundColor(getStartingColor());									
					// A 10-pixel rounded rectangle in the starting color gives the top corners
					// their curve; the gradient drawn next starts 5 pixels lower, leaving those
					// rounded corners visible.
					graphics.fillRoundRectangle(new Rectangle(borderBounds.x, borderBounds.y, borderBounds.width, 10), 5, 5);
					graphics.setForegroundColor(getStartingColor());
					graphics.setBackgroundColor(getMiddleColor());				
					graphics.clipRect(borderBounds);
					borderBounds = borderBounds.getCopy();
					borderBounds.y += 5;
					graphics.fillGradient(borderBounds, true);
				} finally  {
					graphics.restoreState();
			    	graphics.popState();
				}
			}
			
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				// Height is 2 less than computed but at least 67; e.g. a computed 80 gives 78 and
				// a computed 50 gives 67.
				dim.height = Math.max(dim.height - 2, 69 - 2);
				return dim;
			}
		};
		
		preNameLabels = createPreNameLabels();
		// An override returning null is treated as no pre-name labels, leaving a 2-column grid.
		if (preNameLabels == null) {
			preNameLabels = new Label[0];
		}
		GridLayout titleFigureLayout = new GridLayout(2 + preNameLabels.length, false);
		titleFigureLayout.marginWidth = 4;
		titleFigureLayout.marginHeight = 4;
		titleFigureLayout.horizontalSpacing = 0;
		titleFigureLayout.verticalSpacing = 0;
		titleFigure.setLayoutManager(titleFigureLayout);
		for (int i = 0; i < preNameLabels.length; ++i) {
			GridData preNameLabelGridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
			if (i > 0) {
				// Every pre-name label after the first is indented 3 pixels from its neighbor.
				preNameLabelGridData.horizontalIndent = 3;
			}
			titleFigure.add(preNameLabels[i], preNameLabelGridData);
		}
		GridData centerTopEmptyLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// This blank label grabs the spare width, pushing the comment button to the right edge of
		// the row.
		centerTopEmptyLabelGridData.heightHint = 18;
		titleFigure.add(new Label(MFImages.get(MFImages.Key.BLANK)), centerTopEmptyLabelGridData);
		toggleCommentBtn = new BPMCommentToggleButton(
				this);
		GridData toggleCommentBtnGridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		toggleCommentBtnGridData.widthHint = 20;
		toggleCommentBtnGridData.heightHint = 16;
		titleFigure.add(toggleCommentBtn, toggleCommentBtnGridData);
		
		Figure nameLabelContainer = new Figure();
		GridLayout nameLabelContainerLayout = new GridLayout(3, false);
		nameLabelContainerLayout.marginHeight = 0;
		nameLabelContainerLayout.marginWidth = 0;
		nameLabelContainerLayout.horizontalSpacing = 0;
		nameLabelContainerLayout.verticalSpacing = 0;
		nameLabelContainer.setLayoutManager(nameLabelContainerLayout);
		// Spans all title columns so the name row is as wide as the title band.
		titleFigure.add(nameLabelContainer, new GridData(SWT.FILL, SWT.FILL, true, false, titleFigureLayout.numColumns, 1));
		
		GridData nameLabelLeftGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		nameLabelLeftGridData.widthHint = 20;
		nameLabelContainer.add(new Label(""), nameLabelLeftGridData);	
		nameLabelContainer.add(nameLabel, new GridData(SWT.CENTER, SWT.FILL, true, true));
		GridData nameLabelRightGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		// The right spacer copies the left width so the name stays centered.
		nameLabelRightGridData.widthHint = nameLabelLeftGridData.widthHint;
		nameLabelContainer.add(new Label(""), nameLabelRightGridData);	
		
		Figure nameBottomLabelContainer = new Figure();
		GridLayout nameBottomLabelContainerLayout = new GridLayout(3, false);
		nameBottomLabelContainerLayout.marginHeight = 0;
		nameBottomLabelContainerLayout.marginWidth = 0;
		nameBottomLabelContainerLayout.horizontalSpacing = 0;
		nameBottomLabelContainerLayout.verticalSpacing = 0;
		nameBottomLabelContainer.setLayoutManager(nameBottomLabelContainerLayout);
		titleFigure.add(nameBottomLabelContainer, new GridData(SWT.FILL, SWT.FILL, true, false, titleFigureLayout.numColumns, 1));
		GridData nameBottomLabelLeftGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		nameBottomLabelLeftGridData.widthHint = 20;
		nameBottomLabelContainer.add(new Label(""), nameBottomLabelLeftGridData);		
		nameBottomLabelContainer.add(new Label(""), new GridData(SWT.FILL, SWT.FILL, true, true));
		GridData nameBottomLabelRightGridData = new GridData(SWT.END, SWT.END, false, false);
		nameBottomLabelRightGridData.widthHint = nameBottomLabelLeftGridData.widthHint;
		rightBottomFigure = createRightBottomFigure();
		// An override returning null is replaced by an empty label so the row still has its three
		// cells.
		if (rightBottomFigure == null) {
			rightBottomFigure = new Label("");
		}
		nameBottomLabelContainer.add(rightBottomFigure, nameBottomLabelRightGridData);	
		
		return titleFigure;
	}

	/**
	 * One antialiased label; doUpdateFigure sets the execution icon on it.
	 */
	protected Label[] createPreNameLabels() {
		Label preNameLabel = new Label() {

			public void paint(Graphics graphics) {
				graphics.setAntialias(SWT.ON);
				super.paint(graphics);
			}
		};
	
		return new Label[] { preNameLabel };
	}
	
	/**
	 * The toggle starts with a blank image; updateShowParametersBtn sets the real icon once the
	 * model is known.
	 */
	protected IFigure createRightBottomFigure() {
		final ImageButton showParametersBtn = new ImageButton(MFImages.get(MFImages.Key.BLANK));
		showParametersBtn.setStyle(Clickable.STYLE_TOGGLE);
		showParametersBtn.setBorder(null);
		showParametersBtn.setBackgroundColor(null);
		showParametersBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				try {
					// Clicks do nothing while the active editor is in scenario editing, while the
					// button is disabled, or before a model has been set.
					if (MFUIPlugin.getActiveGraphEditor()
							.getEditingState() == ScenariosHelper.EDITING_SCENARIOS) {
						return;
					}
					if (!showParametersBtn.isEnabled()) {
						return;
					}
					if (model == null) {
						return;
					}
					// A model without a root element gets a refresh with no model instead of a
					// command.
					if (model.getRootElement() == null) {
						updateFigure(null, null);
						return;
					}
					// The click has already toggled the selection, so the new state is stored as
					// "true" or "false" in gr:showParameters, the attribute doUpdateFigure reads
					// back.
					AbstractMFCommand cmd = new SetAttributeCommand(model, 
						"gr:showParameters", 
						Boolean.toString(showParametersBtn.isSelected()), 
						model.getModelId(), 
						null);
					MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(model);
					// Without an edit domain, or when the command cannot execute, only the
					// button's selection changes.
					if ((editDomain != null)
							&& cmd.canExecute()) {
						editDomain.getCommandStack()
							.execute(cmd);
					}
				} catch (Throwable e) {
					// Any failure is logged here instead of escaping into the draw2d event
					// dispatch.
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				}
			}
			
		});	
		return showParametersBtn; 
	}
	
	protected final Label getPreNameLabel(int index) {
		return preNameLabels[index];
	}

	protected final Border createBorder() {
		return null;
	}

	/**
	 * Order matters: hideInScenario, code and taskColors are read before painting or naming use
	 * them, and the associated-events flag is set before doUpdateFigure and layout size the spacer
	 * and background. The model must not be null, since its attributes are read directly.
	 */
	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		this.hideInScenario = ScenariosHelper.isNotShownInScenario(model, editPartViewer);
		code = model.valueOf("@code");
		taskColors = TaskColorsManager.getDefault().getCustomColors(model);
		invalidateTree();
		if (toggleCommentBtn != null) {
			toggleCommentBtn.updateFigure(model);
		}
		
		containsAssociatedEventsElement = hasAssociatedEvents(model);
		doUpdateFigure(model);
		// The figure's own background takes the ending color once the new colors are loaded.
		setBackgroundColor(getEndingColor());
		invalidateTree();
		super.updateFigure(model, editPartViewer);
		layout();
	}
	
	public final boolean isNotShownInScenario() {
		return hideInScenario;
	}
	
	/**
	 * The model is cast to ITask, so a non-task element needs an override; null yields false.
	 */
	protected boolean hasAssociatedEvents(IMFElement model) {
		ITask task = (ITask)model;
		if ((task != null)
				&& !task.getAssociatedEventList().isEmpty()) {
			return true;
		}
		return false;
	}
	
	protected void doUpdateFigure(IMFElement model) {
		this.model = model;
		String executionStr = "userExecution";
		final String refGlobalTask = model.valueOf("@globalTask");
		if (StringUtils.isNotEmpty(refGlobalTask)) {
			try {
				GTsResourceCache.GTCachedResource cachedResource = GTsResourceCache.INSTANCE.getCachedResourceById(
						refGlobalTask, true);
				GTRoot gtRoot = cachedResource.getModel();
				executionStr = gtRoot.getExecution();
			} catch (Throwable e) {
				// keep the default execution type
			}
		} else {
			executionStr = model.valueOf("@execution");
		}
		
		showingParametersState = "true"
			.equals(model.valueOf("@gr:showParameters"));
		executionImage = MFImages.get(MFImages.Key.BLANK);
		if ("manualExecution".equals(executionStr)) {
			executionImage = BPMImages.get(BPMImages.Key.FIGURE_MANUAL);
		} else if ("serviceExecution".equals(executionStr)) {
			executionImage = BPMImages.get(BPMImages.Key.FIGURE_SERVICE);
		} else if ("userExecution".equals(executionStr)) {
			executionImage = BPMImages.get(BPMImages.Key.FIGURE_USER);
		}
		getPreNameLabel(0).setIcon(executionImage);
		List<String> paramNames = getActivityParameterNames(model);
		ImageButton showParametersBtn = (ImageButton)rightBottomFigure;
		showParametersBtn.setEnabled(!paramNames.isEmpty());
		if (paramsFigure != null) {
			if (showingParametersState) {
				paramsFigure.setParameters(paramNames);
			} else {
				paramsFigure.setParameters(new ArrayList<String>());
			}
		}
		updateShowParametersBtn();
	}
	
	static final List<String> getActivityParameterNames(IMFElement element) {
		if ((element == null)
				|| (element.getRootElement() == null)) {
			// Returns the shared empty list from Collections, which cannot be added to, when there
			// is no element or it has no root.
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<String>();
		for (String paramId : StringUtils.split(element.valueOf("@parametersOrder"))) {
			IMFElement param = element.getElementById(paramId);
			if ((param == null)
					|| (param.getParentElement() != element)) {
				continue;
			}
			if (param instanceof ISimpleParameters) {
				for (String elemId : StringUtils.split(param.valueOf("@order"))) {
					// Nested ids are resolved through the activity element, not through the group.
					IMFElement elem = element.getElementById(elemId);
					if ((elem instanceof ISimpleParameter)
							&& !StringUtils.isBlank(elem.valueOf("@editPolicy"))) {
						names.add(BPMElementLabelProvider.INSTANCE.getText(elem));
					}
				}
			} else if (param instanceof IBusinessObjectParameter) {
				if (StringUtils.isNotBlank(param.valueOf("@editPolicy"))) {
					names.add(BPMElementLabelProvider.INSTANCE.getText(param));
				}
				for (String elemId : StringUtils.split(param.valueOf("@order"))) {
					IMFElement elem = element.getElementById(elemId);
					if ((elem instanceof IPropertyParameter)
							&& !StringUtils.isBlank(elem.valueOf("@editPolicy"))) {
						String propUUID = elem.valueOf("@property");
						BOProperty boProp = null;
						try {
							boProp = BOHelper.getBOProperty(propUUID);
						} catch (BOException e) {
							// unresolved property: skip it
						}
						if (boProp != null) {
							names.add(boProp.getName());
						}
					}
				}
			}
		}
		return names;
	}
	
	/**
	 * Example: code "T1" and name "Check order" give "T1\nCheck order", which TaskNameFigure shows
	 * as two lines; a blank code leaves only the wrapped name.
	 */
	protected final void setName(String name) {
		String txt = wrapName(name, false);
		if (StringUtils.isNotBlank(code)) {
			txt = code + "\n" + txt;
		}
		nameLabel.setText(txt);
	}
	
	/**
	 * The comment toggle button serves as the source anchor for comment connections; there is no
	 * target anchor.
	 */
	public final IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure() {
		return toggleCommentBtn;
	}

	public final IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure getConnectionTargetAnchorFigure() {
		return null;
	}

	/**
	 * A copy, so callers cannot move the background through the returned rectangle.
	 */
	public final Rectangle getShadowBorderBounds() {
		return getBackgroundFigure().getBounds().getCopy();
	}

	public final void paint(Graphics graphics) {
		// ScenariosHelper adjusts the graphics before the normal painting runs.
		ScenariosHelper.updateFigureGraphics(this, graphics);
		super.paint(graphics);
	}
	
	/**
	 * The inherited border is painted here, before the children, and paintBorder is left empty so
	 * it is not drawn again on top of them.
	 */
	protected final void paintFigure(Graphics graphics) {
		graphics.pushState();
		try {
			super.paintBorder(graphics);
		} finally  {
			graphics.restoreState();
	    	graphics.popState();
		}
	}

	protected final void paintBorder(Graphics graphics) {
	}
	
	/**
	 * Shows parameter names one per line under a 2-pixel top separator; with no names it reports
	 * zero size and paints nothing, so the center area collapses.
	 */
	private static final class ContentParametersFigure extends Figure {
		
		private List<String> paramNames;
		private Label parametersLabel;
		
		public ContentParametersFigure() {
			GridLayout layoutManager = new GridLayout();
			layoutManager.marginWidth = 4;
			layoutManager.marginHeight = 4;
			layoutManager.verticalSpacing = 0;
			layoutManager.horizontalSpacing = 0;
			setLayoutManager(layoutManager);
			setBackgroundColor(null);
			setBorder(null);
			parametersLabel = new FigureNameLabel();
			parametersLabel.setFont(FontHelper.CONTENT_FIGURE_FONT);
			parametersLabel.setForegroundColor(FigureNameLabel.FG_COLOR);

		    GridData parametersLabelGridData = new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false);
			add(parametersLabel, parametersLabelGridData);
		}
		
		public final void setParameters(List<String> newParamsName) {
			// Null becomes an empty list, so isEmpty returns true afterwards.
			paramNames = newParamsName != null ? newParamsName : new ArrayList<String>();
			parametersLabel.setText(StringUtils.join(paramNames, "\n"));
		}
		
		public final boolean isEmpty() {
			if ((paramNames == null) || paramNames.isEmpty()) {
				return true;
			}
			return false;
		}
		
		public final Dimension getPreferredSize(int wHint, int hHint) {
			if (isEmpty()) {
				return new Dimension(0, 0);
			}
			return super.getPreferredSize(wHint, hHint);
		}
		
		public void paint(Graphics graphics) {
			if (isEmpty()) {
				return;
			}
			super.paint(graphics);
			graphics.pushState();
			try {
				Rectangle bounds = getBounds();
				graphics.setForegroundColor(TASK_BORDER_COLOR);
				graphics.setLineWidth(2);
				graphics.drawLine(bounds.getTopLeft(), bounds.getTopRight().getCopy().translate(-1, 0));
			} finally  {
				graphics.restoreState();
		    	graphics.popState();
			}
		}

	}	

	public final IFigure getFigureForPieMenu() {
		return getBackgroundFigure();
	}
	
	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		return warningFigureManager.createMFBookmarkFigures(child, viewer);
	}

	/**
	 * The index comes from the warning manager whatever bookmark figure is passed.
	 */
	public final int getBookmarkIndex(
			AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		return warningFigureManager.getBookmarkIndex();
	}

	public final void relocateBookmarkFigure(
			AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible,
			boolean verticalBarVisible) {
		warningFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}

	public final boolean hasAutomaticPlacing() {
		return true;
	}
	
	/**
	 * Each child gets the client area's x, y and width with its own preferred height, so children
	 * overlap from the top. Two passes are needed because the background's preferred height reads
	 * topLayer's size, which is only set during a pass; e.g. topLayer growing to 120 is seen by
	 * the background only on the second pass.
	 */
	private final class TaskLayout extends StackLayout {
		public void layout(IFigure figure) {
			for (int j = 0; j < 2; ++j) {
				Rectangle r = figure.getClientArea().getCopy();
				List<?> children = figure.getChildren();
				for (int i = 0; i < children.size(); i++) {
					IFigure child = (IFigure)children.get(i);
					Rectangle childBounds = r.getCopy();
					childBounds.height = child.getPreferredSize().height;
					child.setBounds(childBounds);
				}
			}
			handlePostLayout();
		}
	}

	/**
	 * Uses the bounds of the inherited border figure, or null when there is none.
	 */
	public final Rectangle getHandleBounds() {
		IFigure figBorder = getFigureForBorder();
		if (figBorder != null) {
			return figBorder.getBounds();
		}
		return null;
	}
	
	/**
	 * Shows each line of the text as its own centered label, followed by a one-space label.
	 */
	public static final class TaskNameFigure extends Figure {

		private String lastValue;
		
		public TaskNameFigure() {
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			setLayoutManager(layout);
			setOpaque(false);
			setBorder(BorderProvider.getStyledLineBorder(null, 
				7, 
				SWT.LINE_SOLID, 
				SWT.TOP));
		}
		
		private void setText(String text) {
			if (text == null) {
				text = "";
			}
			// Text equal to the last value leaves the existing labels in place instead of
			// rebuilding them.
			if (text.equals(lastValue)) {
				return;
			}
			removeAll();
			// StringUtils.split drops empty segments, so "A\n\nB" gives two labels, not three.
			String[] lines = StringUtils.split(text, "\n");
			for (String line : lines) {
				FigureNameLabel nameLabel = new FigureNameLabel();
				nameLabel.setBorder(null);
				nameLabel.setUseTruncationString(false);
			    nameLabel.setText(line);
			    nameLabel.setLabelAlignment(PositionConstants.LEFT);
			    nameLabel.setFont(getFont());
			    GridData gd = new GridData(SWT.CENTER, SWT.FILL, true, true);
				add(nameLabel, gd);
			}
			GridData gd = new GridData(SWT.CENTER, SWT.FILL, true, true);
			add(new Label(" "), gd);
			lastValue = text;
		}
	}
	

}
