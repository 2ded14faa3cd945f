/*
 * A label that asks its Locator for its bounds each time it is validated and invalid, and that
 * revalidates itself whenever an ancestor moves. The ancestor callback takes effect only if the
 * label is registered as an ancestor listener, which the constructor does not do.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;

/**
 * A {@code Label} which can be relocated by a {@code Locator}.
 */
public final class RelocatingLabel extends Label implements AncestorListener {

	private Locator locator;

	public RelocatingLabel(Locator locator) {
		this.locator = locator;
	}

	@Override
	public final void ancestorAdded(IFigure ancestor) {
	}

	@Override
	public final void ancestorRemoved(IFigure ancestor) {
	}

	@Override
	public final void ancestorMoved(IFigure ancestor) {
		this.revalidate();
	}

	@Override
	public final void validate() {
		if (isValid()) {
			return;
		}
		// Relocating before super.validate lets the label lay out within its new bounds.
		locator.relocate(this);
		super.validate();
	}

}
