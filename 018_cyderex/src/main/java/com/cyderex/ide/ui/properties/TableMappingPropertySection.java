/*
 * Shows a table mapping element's schema, name and type as three text fields in a property sheet
 * section. createControls builds one grid composite and adds the three items to it in display
 * order. refresh then copies the matching attributes of the selected element into those fields.
 * refresh depends on createControls having run first, because it dereferences the fields that
 * createControls assigns.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class TableMappingPropertySection extends
		AbstractWebMLPropertySection {

	private TextFieldPropertyItem schemaItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem typeItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		final int externalEditorsCount = 0;

		// Schema property item
		schemaItem = new TextFieldPropertyItem("schema", "Schema", true,
				externalEditorsCount);
		// Each item is added to the grid right after it is built, so the order of these blocks
		// sets the top-to-bottom order shown.
		schemaItem.createControls(gridComposite, this);

		// Name property item
		nameItem = new TextFieldPropertyItem("name", "Name", true,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// Type property item
		typeItem = new TextFieldPropertyItem("type", "Type", true,
				externalEditorsCount);
		typeItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		// Only the single current model is read, and the list of models is ignored, so a
		// multi-selection shows the values of the primary element.
		schemaItem.setText(model.valueOf("@schema"));
		nameItem.setText(model.valueOf("@name"));
		typeItem.setText(model.valueOf("@type"));
	}

}
