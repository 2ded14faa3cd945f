/*
 * Builds the SWT composites that property sections lay their rows into. The main entry creates a
 * two-column grid composite, either filling its parent or placed inside a scrolled composite. In
 * the scrolled case, one resize listener keeps the grid as wide as the visible area whenever the
 * page disallows horizontal scrolling, and a border paint listener resets the scrolled composite's
 * minimum size on every paint so the scroll bars follow the content. The static border painter
 * draws one line per side around a composite's client area, with colours from an optional handler
 * that fall back to the factory's border colour. Smaller helpers return a compact GridLayout and a
 * 1x16 spacer label.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class PropertySectionWidgetHelper {

	/**
	 * Creates and adapts every composite built here and supplies the fallback border colour.
	 */
	private final TabbedPropertySheetWidgetFactory widgetFactory;
	/**
	 * Asked on each resize whether horizontal scrolling is allowed, so the page can change this at
	 * any time.
	 */
	private final MFTabbedPropertySheetPage propertySheetPageSheetPage;

	public PropertySectionWidgetHelper(TabbedPropertySheetWidgetFactory widgetFactory, MFTabbedPropertySheetPage propertySheetPageSheetPage) {
		this.widgetFactory = widgetFactory;
		this.propertySheetPageSheetPage = propertySheetPageSheetPage;
	}

	/**
	 * Same as the two-argument form with scrolling turned on.
	 */
	public Composite createMainGridComposite(final Composite parent) {
		return createMainGridComposite(parent, true);
	}

	/**
	 * Creates the main two-column grid composite, optionally wrapped in a
	 * scrolled composite.
	 * 
	 * @param parent
	 *            the tabbed property sheet page's composite.
	 * @param withScrolling
	 *            whether the grid composite is placed inside a scrolled
	 *            composite.
	 * @return a composite that has a two-column GridLayout.
	 */
	public Composite createMainGridComposite(Composite parent, boolean withScrolling) {

		// Stays null when scrolling is off, so the border painter below gets null and never
		// updates a minimum size.
		ScrolledComposite scrolledComposite = null; 

		final boolean [] scrolledCreated = new boolean[1];
		Composite outerComposite = withScrolling ? new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.NO_FOCUS) : widgetFactory
				.createComposite(parent, SWT.NO_FOCUS);
		if(withScrolling){
			scrolledComposite = (ScrolledComposite)outerComposite;
		}
		// The outer composite holds only the grid, in one column with no margins or spacing.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		outerComposite.setLayout(gridLayout);

		final Composite gridComposite = widgetFactory.createComposite(outerComposite, SWT.NO_FOCUS);
		if (withScrolling) {
			// One listener instance is added to the parent, the outer composite and the grid, so
			// resizing any of the three re-syncs the grid's width.
			ControlListener controlListener = new ControlAdapter() {

				// Setting the grid's size below fires controlResized on the grid again, through
				// this same listener; the flag makes that nested call return at once, and the
				// finally block clears it even if an exception is thrown.
				private boolean scrolledCompositeResizing = false;

				@Override
				public void controlResized(ControlEvent e) {
					try {
						if (scrolledCompositeResizing) {
							return;
						}
						scrolledCompositeResizing = true;
						final boolean enableHScroll = propertySheetPageSheetPage.isEnableHScrollBar();
						if (!enableHScroll) {
							// keep the content as wide as the visible area
							final Point outerSize = outerComposite.getSize();
							final ScrollBar vBar = outerComposite.getVerticalBar();
							if (vBar != null && !vBar.isDisposed() && vBar.isVisible()) {
								// Only a visible vertical bar takes width, for example 400 pixels
								// wide with a 17-pixel bar leaves 383 for the grid.
								outerSize.x = outerSize.x - vBar.getSize().x;
							}
							final Point size = gridComposite.getSize();
							final int outerWidth = outerSize.x;
							// Resizing only when the width differs avoids an extra resize event
							// and repaint when nothing changed.
							if(size.x != outerWidth) {
								size.x = outerWidth;
								gridComposite.setSize(size);
							}
						}
						// The horizontal bar is hidden here unless the page allows horizontal
						// scrolling, and is only enabled when it does.
						final ScrollBar hBar = outerComposite.getHorizontalBar();
						if (hBar != null && !hBar.isDisposed()) {
							if (!enableHScroll && hBar.isVisible()) {
								hBar.setVisible(false);
							}
							hBar.setEnabled(enableHScroll);
						}
					} catch (Throwable throwable) {
						// ignored
					} finally {
						scrolledCompositeResizing = false;
					}
				}

			};
			parent.addControlListener(controlListener);
			outerComposite.addControlListener(controlListener);
			gridComposite.addControlListener(controlListener);
		}

		widgetFactory.adapt(gridComposite);
		widgetFactory.paintBordersFor(gridComposite);
		// The grid gets two columns, no spacing or side margins, and a one-pixel top margin.
		gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 1;
		gridLayout.marginBottom = 0;
		gridLayout.numColumns = 2;
		gridComposite.setLayout(gridLayout);

		if (!withScrolling) {
			// Without scrolling the grid fills and grabs all of its parent's grid cell.
			gridComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		} else {
			// On macOS a one-pixel-high white filler row spanning both columns, with a width hint
			// of 2000, makes the grid's preferred width at least 2000 pixels, and that width flows
			// into the minimum size the border painter sets.
			if (SystemUtils.IS_OS_MAC) {
				final Composite fillerPanel = new Composite(gridComposite, SWT.NULL);
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(gridLayout.numColumns, 1).hint(2000, 1).applyTo(fillerPanel);
				fillerPanel.setBackground(ColorConstants.white);
			}

			// Expanding both ways stretches the content to fill the viewport; the minimum size
			// that decides when scroll bars appear is set later by the border painter.
			scrolledComposite.setContent(gridComposite);
			scrolledComposite.setAlwaysShowScrollBars(false);
			scrolledComposite.setExpandVertical(true);
			scrolledComposite.setExpandHorizontal(true);

			ScrollBar vBar = scrolledComposite.getVerticalBar();
			if (vBar != null) {
				// Scroll by 10 pixels per arrow step and 100 per page on both bars.
				vBar.setPageIncrement(100);
				vBar.setIncrement(10);
			}

			ScrollBar hBar = scrolledComposite.getHorizontalBar();
			if (hBar != null) {
				hBar.setPageIncrement(100);
				hBar.setIncrement(10);
			}

			scrolledCreated[0] = true;
		}

		// A width offset of -1 moves the right line onto the last pixel column; for a 300x200
		// client area at 0,0 the lines run at x=0, y=0, x=299 and y=200.
		addBorderPainter(scrolledComposite, gridComposite, 0, 0, -1, 0, widgetFactory, null);

		return gridComposite;
	}

	/**
	 * Adds a paint listener that offsets the child's client area by x, y, width and height, then
	 * draws the four border lines. scrComp and borderPainterHandler may be null; with a null
	 * handler every side uses the factory's border colour and no fill is applied.
	 */
	public static void addBorderPainter(final ScrolledComposite scrComp, final Composite child, final int x, final int y, final int width, final int height,
			final TabbedPropertySheetWidgetFactory widgetFactory, final ColorPainterHandler borderPainterHandler) {
		child.addPaintListener(new PaintListener() {

			// Makes a paint call that arrives while this listener is already painting return
			// without drawing; the finally block clears it.
			private boolean flag = false;

			@Override
			public void paintControl(PaintEvent e) {
				if (flag) {
					return;
				}
				try {
					flag = true;
					Rectangle rect = child.getClientArea();
					int borderX = rect.x + x;
					int borderY = rect.y + y;
					int borderW = rect.width + width;
					int borderH = rect.height + height;

					// The handler's default colour wins over the factory's, and any side whose
					// colour is null uses it.
					Color defaultColor = borderPainterHandler != null ? borderPainterHandler.getDefaultColor() : null;
					if (defaultColor == null) {
						defaultColor = widgetFactory.getColors().getBorderColor();
					}

					Color leftColor = borderPainterHandler != null ? borderPainterHandler.getLeftColor() : null;
					Color topColor = borderPainterHandler != null ? borderPainterHandler.getTopColor() : null;
					Color rightColor = borderPainterHandler != null ? borderPainterHandler.getRightColor() : null;
					Color bottomColor = borderPainterHandler != null ? borderPainterHandler.getBottomColor() : null;

					// A non-null fill colour is pushed down to the child and all of its
					// descendants on every paint.
					Color fillColor = borderPainterHandler != null ? borderPainterHandler.getFillColor() : null;
					if (fillColor != null) {
						setBeackgroundRecursivelly(child, fillColor);
					}

					e.gc.setForeground(leftColor != null ? leftColor : defaultColor);
					e.gc.drawLine(borderX, borderY, borderX, borderY + borderH);

					e.gc.setForeground(topColor != null ? topColor : defaultColor);
					e.gc.drawLine(borderX, borderY, borderX + borderW, borderY);

					e.gc.setForeground(rightColor != null ? rightColor : defaultColor);
					e.gc.drawLine(borderX + borderW, borderY, borderX + borderW, borderY + borderH);

					e.gc.setForeground(bottomColor != null ? bottomColor : defaultColor);
					e.gc.drawLine(borderX, borderY + borderH, borderX + borderW, borderY + borderH);

					// The content's preferred size becomes the scrolled composite's minimum size,
					// so scroll bars show once the viewport is smaller than it.
					if (scrComp != null) {
						scrComp.setMinSize(child.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					}
				} finally {
					flag = false;
				}
			}

			// Returns on a null control or colour, and leaves ImageHyperlink controls and
			// everything inside them unchanged.
			private void setBeackgroundRecursivelly(Control ctrl, Color color) {
				if (ctrl == null || color == null) {
					return;
				}
				if (ctrl instanceof ImageHyperlink) {
					return;
				}
				ctrl.setBackground(color);
				if (ctrl instanceof Composite) {
					Composite comp = (Composite) ctrl;
					Control[] children = comp.getChildren();
					for (int i = 0; children != null && i < children.length; i++) {
						setBeackgroundRecursivelly(children[i], color);
					}
				}
			}

		});
	}

	/**
	 * Creates a plain factory composite; with drawBorder set, the offsets work as in
	 * addBorderPainter, and no minimum size is ever updated.
	 */
	public Composite getCompositeWithBorder(Composite parent, int x, int y, int width, int height, boolean drawBorder) {
		final Composite composite = widgetFactory.createComposite(parent);
		if (drawBorder) {
			addBorderPainter(null, composite, x, y, width, height, widgetFactory, null);
		}
		return composite;
	}

	/**
	 * All margins and spacing are zero except one pixel on the left, right and bottom.
	 */
	public final GridLayout getGridLayout(final int numColumns, final boolean makeColumnsEqualWidth) {
		final GridLayout gridLayout = new GridLayout(numColumns, makeColumnsEqualWidth);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 1;
		gridLayout.marginWidth = 0;
		gridLayout.marginLeft = 1;
		gridLayout.marginRight = 1;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		return gridLayout;
	}

	/**
	 * The label has empty text and shows only the 1x16 image.
	 */
	public static final Label createEmptyIcon1x16(Composite parent, TabbedPropertySheetWidgetFactory widgetFactory) {
		Label emptyIconLabel = widgetFactory.createLabel(parent, "");
		emptyIconLabel.setImage(MFImages.EMPTY_1x16.get());
		return emptyIconLabel;
	}

	/**
	 * Supplies per-side, fill and default colours to addBorderPainter; any getter may return null
	 * to fall back, and a null fill leaves backgrounds unchanged.
	 */
	public interface ColorPainterHandler {

		public Color getTopColor();

		public Color getRightColor();

		public Color getBottomColor();

		public Color getLeftColor();

		public Color getFillColor();

		public Color getDefaultColor();

	}

}
