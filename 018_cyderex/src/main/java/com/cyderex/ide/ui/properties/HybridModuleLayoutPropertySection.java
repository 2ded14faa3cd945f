/*
 * Layout section for hybrid modules in which a "Single Layout" boolean controls every other layout
 * item. createControls creates the toggle first, then the style item, element-layout items from
 * PAGE to LINK, unit configuration and linked resources through the base-class helpers. refresh
 * updates the toggle and then enables or disables every other item returned by getPropertyItems()
 * according to the model's layout:singleLayout attribute.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class HybridModuleLayoutPropertySection extends AbstractLayoutPropertySection {

	private NewBooleanPropertyItem singleLayoutItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;

		singleLayoutItem = new NewBooleanPropertyItem("layout:singleLayout", "Single Layout", externalEditorsCount);
		singleLayoutItem.createControls(gridComposite, this);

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

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper) {
		singleLayoutItem.refresh(models, model, commonParent, null);
		// The toggle is always enabled, so it stays usable while the items it controls are off.
		singleLayoutItem.setEnabled(true);
		if (!isEditableProject) {
			singleLayoutItem.setEditable(false);
		}

		// The comparison is an exact, case-sensitive match against "true"; a missing or empty
		// attribute, or any other value, disables the other items.
		boolean enabled = "true".equals(model.valueOf("@layout:singleLayout"));
		for (IPropertyItem propItem : getPropertyItems()) {
			// The toggle is matched by identity and skipped. Otherwise it would be disabled
			// whenever it is off and could never be switched back on.
			if (singleLayoutItem == propItem) {
				continue;
			}
			propItem.setEnabled(enabled);
		}
	}

}
