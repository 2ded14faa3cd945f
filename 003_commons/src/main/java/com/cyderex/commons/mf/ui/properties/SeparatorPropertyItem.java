/*
 * Marks a point in a property section's item list: it reports itself as a separator, creates no
 * property control or hyperlink, and ignores refresh.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class SeparatorPropertyItem extends AbstractMFPropertyItem {

	public SeparatorPropertyItem(String description) {
		// A separator is created with zero external editors.
		super(description, 0);
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection section) {
		//does nothing
		return null;
	}

	@Override
	protected boolean isUsedAsSeparator() {
		// This flag is the only thing that sets the item apart, since it builds no widgets.
		return true;
	}

	@Override
	public void refresh(List<IMFElement> selectedElements, IMFElement input, IMFElement parent, Object additionalData) {
		//Does nothing, by definition
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, MFPropertySection section, int imgNum) {
		return null;
	}

}
