package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RelativeLocator;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Locator which places the figure with a {@link RelativeLocator} and then
 * shifts it outward by half its size when the direction is vertical or
 * horizontal.
 */
public final class BoundLocator implements Locator {
	private RelativeLocator delegate;
	private int location;

	/**
	 * Constructs a new BoundLocator with the given <code>reference</code>
	 * Figure and location.
	 * 
	 * @param ref
	 *            the reference Figure
	 * @param location
	 *            the reference location
	 */
	public BoundLocator(IFigure ref, int location) {
		this.location = location;
		this.delegate = new RelativeLocator(ref, location);
	}

	/**
	 * @see Locator#relocate(org.eclipse.draw2d.IFigure)
	 */
	public final void relocate(IFigure target) {
		// After the RelativeLocator places the target, each cardinal direction pushes it outward
		// by half its size. For example, EAST with width 10 moves x by 5. All other locations are
		// left where the delegate put them.
		delegate.relocate(target);
		// Works on a copy so the bounds take effect only through setBounds.
		Rectangle bounds = new Rectangle(target.getBounds());
		switch (location) {
		case PositionConstants.EAST:
			// Integer division: an odd width of 7 shifts by 3.
			bounds.x += bounds.width / 2;
			break;
		case PositionConstants.WEST:
			bounds.x -= bounds.width / 2;
			break;
		case PositionConstants.NORTH:
			bounds.y -= bounds.height / 2;
			break;
		case PositionConstants.SOUTH:
			bounds.y += bounds.height / 2;
			break;
		}
		target.setBounds(bounds);
	}
}
