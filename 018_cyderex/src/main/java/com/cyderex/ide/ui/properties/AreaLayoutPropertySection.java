/*
 * Layout property section for areas that creates its items in a fixed order. The order is a style
 * item, then element-layout items for page, grid, frame, cell, attribute, field and link. These
 * are followed by error and login style-page items, a layout unit configuration item and linked
 * resources. All of them get an external editors count of 3. The refresh override has an empty
 * body, so this class adds no refresh step of its own.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class AreaLayoutPropertySection extends AbstractLayoutPropertySection {
	public AreaLayoutPropertySection() {
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = this.getWidgetHelper().createMainGridComposite(parent);
		// The create calls below add items to the grid composite in the order they are made, so
		// reordering them changes the layout order.
		int externalEditorsCount = 3;
		this.createStylePropertyItem(gridComposite, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK, externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite, IStylePage.Type.ERROR, externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite, IStylePage.Type.LOGIN, externalEditorsCount);
		this.createLayoutUnitConfigurationPropertyItem(gridComposite, externalEditorsCount);
		this.createLinkedResourcesPropertyItem(gridComposite, externalEditorsCount);
	}

	/**
	 * All arguments, including layoutHelper, are ignored here.
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper) {
	}
}
