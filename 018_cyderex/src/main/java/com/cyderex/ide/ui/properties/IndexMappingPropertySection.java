/*
 * Shows the name, unique, type and columns attributes of an index mapping element in four text
 * fields. refresh copies each raw attribute value into its field with setText and uses none of its
 * other arguments, so isEditableProject has no effect in this section.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class IndexMappingPropertySection extends AbstractWebMLPropertySection {
	
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem uniqueItem;
	private TextFieldPropertyItem typeItem;
	private TextFieldPropertyItem columnsItem;

	/**
	 * All items stay null until createControls runs, so refresh must not be called before it.
	 */
	public IndexMappingPropertySection() {		
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {

		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// All four items get zero external editors and true as their third argument, where the
		// other sections here pass false.
		int externalEditorsCount=0;
		nameItem = new TextFieldPropertyItem("name", "Name", true, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
			
		uniqueItem = new TextFieldPropertyItem("unique", "Unique", true, externalEditorsCount);
		uniqueItem.createControls(gridComposite, this);
		
		typeItem = new TextFieldPropertyItem("type", "Type", true, externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		
		columnsItem = new TextFieldPropertyItem("columns", "Columns", true, externalEditorsCount);
		columnsItem.createControls(gridComposite, this);	
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, 
			IProject[] referencedProjects) {
		nameItem.setText(model.valueOf("@name"));
		uniqueItem.setText(model.valueOf("@unique"));
		typeItem.setText(model.valueOf("@type"));
		columnsItem.setText(model.valueOf("@columns"));
	}

}
