/*
 * Builds a cell's layout section from two kinds of rows. First come the inherited label, style,
 * six element-layout and layout-unit items. Then come its own rows for row and column span,
 * horizontal and vertical alignment, width, height, padding and CSS style. Only its own items are
 * kept in fields, so refresh reloads and locks just those, and createControls must have run first.
 * The section counts as editable only when the base check passes and the element belongs to the
 * viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;

public class CellLayoutPropertySection
	extends AbstractLayoutPropertySection {
	private TextFieldPropertyItem rowspanItem;
	private TextFieldPropertyItem colspanItem;
	private ComboPropertyItem alignItem;
	private ComboPropertyItem vAlignItem;
	private TextFieldPropertyItem widthItem;
	private TextFieldPropertyItem heightItem;
	private TextFieldPropertyItem paddingItem;
	private TextFieldPropertyItem cssStyleItem;

	@Override
	public void createControls(Composite parent,
	                           TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite =
			this.getWidgetHelper().createMainGridComposite(parent);

		// Every item in this section receives 3 as its external editors count.
		int externalEditorsCount = 3;

		createLabelPropertyItem(gridComposite, externalEditorsCount);
		createStylePropertyItem(gridComposite, externalEditorsCount);

		// One layout item is created per type, in the order GRID, FRAME, CELL, ATTRIBUTE, FIELD,
		// LINK, all in the same grid composite.
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK, externalEditorsCount);

		createLayoutUnitConfigurationPropertyItem(gridComposite, externalEditorsCount);

		// Overriding getModelValue makes a missing or empty rowspan display as "1": defaultIfEmpty
		// turns null or "" into "1", while "2" stays "2".
		rowspanItem = new TextFieldPropertyItem("rowspan", "Row Span", true, externalEditorsCount) {
			@Override
			public String getModelValue(IMFElement model) {
				return StringUtils.defaultIfEmpty(super.getModelValue(model), "1");
			}
		};
		rowspanItem.createControls(gridComposite, this);

		// Same defaulting as the row span: an empty or null colspan shows "1".
		colspanItem = new TextFieldPropertyItem("colspan", "Column Span", true, externalEditorsCount) {
			@Override
			public String getModelValue(IMFElement model) {
				return StringUtils.defaultIfEmpty(super.getModelValue(model), "1");
			}
		};
		colspanItem.createControls(gridComposite, this);

		// The inherited helpers create and place these two combos and return them, so they can be
		// refreshed and locked below.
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
	protected void refresh(List<IMFElement> models,
						   IMFElement model,
						   IMFElement commonParent,
						   boolean isEditableProject,
						   LayoutUtils layoutHelper) {

		// The span items follow isEditableProject through setEditable right after loading; the
		// size and style fields instead use setReadOnly further down.
		rowspanItem.refresh(models, model, commonParent, null);
		rowspanItem.setEditable(isEditableProject);
		colspanItem.refresh(models, model, commonParent, null);
		colspanItem.setEditable(isEditableProject);

		alignItem.refresh(models, model, commonParent, null);
		vAlignItem.refresh(models, model, commonParent, null);

		widthItem.refresh(models, model, commonParent, null);
		// Width, height, padding and CSS style are disabled whenever model is null, and enabled
		// otherwise.
		widthItem.setEnabled(model != null);
		heightItem.refresh(models, model, commonParent, null);
		heightItem.setEnabled(model != null);
		paddingItem.refresh(models, model, commonParent, null);
		paddingItem.setEnabled(model != null);
		cssStyleItem.refresh(models, model, commonParent, null);
		cssStyleItem.setEnabled(model != null);

		// Access flags are applied only after every item has been refreshed. Each call passes the
		// current value, so a later editable project unlocks the items again.
		alignItem.setEditable(isEditableProject);
		vAlignItem.setEditable(isEditableProject);
		widthItem.setReadOnly(!isEditableProject);
		heightItem.setReadOnly(!isEditableProject);
		paddingItem.setReadOnly(!isEditableProject);
		cssStyleItem.setReadOnly(!isEditableProject);
	}

	/**
	 * The base check runs first and short-circuits to false; only when it passes does membership
	 * in the viewer model decide.
	 */
	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection())
			return false;

		return belongToViewerModel();
	}
}
