/*
 * An immutable x/y pair. It is made either from two ints or from an element's x and y attributes;
 * the element form returns null instead of throwing.
 */
package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * The position (x, y attributes) of a graphical model element.
 */
public final class MFCoordinates {

	public final int x;
	public final int y;

	private MFCoordinates(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public static MFCoordinates of(int x, int y) {
		return new MFCoordinates(x, y);
	}

	/**
	 * @return the coordinates held by the x and y attributes (gr:x, gr:y: matched by local name) of
	 *         the element, or null when it has
	 *         none
	 */
	public static MFCoordinates of(Element elem) {
		// A null element gives null, so callers can chain lookups without checking first.
		if (elem == null) {
			return null;
		}
		String x = elem.attributeValue("x"); //$NON-NLS-1$
		String y = elem.attributeValue("y"); //$NON-NLS-1$
		// Both attributes are needed; an element with only x gives null.
		if (x == null || y == null) {
			return null;
		}
		try {
			// Blanks around the numbers are allowed: x=" 12 " is read as 12.
			return new MFCoordinates(Integer.parseInt(x.trim()), Integer.parseInt(y.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		// Prints with no space, for example "(12,34)".
		return "(" + x + "," + y + ")";
	}
}
