/*
 * Builds the layout tab for master pages. createControls places a style editor on one grid, then
 * an element-layout editor for each of seven types: page, grid, frame, cell, attribute, field and
 * link. A layout-unit configuration editor and a linked-resources editor follow. refresh is empty,
 * so this class adds no per-selection update of its own.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class MasterPageLayoutPropertySection extends AbstractLayoutPropertySection {

	public MasterPageLayoutPropertySection() {
	}

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// Every item on this grid gets three external editor columns, the same count as the link
		// layout tab.
		final int externalEditorsCount = 3;
		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK, externalEditorsCount);
		createLayoutUnitConfigurationPropertyItem(gridComposite, externalEditorsCount);
		createLinkedResourcesPropertyItem(gridComposite, externalEditorsCount);
	}

	/**
	 * This does nothing, so selecting a different master page triggers no extra work in this
	 * class.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper) {
	}
}
