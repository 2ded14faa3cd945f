/*
 * A layout section for fields that builds its label, style, element-layout, style-class and unit
 * items through inherited helpers, using the FIELD layout type. It adds nothing of its own on
 * refresh. Like the other field sections, it is editable only when the inherited checks pass and
 * the element belongs to the viewer's model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class FieldLayoutPropertySection extends AbstractLayoutPropertySection {

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;
		createLabelPropertyItem(gridComposite, externalEditorsCount);
		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createStyleClassPropertyItem(gridComposite, externalEditorsCount);
		createUnitPropertyItem(gridComposite, externalEditorsCount);
	}

	/**
	 * This is left empty. The layout-specific refresh receives a LayoutUtils helper, but this
	 * section does nothing with it.
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, LayoutUtils layoutHelper) {
	}

	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}

}
