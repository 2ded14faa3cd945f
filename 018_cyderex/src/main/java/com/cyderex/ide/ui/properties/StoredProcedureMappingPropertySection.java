/*
 * Displays a stored-procedure mapping as three fields: schema, name and result type. refresh
 * copies @schema and @name verbatim. It translates the result-type code into a readable label
 * before showing it. No code in the file changes the editability of these fields.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class StoredProcedureMappingPropertySection extends AbstractWebMLPropertySection {
	private TextFieldPropertyItem schemaItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem typeItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		// This section passes an external editor count of 0 to its items, where the site and
		// service sections pass 1.
		int externalEditorsCount = 0;

		schemaItem = new TextFieldPropertyItem("schema", "Schema", true,
				externalEditorsCount);
		schemaItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", true,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		typeItem = new TextFieldPropertyItem("resultType", "Result Type", true,
				externalEditorsCount);
		typeItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		schemaItem.setText(model.valueOf("@schema"));
		nameItem.setText(model.valueOf("@name"));
		
		// Only "unknown", "noResult" and "result" are mapped. Any other value, including an empty
		// one, skips setText, so the field keeps whatever text it had before.
		String resultType = model.valueOf("@resultType");
		if ("unknown".equals(resultType)) {
			typeItem.setText("Unknown");
		} else if ("noResult".equals(resultType)) {
			typeItem.setText("No Result");
		} else if ("result".equals(resultType)) {
			typeItem.setText("Result");
		}
	}
	
}
