/*
 * Sorts WebML elements alphabetically by the text WebMLElementLabelProvider gives them, ignoring
 * case; the private constructor leaves the shared INSTANCE as the only instance.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.ide.model.IWebMLElement;

import java.util.Comparator;

public class WebMLCaseInsensitiveLabelComparator implements Comparator<IWebMLElement> {
	public static final Comparator<IWebMLElement> INSTANCE = new WebMLCaseInsensitiveLabelComparator();
	
	private WebMLCaseInsensitiveLabelComparator() {
	}
	
	public int compare(IWebMLElement elem1, IWebMLElement elem2) {
		return String.CASE_INSENSITIVE_ORDER.compare(WebMLElementLabelProvider.INSTANCE.getText(elem1), WebMLElementLabelProvider.INSTANCE.getText(elem2));
	}
}
