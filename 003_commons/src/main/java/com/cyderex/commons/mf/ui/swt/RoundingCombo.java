/*
 * The factory is the only way to build one. It adapts the combo to the toolkit, fixes its size
 * from the hints and cuts it to shape with a region from the combo's own provider. A paint
 * listener draws the rounded outline on every paint. The provider is made without a shell, so its
 * region is freed only when the owner calls disposeRegionProvider.
 */
package com.cyderex.commons.mf.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A flat form combo of a fixed size with rounded corners, for the floating tool bars: the
 * control is cut to a rounded rectangle and its outline drawn with the tool bar's alpha.
 */
public class RoundingCombo extends CCombo2 {

	/**
	 * Corner radius in pixels; the outline's arc diameter is twice this.
	 */
	private static final int ARC = 4;

	private MFRegionProvider regionProvider = new MFRegionProvider();

	private final int alpha;

	private RoundingCombo(Composite parent, int style, int alpha) {
		super(parent, style);
		this.alpha = alpha;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Rectangle r = getClientArea();
				e.gc.setAlpha(RoundingCombo.this.alpha);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				// Width and height minus one keep the right and bottom edges of the outline inside
				// the client area.
				e.gc.drawRoundRectangle(r.x, r.y, r.width - 1, r.height - 1, 2 * ARC, 2 * ARC);
			}
		});
	}

	public static RoundingCombo createFormRoundingCombo(Composite parent, FormToolkit toolkit, int widthHint,
			int heightHint, int alpha) {
		RoundingCombo combo = new RoundingCombo(parent, SWT.FLAT, alpha);
		toolkit.adapt(combo);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gridData.widthHint = widthHint;
		gridData.heightHint = heightHint;
		combo.setLayoutData(gridData);
		// shape works from the hints, not the laid-out size, so the combo is given that size
		// first.
		combo.setSize(widthHint, heightHint);
		combo.shape(widthHint, heightHint);
		return combo;
	}

	/**
	 * Cuts the control to a rectangle of the size with discs at its corners.
	 */
	private void shape(int width, int height) {
		// Too small for two corners on a side: no region is set and the combo stays rectangular.
		if (width <= 2 * ARC || height <= 2 * ARC) {
			return;
		}
		Region region = regionProvider.getRegion();
		// Example, 100×20: rectangles (4,0,92,20) and (0,4,100,12) form a cross, and discs centred
		// on (4,4), (95,4), (4,15) and (95,15) round off its four corners.
		region.add(ARC, 0, width - 2 * ARC, height);
		region.add(0, ARC, width, height - 2 * ARC);
		region.add(MFRegionProvider.circle(ARC, ARC, ARC));
		region.add(MFRegionProvider.circle(ARC, width - ARC - 1, ARC));
		region.add(MFRegionProvider.circle(ARC, ARC, height - ARC - 1));
		region.add(MFRegionProvider.circle(ARC, width - ARC - 1, height - ARC - 1));
		setRegion(region);
	}

	/**
	 * Frees the corner region; the combo is square again.
	 */
	public void disposeRegionProvider() {
		if (regionProvider != null) {
			if (!isDisposed()) {
				// The region is taken off the live control before the provider frees it.
				setRegion(null);
			}
			regionProvider.disposeRegions();
			// Null makes any later call do nothing.
			regionProvider = null;
		}
	}
}
