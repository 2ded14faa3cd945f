/*
 * Property section for an element with name and value attributes. createControls places id, name
 * and value items in one grid composite. refresh pushes the selected element into each item and
 * makes name and value read-only when the project is not editable.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class PropertyPropertySection extends AbstractBPMPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem valueItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
	    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item here gets 0, unlike the 1 or 3 used by the other sections.
		int externalEditorsCount = 0;
		
		idItem = new IdPropertyItem(externalEditorsCount); 
		idItem.createControls(gridComposite, this);
				
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		valueItem = new TextFieldPropertyItem("value", "Value", false, externalEditorsCount);
		valueItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		valueItem.refresh(models, model, commonParent, null);
		// Only name and value are locked; the id item is refreshed but not made read-only.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			valueItem.setReadOnly(true);
		}	
	}
}
