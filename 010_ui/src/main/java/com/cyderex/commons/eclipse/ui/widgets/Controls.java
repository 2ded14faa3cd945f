package com.cyderex.commons.eclipse.ui.widgets;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Control helpers.
 */
public final class Controls {

	private Controls() {
	}

	/**
	 * The two panels of a sash.
	 */
	public static final class SplittedPanels {
		public final SashForm sash;
		public final Composite first;
		public final Composite second;

		SplittedPanels(SashForm sash, Composite first, Composite second) {
			this.sash = sash;
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * Sets the text ({@code null} as empty) only when it differs, so that no modify event is sent
	 * for the same value.
	 */
	public static void setText(Text text, @Nullable String value) {
		String newText = Strings.nullToEmpty(value);
		if (!newText.equals(text.getText())) {
			text.setText(newText);
		}
	}

	/**
	 * Returns the size of the text in the font of the control.
	 */
	public static Point textExtent(String text, Control control) {
		return textExtent(text, control.getDisplay(), control.getFont());
	}

	/**
	 * Returns the size of the text in the font ({@code null}: the default font of the device).
	 */
	public static Point textExtent(String text, Device device, @Nullable Font font) {
		Image image = new Image(device, 1, 1);
		GC gc = new GC(image);
		try {
			if (font != null) {
				gc.setFont(font);
			}
			return gc.textExtent(text);
		} finally {
			gc.dispose();
			image.dispose();
		}
	}

	/**
	 * Creates a sash with two panels in the parent (which has a grid layout), filling it.
	 *
	 * @param parent the parent
	 * @param vertical {@code true} to put the panels one above the other, else side by side
	 * @param firstPercent the share of the first panel, 0..100
	 * @param horizontalIndent the horizontal indent of the sash in the parent
	 * @param verticalIndent the vertical indent of the sash in the parent
	 */
	public static SplittedPanels createSplittedPanels(Composite parent, boolean vertical, int firstPercent,
			int horizontalIndent, int verticalIndent) {
		SashForm sash = new SashForm(parent, vertical ? SWT.VERTICAL : SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).indent(horizontalIndent, verticalIndent).applyTo(sash);
		Composite first = new Composite(sash, SWT.NONE);
		Composite second = new Composite(sash, SWT.NONE);
		sash.setWeights(new int[] { firstPercent, 100 - firstPercent });
		return new SplittedPanels(sash, first, second);
	}
}
