/*
 * Combo property item that shows one element's attribute value against fixed value and label
 * arrays that subclasses fill through setValues and setLabels. It registers an error icon with an
 * "Invalid value" tooltip for the ERROR status.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;

import java.util.List;

public class EnumPropertyItem extends ComboPropertyItem {

	private final String attrName;
	private final String emptyInheritedLabel;
	private String[] values;
	private String[] labels;

	public EnumPropertyItem(String attrName, String label,
			String emptyInheritedLabel, int externalEditorsCount) {
		super(attrName, label, externalEditorsCount);
		this.attrName = attrName;
		this.emptyInheritedLabel = emptyInheritedLabel;
		registerIconImage(Status.ERROR, MFImages.get(MFImages.Key.ERROR_OVR));
		registerIconToolTipText(Status.ERROR, "Invalid value");
		// Both arrays start empty rather than null, so a refresh before a subclass fills them
		// works on empty arrays.
		setLabels(new String[0]);
		setValues(new String[0]);
	}

	protected final void setLabels(String[] labels) {
		this.labels = labels;
	}

	protected final void setValues(String[] values) {
		this.values = values;
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// With no single model the value is the empty string.
		String value = model != null ? model.valueOf('@' + attrName) : "";
		setItems(values, labels, value, "", emptyInheritedLabel);
	}

}
