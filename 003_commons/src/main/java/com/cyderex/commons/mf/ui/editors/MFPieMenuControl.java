/*
 * Shows a partly transparent frame around the figure of one edit part in an MF graph editor, with
 * a button shell for each available pie menu item laid out along that frame. active builds the
 * frame through doCreateShell. doCreateShell asks the editor's PieMenuConfigurationProvider for
 * items, checks the zoom and that the frame fits in the canvas, then lets Placer walk the buttons
 * clockwise round the border. The frame shell, its configuration and the MFRegionProvider that
 * holds its clipping regions are kept as instance state and released together by deactive.
 * synchornizeShells links the frame and button shells so that hiding or closing one hides and
 * disposes the others.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.swt.MFRegionProvider;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds at most one frame at a time: each active call that rebuilds first tears the previous frame
 * down through deactive.
 */
public final class MFPieMenuControl {
	
	/**
	 * Inset in pixels of the fill-colored rounded rectangle from the frame's outer edge when
	 * painting.
	 */
	private static final int OUTER_BORDER_LINE_WIDTH = 2;
	/**
	 * Amount by which the line-colored rounded rectangle is grown beyond innerBounds when
	 * painting.
	 */
	private static final int INNER_BORDER_LINE_WIDTH = 2;
	
	/**
	 * Thickness of the visible ring: innerBounds is outerBounds shrunk by this much on each side,
	 * and the clipping region keeps only the band between them.
	 */
	private static final int BORDER_WIDTH = 3;
	/**
	 * Margin added on every side of the figure's display rectangle; for example, a figure at
	 * (100,200) sized 50x30 yields a frame at (86,186) sized 78x58.
	 */
	private static final int BORDER_OFFSET = 14; 
	/**
	 * Corner radius of the outer clipping shape; the inner shape uses half of it, and painting
	 * passes twice it because SWT arc sizes are diameters.
	 */
	private static final int BORDER_ARC = 8;

	public static interface ICommandUpdater {
		boolean updateCommand(Command command);
	}
	
	/**
	 * Lets a figure name another figure whose bounds the frame should surround; getShellBounds
	 * uses it and gives up when it returns null.
	 */
	public static interface IPieMenuFigure extends IMFFigure {

		IFigure getFigureForPieMenu();
		
	}

	/**
	 * Per-edit-part description of the menu: its colors, its items, and the zoom below which no
	 * menu is shown; subclasses supply the zoom threshold and add items with addItem.
	 */
	public static abstract class PieMenuConfiguration {
		
		/**
		 * Decides per editor and edit part whether an item gets a button; Placer skips rejected
		 * items without using a slot on the frame.
		 */
		public static interface IMFPieMenuItemValidator {

			/**
			 * Default used by the three-argument addItem; it accepts every edit part.
			 */
			IMFPieMenuItemValidator ALWAYS = new IMFPieMenuItemValidator() {
				
				@Override
				public boolean isAvailable(MFGraphEditor mfGraphEditor, GraphicalEditPart editPart) {
					return true;
				}
			};
			
			boolean isAvailable(MFGraphEditor mfGraphEditor, GraphicalEditPart editPart);
			
		}
		
		/**
		 * Items in insertion order, which is also the order in which Placer lays them out
		 * clockwise from the top of the right side.
		 */
		private final List<MFPieMenuItem> items;
		
		/**
		 * The border color of pie menu.
		 */
		public final Color borderLineColor;
		
		/**
		 * The fill color of pie menu.
		 */
		public final Color borderFillColor;
		
		private final String modelId;
		
		private final MFGraphEditor graphEditor;
		
		/**
		 * Constructor.
		 * @param borderLineColor the border color of pie menu
		 * @param borderFillColor the fill color of pie menu
		 */
		public PieMenuConfiguration(Color borderLineColor, Color borderFillColor, IMFElement element, MFGraphEditor graphEditor) {
			items = new ArrayList<MFPieMenuItem>();
			this.borderLineColor = borderLineColor;
			this.borderFillColor = borderFillColor;
			// The element must be non-null because its model id is read here; only the id is kept,
			// not the element.
			this.modelId = element.getModelId();
			this.graphEditor = graphEditor;
		}

		/**
		 * Compared against ZoomManager.getZoom in doCreateShell; if the current zoom is lower, the
		 * configuration is disposed and no frame appears.
		 */
		public abstract double getMinimumRequiredZoomForPieMenu();
		
		/**
		 * Disposes every item and logs failures, so one failing item does not stop the rest from
		 * being released; the outer class calls it whenever a configuration is dropped.
		 */
		private void dispose() {
			for (MFPieMenuItem mfPieMenuItem : items) {
				try {
					mfPieMenuItem.dispose();
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
				}
			}
		}

		protected String getModelId() {
			return modelId;
		}

		public final MFGraphEditor getGraphEditor() {
			return graphEditor;
		}
		
		/**
		 * Adds an item that is shown for every edit part.
		 */
		public final void addItem(final Object dataModel, final Image img, final Region region) {
			addItem(dataModel, img, region, IMFPieMenuItemValidator.ALWAYS);
		}
		
		/**
		 * Wraps the validator in an anonymous MFPieMenuItem whose availability check delegates to
		 * it; a null validator fails here rather than when the menu is built.
		 */
		public final void addItem(final Object dataModel, final Image img, final Region region, final IMFPieMenuItemValidator validator) {
			Preconditions.checkNotNull(validator, "Missing validator");
			items.add(new MFPieMenuItem(dataModel, img, region) {
				@Override
				boolean isAvailableFor(MFGraphEditor mfGraphEditor, GraphicalEditPart editPart) {
					return validator.isAvailable(mfGraphEditor, editPart);
				}
			});
		}

		/**
		 * Returns the backing list itself, so changes made through it affect this configuration.
		 */
		public final List<MFPieMenuItem> getPieMenuItems() {
			return items;
		}

		/**
		 * Counts added items, not available ones: a configuration whose items all fail their
		 * validators is non-empty and still yields a frame with no buttons.
		 */
		public final boolean isEmpty() {
			return items.isEmpty();
		}
	}
	
	/**
	 * Called once per frame build; returning null or an empty configuration both mean no menu.
	 */
	public static interface PieMenuConfigurationProvider {
		PieMenuConfiguration getPieMenuConfiguration(GraphicalEditPart editPart, MFRegionProvider regionProvider, MFGraphEditor mfGraphEditor);
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * The frame shell currently shown, or null.
	 */
	private Shell mainShell;
	private PieMenuConfiguration mainShellPieMenuConfiguration;
	private MFRegionProvider regionProvider;
	/**
	 * Edit part the current frame was built for; it is compared by identity to skip rebuilding.
	 */
	private GraphicalEditPart lastEditPart;
	
	/**
	 * Reuses the current frame when it is still visible for the same edit part. Otherwise the old
	 * frame is torn down and a fresh region provider is created, because the new shell's clipping
	 * regions are taken from it.
	 */
	public void active(GraphicalEditPart editPart) {
		if (mainShell != null && !mainShell.isDisposed() && mainShell.isVisible() && lastEditPart == editPart) {
			return;
		}
		deactive();
		if (mainShellPieMenuConfiguration != null) {
			mainShellPieMenuConfiguration.dispose();
			mainShellPieMenuConfiguration = null;
		}
		if (regionProvider != null) {
			regionProvider.disposeRegions();
		}
		regionProvider = new MFRegionProvider();
		
		// A null pair means either that no menu applies (wrong viewer, no provider, empty
		// configuration, zoom too low or frame outside the canvas) or that building failed; the
		// fresh provider is then released.
		Pair<Shell, PieMenuConfiguration> pair = createShell(editPart, regionProvider);
		mainShell = pair != null ? pair.first : null;
		if (mainShell == null) {
			if (mainShellPieMenuConfiguration != null) {
				mainShellPieMenuConfiguration.dispose();
				mainShellPieMenuConfiguration = null;
			}
			if (regionProvider != null) {
				regionProvider.disposeRegions();
				regionProvider = null;
			}
			return;
		}
		
		// pair is non-null here because mainShell was taken from it.
		mainShellPieMenuConfiguration = pair != null ? pair.second : null;
		// Shown only after the buttons and listeners are in place; except on Linux, the Show event
		// runs the show listener, which also shows the buttons.
		mainShell.setVisible(true);
		lastEditPart = editPart;
	}

	/**
	 * Each of the three releases has its own try, so a failure in one still lets the others run; a
	 * field is set to null only if its step did not throw. lastEditPart is cleared first so the
	 * next active call rebuilds.
	 */
	public void deactive() {
		lastEditPart = null;
		try {
			if (mainShell != null && !mainShell.isDisposed()) {
				// Hiding fires SWT.Hide, which runs the close listener installed by
				// synchornizeShells over the linked shells.
				mainShell.setVisible(false);
				mainShell.dispose();				
			}
			mainShell = null;
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (mainShellPieMenuConfiguration != null) {
				mainShellPieMenuConfiguration.dispose();	
			}
			mainShellPieMenuConfiguration = null;
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (regionProvider != null) {
				regionProvider.disposeRegions();				
			}
			regionProvider = null;
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}

	}
	
	/**
	 * Logs any failure while building and returns null, so active treats it like the no-menu case.
	 */
	private static final Pair<Shell, PieMenuConfiguration> createShell(GraphicalEditPart ep, final MFRegionProvider regionProvider) {
		try {
			return doCreateShell(ep, regionProvider);
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	
	/**
	 * Builds the frame and its buttons, or returns null when no menu applies. Each early return
	 * after the configuration is obtained disposes it, since the caller takes ownership only of a
	 * returned pair.
	 */
	private static final Pair<Shell, PieMenuConfiguration> doCreateShell(GraphicalEditPart ep, final MFRegionProvider regionProvider) {
		MFGraphEditor mfGraphEditor = null;
		// Only this viewer type can supply the editor; any other viewer means no menu.
		if (ep.getViewer() instanceof MFScrollingGraphicalViewer) {
			mfGraphEditor = ((MFScrollingGraphicalViewer) ep.getViewer()).getGraphEditor();
		}
		if (mfGraphEditor == null) {
			return null;
		}
		PieMenuConfigurationProvider pieMenuConfigurationProvider = 
				mfGraphEditor.getPieMenuConfigurationProvider();
		if (pieMenuConfigurationProvider == null) {
			return null;
		}
		final PieMenuConfiguration pieMenuConfiguration = 
				pieMenuConfigurationProvider.getPieMenuConfiguration(ep, regionProvider, mfGraphEditor);
		if (pieMenuConfiguration == null || pieMenuConfiguration.isEmpty()) {
			if (pieMenuConfiguration != null) {
				pieMenuConfiguration.dispose();
			}
			return null;
		}
		// For example, a current zoom of 0.5 against a threshold of 0.75 drops the menu.
		ZoomManager zoomManager = (ZoomManager) mfGraphEditor.getAdapter(ZoomManager.class);
		if (zoomManager.getZoom() < pieMenuConfiguration.getMinimumRequiredZoomForPieMenu()) {
			if (pieMenuConfiguration != null) {
				pieMenuConfiguration.dispose();
			}
			return null;
		}
		
		
		// Null when the figure is missing or when the grown frame would stick out of the canvas
		// client area.
		final Rectangle shellBounds = getShellBounds(ep);
		if (shellBounds == null) {
			if (pieMenuConfiguration != null) {
				pieMenuConfiguration.dispose();
			}
			return null;
		}
		// Outer and inner bounds are in the shell's own coordinates, so they start at the origin;
		// a 78x58 shell gives inner bounds at (3,3) sized 72x52.
		final Rectangle outerBounds = new Rectangle(
				0,
				0, 
				shellBounds.width,
				shellBounds.height);
		final Rectangle innerBounds = new Rectangle(
				outerBounds.x + BORDER_WIDTH,
				outerBounds.y + BORDER_WIDTH, 
				outerBounds.width - BORDER_WIDTH * 2,
				outerBounds.height - BORDER_WIDTH * 2);
		// Undecorated shell parented to the active workbench shell; an alpha of 170 out of 255
		// makes it partly transparent.
		final Shell mainShell = new Shell(Workbenches.getActiveShell(), SWT.NO_TRIM);
		mainShell.setAlpha(170);
		mainShell.setBounds(shellBounds);
		
		mainShell.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				try {
					// Paints the line color over the whole shell with 10 pixels of overshoot, then
					// a fill-colored rounded rectangle inset by 2, then a line-colored rounded
					// rectangle around innerBounds grown by 2. Each fill covers earlier ones where
					// they overlap, and the region set below hides everything except the ring.
					GC gc = e.gc;
					gc.setBackground(pieMenuConfiguration.borderLineColor);
					gc.fillRectangle(
							outerBounds.x - 10,
							outerBounds.y - 10, 
							outerBounds.width + 20,
							outerBounds.height + 20);
					gc.setBackground(pieMenuConfiguration.borderFillColor);
					int arc = BORDER_ARC * 2;
					gc.fillRoundRectangle(
							outerBounds.x + OUTER_BORDER_LINE_WIDTH,
							outerBounds.y + OUTER_BORDER_LINE_WIDTH,
							outerBounds.width - (OUTER_BORDER_LINE_WIDTH * 2),
							outerBounds.height - (OUTER_BORDER_LINE_WIDTH * 2),
							arc,
							arc);
					gc.setBackground(pieMenuConfiguration.borderLineColor);
					arc = BORDER_ARC * 2;
					gc.fillRoundRectangle(
							innerBounds.x - INNER_BORDER_LINE_WIDTH,
							innerBounds.y - INNER_BORDER_LINE_WIDTH,
							innerBounds.width + (INNER_BORDER_LINE_WIDTH * 2),
							innerBounds.height + (INNER_BORDER_LINE_WIDTH * 2),
							arc,
							arc);
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		
		// Buttons are laid out in display coordinates, because each button is its own shell
		// positioned on screen.
		final Rectangle lineBounds = new Rectangle(
				shellBounds.x + 0 + 0,
				shellBounds.y + 0 + 0, 
				shellBounds.width - 0,
				shellBounds.height - 0);
		final List<Shell> buttonList = new ArrayList<Shell>();
		// The step is the larger control dimension plus one pixel, so buttons do not overlap along
		// either axis even before zoom spacing is added.
		Placer placer = new Placer(SWT.DOWN, lineBounds, Math.max(MFPieMenuItem.CONTROL_SIZE.x, MFPieMenuItem.CONTROL_SIZE.y) + 1);
		// A margin of 4 keeps the first and last button on each side away from the corners.
		placer.placeButtons(pieMenuConfiguration, mainShell, ep, buttonList, 0 + 4);
		// Must run after placeButtons so the listeners cover every button shell it created.
		synchornizeShells(mainShell, buttonList);

		// Regions come from the provider, which active and deactive release through
		// disposeRegions, so they stay alive while the shell uses them.
		Region region = regionProvider.getRegion();

		final Region outerRegion = region;
		{
			// Outer shape: a rounded rectangle of radius 8 built from four corner circles plus a
			// horizontal band and a vertical band that fill the rest.
			int sideArc = BORDER_ARC;
			outerRegion.add(MFRegionProvider.circle(sideArc, outerBounds.x + sideArc, outerBounds.y + sideArc));
			outerRegion.add(MFRegionProvider.circle(sideArc, outerBounds.x + sideArc, outerBounds.y + outerBounds.height - sideArc));
			outerRegion.add(MFRegionProvider.circle(sideArc, outerBounds.x + outerBounds.width - sideArc, outerBounds.y + sideArc));
			outerRegion.add(MFRegionProvider.circle(sideArc, outerBounds.x + outerBounds.width - sideArc, outerBounds.y + outerBounds.height - sideArc));
			outerRegion.add(new Rectangle(outerBounds.x, outerBounds.y + sideArc, outerBounds.width, outerBounds.height - 2 * sideArc));
			outerRegion.add(new Rectangle(outerBounds.x + sideArc, outerBounds.y, outerBounds.width - 2 * sideArc, outerBounds.height));
		}
		
		region = regionProvider.getRegion();
		final Region innerRegion = region;
		{
			// The inner shape uses the same construction with radius 4 on innerBounds.
			int sideArc = BORDER_ARC / 2;
			innerRegion.add(MFRegionProvider.circle(sideArc, innerBounds.x + sideArc, innerBounds.y + sideArc));
			innerRegion.add(MFRegionProvider.circle(sideArc, innerBounds.x + sideArc, innerBounds.y + innerBounds.height - sideArc));
			innerRegion.add(MFRegionProvider.circle(sideArc, innerBounds.x + innerBounds.width - sideArc, innerBounds.y + sideArc));
			innerRegion.add(MFRegionProvider.circle(sideArc, innerBounds.x + innerBounds.width - sideArc, innerBounds.y + innerBounds.height - sideArc));
			innerRegion.add(new Rectangle(innerBounds.x, innerBounds.y + sideArc, innerBounds.width, innerBounds.height - 2 * sideArc));
			innerRegion.add(new Rectangle(innerBounds.x + sideArc, innerBounds.y, innerBounds.width - 2 * sideArc, innerBounds.height));
		}
		
		// The final clip is the outer shape minus the inner one, so the shell shows only a ring
		// BORDER_WIDTH pixels thick and the figure inside stays visible.
		region = regionProvider.getRegion();
		region.add(outerRegion);
		region.subtract(innerRegion);
		
		mainShell.setRegion(region);
		
		return new Pair<Shell, PieMenuConfiguration>(mainShell, pieMenuConfiguration);
	}

	
	/**
	 * Links the frame and the buttons so they close together and, except on Linux, show together
	 * with the buttons kept above the frame.
	 */
	private static void synchornizeShells(final Shell mainShell, final List<Shell> shellList) {
		final List<Shell> shells = new ArrayList<Shell>();
		shells.add(mainShell);
		shells.addAll(shellList);
		
		
		// The running flag blocks re-entry: hiding another shell fires that shell's Hide event
		// into this same listener, which would otherwise recurse.
		Listener closeListener = new Listener() {
			
			private boolean running = false;
			
			@Override
			public void handleEvent(Event e) {
				try {
					if (running) {
						return;
					}
					running = true;
					for (Shell shell : shells) {
						try {
							// Skips the shell equal to the event's item and any shell already
							// disposed; the others are hidden, then disposed.
							if (e.item == shell) {
								continue;
							}
							if (shell == null || shell.isDisposed()) {
								continue;
							}
							shell.setVisible(false);
							
							shell.dispose();
						} catch (Throwable t) {
							Logs.logError(t, MFUIPlugin.getDefault().getBundle());
						}
					}
					running = false;
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
					running = false;
				}
			}
		};

		for (Shell shell : shells) {
			shell.addListener(SWT.Hide, closeListener);
			shell.addListener(SWT.Close, closeListener);
		}
		// On Linux only the close linkage is installed; the show listener is not added.
		if (SystemUtils.IS_OS_LINUX) {
			return;
		}
		
		// Activating or showing any linked shell makes the others visible and moves each button
		// above the frame in stacking order; running stops the nested Show events from recursing.
		Listener showListener = new Listener() {
			
			private boolean running = false;
			
			@Override
			public void handleEvent(Event e) {
				try {
					if (running) {
						return;
					}
					running = true;
					for (Shell shell : shells) {
						try {
							if (e.item == shell) {
								continue;
							}
							if (shell == null || shell.isDisposed()) {
								continue;
							}
							shell.setVisible(true);
							if (shell != mainShell) {
								shell.moveAbove(mainShell);
							}
						} catch (Throwable t) {
							Logs.logError(t, MFUIPlugin.getDefault().getBundle());
						}
					}
					running = false;
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
					running = false;
				}
			}
		};
		for (Shell shell : shells) {
			shell.addListener(SWT.Activate, showListener);
			shell.addListener(SWT.Show, showListener);
		}
	}
	
	/**
	 * Converts the figure's bounds to display coordinates, first through viewer-absolute
	 * coordinates and then through the canvas. It grows them by BORDER_OFFSET and returns null if
	 * the result leaves the canvas client area on any side.
	 */
	private static final Rectangle getShellBounds(GraphicalEditPart ep) {
		IFigure figure = ep.getFigure();
		if (figure instanceof IPieMenuFigure) {
			figure = ((IPieMenuFigure) figure).getFigureForPieMenu();
		}
		if (figure == null) {
			return null;
		}
		// Copied because translateToAbsolute changes its argument in place, and the figure's own
		// bounds must stay unchanged.
		org.eclipse.draw2d.geometry.Rectangle figureBounds = figure.getBounds().getCopy();
		figure.translateToAbsolute(figureBounds);
		Point topLeftFigure = figureBounds.getTopLeft();
		Point bottomRightFigure = figureBounds.getBottomRight();
		
		org.eclipse.swt.graphics.Point topLeft = new org.eclipse.swt.graphics.Point(topLeftFigure.x, topLeftFigure.y);
		org.eclipse.swt.graphics.Point bottomRight = new org.eclipse.swt.graphics.Point(bottomRightFigure.x, bottomRightFigure.y);
		Control canvas = ep.getViewer().getControl();
		topLeft = canvas.toDisplay(topLeft);
		bottomRight = canvas.toDisplay(bottomRight);
		Rectangle shellBounds = new Rectangle(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
		// The client area is relative to the canvas, so it is converted to display coordinates in
		// the same way as the figure.
		Rectangle canvasBounds = ((FigureCanvas) canvas).getClientArea();

		org.eclipse.swt.graphics.Point topLeftCanvas = canvas.toDisplay(canvasBounds.x, canvasBounds.y);
		org.eclipse.swt.graphics.Point bottomRightCanvas = canvas.toDisplay(canvasBounds.x + canvasBounds.width, canvasBounds.y + canvasBounds.height);
		canvasBounds = new Rectangle(topLeftCanvas.x, topLeftCanvas.y, bottomRightCanvas.x - topLeftCanvas.x, bottomRightCanvas.y - topLeftCanvas.y);
		
		shellBounds.x -= BORDER_OFFSET;
		shellBounds.y -= BORDER_OFFSET;
		shellBounds.width += BORDER_OFFSET * 2;
		shellBounds.height += BORDER_OFFSET * 2;
		// Each side is checked separately; for example, a frame whose left edge is 86 is rejected
		// against a canvas that starts at 90.
		if (shellBounds.x < canvasBounds.x) {
			return null;
		}
		if (shellBounds.y < canvasBounds.y) {
			return null;
		}
		if (shellBounds.x + shellBounds.width > canvasBounds.x + canvasBounds.width) {
			return null;
		}
		if (shellBounds.y + shellBounds.height > canvasBounds.y + canvasBounds.height) {
			return null;
		}
		
		return shellBounds;
	}
	
	/**
	 * Walks buttons clockwise round lineBounds, with each button centered on the edge line: down
	 * the right edge, left along the bottom, up the left edge and right along the top. Once the
	 * direction returns to the first one, no more buttons are placed.
	 */
	private static final class Placer {
		
		/**
		 * Base spacing between button positions before zoom is added.
		 */
		private final int delta;
		
		private int initDir;
		private int dir;
		/**
		 * Unit step for the current direction; screen y grows downward, so DOWN is +1 in y.
		 */
		private org.eclipse.swt.graphics.Point deltaPt;
		
		/**
		 * Set when turn comes back to initDir, meaning all four sides have been used.
		 */
		private boolean loop;

		private final Rectangle lineBounds;
		
		private final boolean isVertical() {
			if (getDir() == SWT.DOWN || getDir() == SWT.UP) {
				return true;
			}
			return false;
		}
		
		public Placer(int dir, Rectangle lineBounds, int delta) {
			this.lineBounds = lineBounds;
			this.delta = delta;
			setDir(dir);
			initDir = getDir();
		}
		
		private final boolean isLoop() {
			return loop;
		}
		
		private void setDir(int dir) {
			this.dir = dir;
			updatePoint();
		}
		
		private void updatePoint() {
			deltaPt = new org.eclipse.swt.graphics.Point(0, 0);
			if (getDir() == SWT.DOWN) {
				deltaPt.y = 1;
			} else if (getDir() == SWT.LEFT) {
				deltaPt.x = -1;
			} else if (getDir() == SWT.UP) {
				deltaPt.y = -1;
			} else if (getDir() == SWT.RIGHT) {
				deltaPt.x = 1;
			}
		}
		
		/**
		 * Clockwise on screen: DOWN, LEFT, UP, RIGHT, then back to DOWN.
		 */
		private void turn() {
			if (getDir() == SWT.DOWN) {
				setDir(SWT.LEFT);
			} else if (getDir() == SWT.LEFT) {
				setDir(SWT.UP);
			} else if (getDir() == SWT.UP) {
				setDir(SWT.RIGHT);
			} else if (getDir() == SWT.RIGHT) {
				setDir(SWT.DOWN);
			} 
			if (initDir == getDir()) {
				loop = true;
			}
		}
		
		private int getDir() {
			return dir;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer(super.toString()).append(":");
			if (dir == SWT.DOWN) sb.append("DOWN");
			if (dir == SWT.LEFT) sb.append("LEFT");
			if (dir == SWT.UP) sb.append("UP");
			if (dir == SWT.RIGHT) sb.append("RIGHT");
			return sb.toString();
		}
		
		/**
		 * Start of a side for a button of the given size, offset by margin from the corner where
		 * the walk enters. For lineBounds (86,186,78,58), a button 16 wide and margin 4, DOWN
		 * gives (156,190). Any other direction yields null.
		 */
		private org.eclipse.swt.graphics.Point getStartingPoint(Rectangle bounds, int margin) {
			if (getDir() == SWT.LEFT) {
				return new org.eclipse.swt.graphics.Point(
						lineBounds.x + lineBounds.width - bounds.width - margin, 
						lineBounds.y + lineBounds.height - bounds.height / 2); 
			} else if (getDir() == SWT.RIGHT) {
				return new org.eclipse.swt.graphics.Point(
						lineBounds.x + margin, 
						lineBounds.y - bounds.height / 2); 
			} else if (getDir() == SWT.UP) {
				return new org.eclipse.swt.graphics.Point(
						lineBounds.x - bounds.width / 2, 
						lineBounds.y + lineBounds.height - bounds.height - margin); 
			} else if (getDir() == SWT.DOWN) {
				return new org.eclipse.swt.graphics.Point(
						lineBounds.x + lineBounds.width - bounds.width / 2, 
						lineBounds.y + margin); 
			}
			return null;
		}
		
		
		/**
		 * Places each available item's button at the current point, then advances by delta plus
		 * 1.4 times the zoom; delta 17 at zoom 1.0 steps 18.4 pixels, truncated to an int. When
		 * the next point would pass the side's end minus margin, it turns and restarts at the next
		 * side's start.
		 */
		private final void placeButtons(PieMenuConfiguration pieMenuConfiguration, Shell mainShell, GraphicalEditPart ep, List<Shell> buttonList, int margin) {
			double zoom = 
					((ZoomManager) ((MFScrollingGraphicalViewer) ep.getViewer()).getGraphEditor().getAdapter(ZoomManager.class)).getZoom();
			double localDelta = delta + (zoom * 1.4);
			org.eclipse.swt.graphics.Point pt = null;
			for (MFPieMenuItem mfPieMenuItem : pieMenuConfiguration.getPieMenuItems()) {
				// Checked before each item, so items left over after the last side are not shown.
				if (isLoop()) {
					return;
				}
				if (!mfPieMenuItem.isAvailableFor(pieMenuConfiguration.graphEditor, ep)) {
					continue;
				}
				// Recorded before positioning so that synchornizeShells links this button too.
				Shell shell = mfPieMenuItem.createControl(pieMenuConfiguration.graphEditor, mainShell, ep);
				buttonList.add(shell);
				Rectangle bounds = shell.getBounds();
				if (pt == null) {
					// Only the first button's size sets the initial start; after a turn, the start
					// uses the size of the button that triggered it.
					pt = getStartingPoint(bounds, margin);
				}
				shell.setLocation(pt);
				shell.setVisible(true);
				pt = new org.eclipse.swt.graphics.Point((int) (pt.x + (localDelta * deltaPt.x)), (int) (pt.y + (localDelta * deltaPt.y)));
				boolean turnNow = false;
				if (isVertical()) {
					// On vertical sides, a next point above topY, or a button that would end below
					// bottomY, triggers a turn.
					int topY = lineBounds.y + margin;
					int bottomY = lineBounds.y + lineBounds.height - margin;
					if (pt.y < topY) {
						turnNow = true;
					} else if (pt.y + bounds.height > bottomY) {
						turnNow = true;
					}
				} else {
					int topX = lineBounds.x + margin;
					int bottomX = lineBounds.x + lineBounds.width - margin;
					if (pt.x < topX) {
						turnNow = true;
					} else if (pt.x + bounds.width > bottomX) {
						turnNow = true;
					}
				}
				// The button that triggered the turn is already placed; the next available item
				// starts the new side.
				if (turnNow) {
					turn();
					pt = getStartingPoint(bounds, margin);
				}
			}
		}
		
		
	}
	
}
