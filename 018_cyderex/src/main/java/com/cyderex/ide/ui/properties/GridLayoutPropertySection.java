/*
 * Builds and refreshes the layout section for a grid element. The first four fields describe the
 * element: the id and name of the page that holds it, and its row and column counts. Below them
 * sit helper-built style, element-layout, unit-configuration and alignment items, followed by
 * size, padding, spacing and CSS text fields. refresh finds the owning page from the type of the
 * model's parent, computes the grid dimensions from the Row children, and then lets each remaining
 * item read the model itself. Editability follows isEditableProject in both directions, and the
 * section is editable only inside a viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.styles.core.IElementLayout;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class GridLayoutPropertySection extends AbstractLayoutPropertySection {

	private TextFieldPropertyItem pageIdItem;

	private TextFieldPropertyItem pageNameItem;

	private TextFieldPropertyItem rowCountItem;

	private TextFieldPropertyItem colCountItem;

	private ComboPropertyItem alignItem;

	private TextFieldPropertyItem widthItem;

	private TextFieldPropertyItem heightItem;

	private TextFieldPropertyItem paddingItem;

	private TextFieldPropertyItem spacingItem;

	private TextFieldPropertyItem cssStyleItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// This count is shared by every item and helper call below.
		int externalEditorsCount = 3;

		pageIdItem = new TextFieldPropertyItem("pageId", "Page Id", true, externalEditorsCount);
		pageIdItem.createControls(gridComposite, this);

		pageNameItem = new TextFieldPropertyItem("pageName", "Page Name", true, externalEditorsCount);
		pageNameItem.createControls(gridComposite, this);

		rowCountItem = new TextFieldPropertyItem("rowCount", "Rows", true, externalEditorsCount);
		rowCountItem.createControls(gridComposite, this);

		colCountItem = new TextFieldPropertyItem("colCount", "Cols", true, externalEditorsCount);
		colCountItem.createControls(gridComposite, this);

		createStylePropertyItem(gridComposite, externalEditorsCount);

		// One element-layout item is created for each listed type, in this order.
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK, externalEditorsCount);

		createLayoutUnitConfigurationPropertyItem(gridComposite, externalEditorsCount);

		alignItem = createAlignPropertyItem(gridComposite, externalEditorsCount);

		// From here on the third constructor argument is false, whereas the four descriptive
		// fields above pass true.
		widthItem = new TextFieldPropertyItem("width", "Width", false, externalEditorsCount);
		widthItem.createControls(gridComposite, this);

		heightItem = new TextFieldPropertyItem("height", "Height", false, externalEditorsCount);
		heightItem.createControls(gridComposite, this);

		paddingItem = new TextFieldPropertyItem("padding", "Cell Padding", false, externalEditorsCount);
		paddingItem.createControls(gridComposite, this);

		spacingItem = new TextFieldPropertyItem("spacing", "Cell Spacing", false, externalEditorsCount);
		spacingItem.createControls(gridComposite, this);

		cssStyleItem = new TextFieldPropertyItem("cssStyle", "CSS Style", false, externalEditorsCount);
		cssStyleItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper) {

		// With no model, the page id and name are both cleared to empty strings.
		if (model != null) {
			IMFElement elem = model.getParentElement();
			IMFElement page = null;
			// For a sub-page, the page is the element whose id matches the sub-page's pageId
			// attribute.
			if (elem instanceof ISubPage) page = elem.getElementById(elem.valueOf("@pageId"));
			else if (elem instanceof ICell) {
				// For a cell, the nearest enclosing SubPage or Page is used, and MasterPage is the
				// fallback. The first XPath query is run again to fetch the result.
				if (elem.selectSingleElement("ancestor::SubPage|ancestor::Page") != null)
					page = elem.selectSingleElement("ancestor::SubPage|ancestor::Page");
				else
					page = elem.selectSingleElement("ancestor::MasterPage");
			} else if (elem instanceof ICustomLocation) {
				page = elem.getParentElement();
			}
			// If no page was found, for example because the parent is none of the checked types or
			// the id lookup failed, the parent itself supplies the id and name.
			if (page == null) {
				page = elem;
			}
			pageIdItem.setText(page.valueOf("@id"));
			pageNameItem.setText(page.valueOf("@name"));
		} else {
			pageIdItem.setText("");
			pageNameItem.setText("");
		}
		// The flag is set in both directions, so switching to an editable project clears a
		// read-only state left by an earlier refresh.
		pageIdItem.setReadOnly(!isEditableProject);
		pageNameItem.setReadOnly(!isEditableProject);

		if (model == null) {
			rowCountItem.setText("");
			colCountItem.setText("");
		} else {
			// Rows are the model's layout:Row children. The column count is the widest row, so
			// rows holding 2, 4 and 3 cells show Rows = 3 and Cols = 4.
			List<IRow> rows = model.selectElements("layout:Row");
			if (!rows.isEmpty()) {
				int numCols = 0;
				for (IRow row : rows) {
					int cellCount = row.getCellList().size();
					if (numCols < cellCount) {
						numCols = cellCount;
					}
				}
				rowCountItem.setText(Integer.toString(rows.size()));
				colCountItem.setText(Integer.toString(numCols));
			} else {
				// A model with no rows shows 0 for both counts, unlike a null model, which leaves
				// both fields empty.
				rowCountItem.setText(String.valueOf(0));
				colCountItem.setText(String.valueOf(0));
			}
		}

		// These items read their values from the model themselves; null is passed as the extra
		// data argument.
		alignItem.refresh(models, model, commonParent, null);
		widthItem.refresh(models, model, commonParent, null);
		heightItem.refresh(models, model, commonParent, null);
		paddingItem.refresh(models, model, commonParent, null);
		spacingItem.refresh(models, model, commonParent, null);
		cssStyleItem.refresh(models, model, commonParent, null);
		alignItem.setEditable(isEditableProject);
		widthItem.setReadOnly(!isEditableProject);
		heightItem.setReadOnly(!isEditableProject);
		paddingItem.setReadOnly(!isEditableProject);
		spacingItem.setReadOnly(!isEditableProject);
		cssStyleItem.setReadOnly(!isEditableProject);

	}

	/**
	 * Beyond the base check, the section is editable only when the element belongs to a viewer
	 * model.
	 */
	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}

}
