/*
 * Describes one button in a drop-down list under a top toolbar and paints it.
 * AbstractDropDownButtonInfo keeps fixed label, position and inversion values and sizes the text
 * once at construction, from the control returned by getButtonCtrl. _PaintingListener draws the
 * border, background, check image and label on each paint event. It also tracks a highlight flag
 * from other events and redraws only when that flag flips. The first and last flags decide which
 * borders are drawn.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public interface ITopToolBarDropDownButtonInfo {
	public void perform();

	public String getDebugId();

	public boolean isFirst();

	public boolean isLast();

	public Dimension getRequiredTextSize();

	public String getLabel();

	public boolean isSelected();

	public boolean isInverted();

	public boolean isEnabled();

	public static abstract class AbstractDropDownButtonInfo
			implements ITopToolBarDropDownButtonInfo {
		private final String debugId;
		private final boolean isFirst;
		private final boolean isLast;
		private final String label;
		private final boolean isInverted;
		private final Dimension requiredTextSize;

		public AbstractDropDownButtonInfo(String debugId, boolean isFirst, boolean isLast,
				String label, boolean isInverted) {
			// Null id and label become empty strings, so the length and painting code need no null
			// checks.
			this.debugId = StringUtils.defaultString(debugId);
			this.isFirst = isFirst;
			this.isLast = isLast;
			this.label = StringUtils.defaultString(label);
			// Runs inside the constructor, so getButtonCtrl is called before any subclass
			// constructor body has run.
			this.requiredTextSize = computeRequiredTextSize();
			this.isInverted = isInverted;
		}

		private Dimension computeRequiredTextSize() {
			Control ctrl = getButtonCtrl();
			// Width is the label length converted to pixels plus 36; height is one character line.
			// For "Open", the width is 4 characters in pixels plus 36.
			return new Dimension(DialogUtils.convertWidthInCharsToPixels(ctrl, this.label.length())
					+ 36, DialogUtils
					.convertHeightInCharsToPixels(ctrl, 1));
		}

		public abstract Control getButtonCtrl();

		public final String getDebugId() {
			return debugId;
		}

		public final boolean isFirst() {
			return isFirst;
		}

		public final boolean isLast() {
			return isLast;
		}

		public final String getLabel() {
			return label;
		}

		public final Dimension getRequiredTextSize() {
			return requiredTextSize;
		}

		public final boolean isInverted() {
			return isInverted;
		}
	}

	static final class _PaintingListener implements PaintListener, Listener {
		/**
		 * Near-white background used whenever the button is not highlighted.
		 */
		public static final Color COLOR = new Color(null, 251, 251, 251);

		private final ITopToolBarDropDownButtonInfo fButtonInfo;
		private final Control ctrl;
		/**
		 * Null until the first event arrives, then true or false.
		 */
		private Boolean highlightFlag;
		private final boolean isFirst;
		private final boolean isLast;
		private final Image checkedImage;
		public static final int IMG_TEXT_SPACE = 5;

		public _PaintingListener(final ITopToolBarDropDownButtonInfo buttonInfo, final Control ctrl,
				final Image checkedImage) {
			this.fButtonInfo = buttonInfo;
			this.checkedImage = checkedImage;
			this.ctrl = ctrl;
			this.isFirst = buttonInfo.isFirst();
			this.isLast = buttonInfo.isLast();
		}

		public void paintControl(final PaintEvent e) {
			try {
				doPaintControl(e);
			} catch (final Throwable throwable) {
				MFGraphEditor.logPaintException(throwable);
			}
		}

		private void doPaintControl(final PaintEvent e) {
			final GC gc = e.gc;
			// Bounds move to the control's own origin and grow by one pixel each way; for a 100x20
			// control, the right border falls at x=99 and the bottom line at y=19.
			Rectangle bounds = ctrl.getBounds();
			bounds.x = 0;
			bounds.y = 0;
			bounds.width++;
			bounds.height++;

			// direct painting
			Color bgRectangleColor =
					((this.highlightFlag != null) && this.highlightFlag.booleanValue())
							? MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_2 : COLOR;
			// first border
			gc.setForeground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_2);
			// Only the first button has a top border, so its fill starts one pixel lower.
			int indentY = isFirst ? 1 : 0;
			// top decoration
			if (isFirst)
				gc.drawLine(bounds.x, bounds.y, bounds.x + bounds.width - 2, bounds.y);
			// bottom decoration
			if (!isLast)
				gc.setForeground(bgRectangleColor);
			// For every button but the last, this line uses the fill colour and merges into the
			// background; only the last keeps the border colour.
			gc.drawLine(bounds.x, bounds.y + bounds.height - 2, bounds.x + bounds.width - 2,
					bounds.y + bounds.height - 2);
			gc.setForeground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_2);
			// left
			gc.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
			// right
			gc.drawLine(bounds.x + bounds.width - 2, bounds.y, bounds.x + bounds.width - 2, bounds.y
					+ bounds.height);

			// internal area
			Rectangle internalBounds =
					new Rectangle(bounds.x + 1, bounds.y + indentY, bounds.width - 3, bounds.height
							- 2 - indentY);
			gc.setBackground(bgRectangleColor);
			gc.fillRectangle(internalBounds);
			// image
			Image img = MFImages.BLANK.get();
			// The check image is shown when the button is enabled and its selected state differs
			// from isInverted; otherwise a blank image keeps the spacing.
			if (fButtonInfo != null) {
				if (fButtonInfo.isEnabled() && (fButtonInfo.isSelected() != fButtonInfo.isInverted()))
					img = this.checkedImage;

			}
			final Rectangle imgBounds = img.getBounds();
			// The image is centred vertically and placed the same distance from the left edge; for
			// bounds 21 high and a 16-pixel image, the offset is 2.
			final int offsetImgY = (bounds.height - imgBounds.height) / 2;
			gc.drawImage(img, offsetImgY, offsetImgY);
			// text
			final String label = fButtonInfo.getLabel();
			if (!StringUtils.isEmpty(label)) {
				final Dimension requiredTextSize = fButtonInfo.getRequiredTextSize();
				// Text starts after a square image slot as wide as the bounds height, plus 5
				// pixels; for height 21 this is x=26.
				final int offsetTextX = bounds.height + IMG_TEXT_SPACE;
				final int offsetTextY = (bounds.height - requiredTextSize.height) / 2;

				if (fButtonInfo.isEnabled())
					gc.setForeground(ColorConstants.black);
				else
					gc.setForeground(ColorConstants.gray);
				gc.drawText(label, offsetTextX, offsetTextY);
			}
		}

		public void handleEvent(final Event event) {
			try {
				// After the first event, highlight is on for any event type other than 7 and off
				// for 7; the very first event sets it from isFirst instead.
				boolean oldFlag = ((this.highlightFlag != null) && this.highlightFlag);
				if (this.highlightFlag == null)
					this.highlightFlag = Boolean.valueOf(this.isFirst);
				else
					this.highlightFlag = Boolean.valueOf(7 != event.type);
				// Repaints only when the flag actually changes.
				if (oldFlag != this.highlightFlag.booleanValue()) {
					Rectangle bounds = ctrl.getBounds();
					ctrl.redraw(0, 0, bounds.width, bounds.height, true);
					if ("".equals("2")) {
						System.out.println(".handleEvent(" + fButtonInfo.getDebugId() + "):"
								+ event.type);
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}
}
