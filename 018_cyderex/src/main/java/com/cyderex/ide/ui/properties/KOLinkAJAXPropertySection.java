/*
 * Adds no behaviour of its own; the constructor only calls the
 * AbstractResultLinkAJAXPropertySection constructor.
 */
package com.cyderex.ide.ui.properties;

public class KOLinkAJAXPropertySection extends AbstractResultLinkAJAXPropertySection {

	public KOLinkAJAXPropertySection() {
		super();
	}

}
