/*
 * Layout section for attributes: creates label, style, element layout, style class and unit items
 * in one grid, and is editable only when the superclass allows it and the element belongs to the
 * viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class AttributeLayoutPropertySection extends AbstractLayoutPropertySection {

	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Each of the five items gets three extra editor columns.
		int externalEditorsCount = 3;
		createLabelPropertyItem(gridComposite, externalEditorsCount);
		createStylePropertyItem(gridComposite, externalEditorsCount);
		// The element layout item is limited to the ATTRIBUTE layout type.
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createStyleClassPropertyItem(gridComposite, externalEditorsCount);
		createUnitPropertyItem(gridComposite, externalEditorsCount);
	}
	
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			LayoutUtils layoutHelper) {
		// nothing to refresh
	}
	
	@Override
	protected boolean valuateEditablePropertySection() {
		// Returns false as soon as the superclass rejects editing, so belongToViewerModel is
		// checked only as a second condition.
		if (!super.valuateEditablePropertySection())
			return false;
		return belongToViewerModel();
	}
}
