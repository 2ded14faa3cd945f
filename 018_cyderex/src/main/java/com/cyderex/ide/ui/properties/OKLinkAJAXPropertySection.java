/*
 * Takes all behaviour from AbstractResultLinkAJAXPropertySection and adds no members of its own.
 */
package com.cyderex.ide.ui.properties;

public class OKLinkAJAXPropertySection extends
		AbstractResultLinkAJAXPropertySection {
}
