/*
 * Builds a property panel for a layout element, stacking into one grid a name field, label and
 * style items, element-layout items for six layout kinds, a layout unit setting, horizontal and
 * vertical alignment combos, and width, height, padding and CSS style text fields. createControls
 * must run before refresh, because refresh works on the item fields it assigns. On refresh each
 * item held in a field reloads from the selection. The text fields are enabled only when model is
 * non-null, and all held items are locked when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout.Type;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class CustomLocationPropertySection extends AbstractLayoutPropertySection {
	
	/**
	 * Only the items kept in fields are refreshed and locked by this section's refresh; the label,
	 * style, element-layout and unit items come from inherited helpers and are not touched there.
	 */
	private TextFieldPropertyItem nameItem;
	
	private ComboPropertyItem alignItem;
	
	private ComboPropertyItem vAlignItem;

	private TextFieldPropertyItem widthItem;
	
	private TextFieldPropertyItem heightItem;
	
	private TextFieldPropertyItem paddingItem;
	
	private TextFieldPropertyItem cssStyleItem;
	

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same count is passed to every item built in this panel, so all of them share one
		// setting.
		final int externalEditorsCount = 3;
		nameItem = new TextFieldPropertyItem("name", "Name", true, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		createLabelPropertyItem(gridComposite, externalEditorsCount);
		createStylePropertyItem(gridComposite, externalEditorsCount);
		// One element-layout item is created per layout type, and the rows appear in the grid in
		// this creation order.
		createElementLayoutPropertyItem(gridComposite, Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.LINK, externalEditorsCount);
		createLayoutUnitConfigurationPropertyItem(gridComposite, externalEditorsCount);
		alignItem = createAlignPropertyItem(gridComposite, externalEditorsCount);
		vAlignItem = createVAlignPropertyItem(gridComposite, externalEditorsCount);
		widthItem = new TextFieldPropertyItem("width", "Width", false, externalEditorsCount);
		widthItem.createControls(gridComposite, this);
		heightItem = new TextFieldPropertyItem("height", "Height", false, externalEditorsCount);
		heightItem.createControls(gridComposite, this);
		paddingItem = new TextFieldPropertyItem("padding", "Padding", false, externalEditorsCount);
		paddingItem.createControls(gridComposite, this);
		cssStyleItem = new TextFieldPropertyItem("cssStyle", "CSS Style", false, externalEditorsCount);
		cssStyleItem.createControls(gridComposite, this);
	}
	
	@Override
	protected boolean valuateEditablePropertySection() {
		// Editing is allowed only when the inherited check passes and the element also belongs to
		// the viewer model; if either fails the result is false.
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}
	
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, 
			boolean isEditableProject, LayoutUtils layoutHelper) {
		nameItem.refresh(models, model, commonParent, null);
		// Text fields are disabled when no model is given; the two alignment combos are refreshed
		// but their enabled state is not changed here.
		nameItem.setEnabled(model != null);	
		alignItem.refresh(models, model, commonParent, null);
		vAlignItem.refresh(models, model, commonParent, null);
		widthItem.refresh(models, model, commonParent, null);
		widthItem.setEnabled(model != null);
		heightItem.refresh(models, model, commonParent, null);
		heightItem.setEnabled(model != null);
		paddingItem.refresh(models, model, commonParent, null);
		paddingItem.setEnabled(model != null);
		cssStyleItem.refresh(models, model, commonParent, null);
		cssStyleItem.setEnabled(model != null);
		// Locking is applied once every item has loaded its value; the combos are locked with
		// setEditable(false) and the text fields with setReadOnly(true).
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			alignItem.setEditable(false);
			vAlignItem.setEditable(false);
			widthItem.setReadOnly(true);
			heightItem.setReadOnly(true);
			paddingItem.setReadOnly(true);
			cssStyleItem.setReadOnly(true);
		}
	}
	
}
