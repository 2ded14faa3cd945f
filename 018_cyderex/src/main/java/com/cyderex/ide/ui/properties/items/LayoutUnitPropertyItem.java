/*
 * Shows the "unitId" idref attribute of the selected element as read-only text. On each refresh
 * the label provider turns it into static text. The item offers no hyperlink buttons, and its text
 * control is disabled whatever the section asks for, so the text changes only through refresh or
 * setText.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class LayoutUnitPropertyItem extends AbstractPropertyItem {

	private String attrName = "unitId";

	public LayoutUnitPropertyItem(String labelText, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
	}

	/**
	 * Only the single model is read; models, commonParent and data are ignored.
	 */
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		((Text) ctrl).setText(WebMLElementLabelProvider
				.getIdRefsAttributeAsStaticText(model, attrName));
	}

	public void setText(String at) {
		((Text) ctrl).setText(at);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, final int index) {
		return null;
	}

	
	protected Control createPropertyControl(final Composite parent,
			final MFPropertySection propSection) {
		final Text unitText = propSection.getWidgetFactory().createText(parent,
				""); //$NON-NLS-1$
		return unitText;
	}

	@Override
	protected void setEnabledCtrl(final boolean ctrlEditable) {
		// False is passed whatever is requested, so the field stays non-editable even when the
		// section enables its items.
		super.setEnabledCtrl(false);
	}

	

}
