/*
 * Builds the layout tab for a site view from the creation helpers of
 * AbstractLayoutPropertySection. The tab holds a style item, seven element-layout items, two
 * style-page items (error and login), a layout-unit configuration item and a linked-resources
 * item. The items are added to one grid in call order, so their order on screen follows the order
 * of the calls. This section passes 3 as the external editor count to each helper, where the
 * sibling sections pass 1 or 0.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SiteViewLayoutPropertySection extends AbstractLayoutPropertySection {
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;
		
		createStylePropertyItem(gridComposite, externalEditorsCount);
		
		// Page, grid, frame, cell, attribute, field and link each get their own item, in that
		// order.
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK, externalEditorsCount);
		
		createStylePagePropertyItem(gridComposite, IStylePage.Type.ERROR, externalEditorsCount);
		createStylePagePropertyItem(gridComposite, IStylePage.Type.LOGIN, externalEditorsCount);
		
		createLayoutUnitConfigurationPropertyItem(gridComposite, externalEditorsCount);
		
		createLinkedResourcesPropertyItem(gridComposite, externalEditorsCount);
	}
	
	/**
	 * The body is empty, so this class does no refresh work of its own for its items.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper) {
	}
}
