/*
 * Tool entry edit part that rebuilds the figure made by MFToolEntryEditPart. The label figure is
 * moved into a ToolEntryToggle, which paints its own rounded highlight for the selected and
 * hovered states and draws no border. Clicking the toggle calls buttonPerformed. Creation entries
 * go to the overridable buttonCreationPerformed hook, and other entries are activated directly. A
 * creation entry with a blank label gets an invisible button.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Toggle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.internal.ui.palette.PaletteColorUtil;
import org.eclipse.gef.internal.ui.palette.editparts.DetailedLabelFigure;
import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;

public class CustomToolEntryEditPart extends MFToolEntryEditPart {

	/**
	 * Corner arc width and height, in pixels, of the selection and hover highlight.
	 */
	static final int ARC = 4;

	/**
	 * Applied to the label on every refreshVisuals, giving 4 pixels around the icon and text.
	 */
	static final Border ICON_BORDER = new MarginBorder(4, 4, 4, 4);

	class ToolEntryToggle extends Toggle {

		/**
		 * Lets callers force the hover highlight without the mouse being over the toggle; set
		 * through setShowHoverFeedback.
		 */
		private boolean showHoverFeedback = false;

		ToolEntryToggle(IFigure contents) {
			super(contents);
			setOpaque(false);
			setEnabled(true);
		}

		public IFigure findMouseEventTargetAt(int x, int y) {
			// do not flash editor underneath this figure, leave the cursor as is
			return null;
		}

		/*
		 * @see org.eclipse.draw2d.IFigure#getToolTip()
		 */
		@Override
		public IFigure getToolTip() {
			// pass along hover request to entry edit part
			return CustomToolEntryEditPart.this.createToolTip();
		}

		/*
		 * @see org.eclipse.draw2d.Clickable#setEnabled(boolean)
		 */
		@Override
		public void setEnabled(boolean value) {
			super.setEnabled(value);
			if (isEnabled()) {
				setRolloverEnabled(true);
				// A null foreground makes the toggle inherit its parent's color. Disabled toggles
				// are grayed and lose rollover, which also stops paintFigure from drawing any
				// highlight.
				setForegroundColor(null);
			} else {
				setRolloverEnabled(false);
				setForegroundColor(ColorConstants.gray);
			}
		}

		/*
		 * @see org.eclipse.draw2d.Figure#paintFigure(Graphics graphics)
		 */
		@Override
		protected void paintFigure(Graphics graphics) {
			super.paintFigure(graphics);
			if (isEnabled() && isRolloverEnabled()) {
				ButtonModel model = ToolEntryToggle.this.getModel();
				// Selection takes precedence over hover, so a selected entry keeps the selected
				// color while the mouse is over it.
				if (model.isSelected()) {
					graphics.setBackgroundColor(PaletteColorUtil.getSelectedColor());
					graphics.fillRoundRectangle(getSelectionRectangle(getLayoutSetting(), customLabel), ARC, ARC);
				} else if (model.isMouseOver() || showHoverFeedback) {
					graphics.setBackgroundColor(PaletteColorUtil.getHoverColor());
					graphics.fillRoundRectangle(getSelectionRectangle(getLayoutSetting(), customLabel), ARC, ARC);
				}
			}
		}

		/*
		 * @see org.eclipse.draw2d.Figure#paintBorder(Graphics graphics)
		 */
		@Override
		protected void paintBorder(Graphics graphics) {
		}

		public void setShowHoverFeedback(boolean showHoverFeedback) {
			this.showHoverFeedback = showHoverFeedback;
			// Repaints so the highlight change shows at once.
			repaint();
		}
	}

	static Rectangle getSelectionRectangle(int layoutMode, DetailedLabelFigure labelFigure) {
		// The returned rectangle is the shared Rectangle.SINGLETON, which the next call
		// overwrites, so callers must use it at once and not keep it. Width is capped at the
		// label's preferred width: bounds 120 wide with a preferred width of 80 give an 80-wide
		// highlight that hugs the label.
		Rectangle rect = Rectangle.SINGLETON;
		rect.setBounds(labelFigure.getBounds());
		rect.width = Math.min(labelFigure.getPreferredSize().width, rect.width);
		return rect;
	}

	public CustomToolEntryEditPart(PaletteEntry paletteEntry) {
		super(paletteEntry);
	}

	protected final ToolEntry getToolEntry() {
		return (ToolEntry) getPaletteEntry();
	}

	/**
	 * Label taken from the superclass figure in createFigure; it is null until then, so
	 * refreshVisuals must run after the figure is created.
	 */
	private DetailedLabelFigure customLabel;

	@Override
	public IFigure createFigure() {
		Clickable tempButton = (Clickable) super.createFigure(); 

		// The first child of the superclass button must be its DetailedLabelFigure; it is detached
		// before it is put into the new toggle.
		customLabel = (DetailedLabelFigure) tempButton.getChildren().get(0);
		tempButton.remove(customLabel);

		final Clickable button = new ToolEntryToggle(customLabel);
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				buttonPerformed(button);
			}
		});
		// Any Throwable from this check is swallowed, and the button stays visible.
		try {
			Object model = this.getModel();
			if (model instanceof CreationToolEntry) {
				CreationToolEntry creationToolEntry = (CreationToolEntry) model;
				String label = creationToolEntry.getLabel();
				if (StringUtils.isBlank(label)) {
					button.setVisible(false);
				}
			}
		} catch (Throwable e) {
		}
		return button;
	}

	/**
	 * Click handler for the toggle; the creation branch is the hook that subclasses override to
	 * show extra UI before activation.
	 */
	protected void buttonPerformed(Clickable button) {
		ToolEntry toolEntry = getToolEntry();
		if (toolEntry instanceof CreationToolEntry) {
			buttonCreationPerformed(button);
		} else {
			getPaletteViewer().setActiveTool(toolEntry);
		}
	}

	protected void buttonCreationPerformed(Clickable button) {
		ToolEntry toolEntry = getToolEntry();
		getPaletteViewer().setActiveTool(toolEntry);
	}

	@Override
	protected void refreshVisuals() {
		// Applied after super.refreshVisuals, so this is the border the label ends up with.
		super.refreshVisuals();
		customLabel.setBorder(ICON_BORDER);
	}
}
