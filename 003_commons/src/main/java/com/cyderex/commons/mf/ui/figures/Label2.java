/*
 * Deprecated Label subclass that only forwards its constructors to Label and overrides
 * getTextLocation as public, adding no behaviour of its own.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;

@Deprecated
public class Label2 extends Label {

	public Label2() {
		super();
	}

	public Label2(final String s) {
		super(s);
	}

	public Label2(final Image i) {
		super(i);
	}

	public Label2(final String s, final Image i) {
		super(s, i);
	}

	@Override
	public Point getTextLocation() {
		return super.getTextLocation();
	}

}
