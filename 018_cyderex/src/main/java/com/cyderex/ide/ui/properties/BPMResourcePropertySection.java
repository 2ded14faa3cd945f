/*
 * Builds a property section that shows a resource's id, name, uuid, path and running profiles, and
 * reloads them from the selected model on each refresh. createControls must run first, because it
 * creates the five items in one grid composite and refresh reads them from the fields. Refresh
 * loads every value before applying any access flags.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class BPMResourcePropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem uuidItem;
	private TextFieldPropertyItem pathItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite =
			this.getWidgetHelper().createMainGridComposite(parent);

		// The same count is passed to every item's constructor, so all rows are built alike.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		uuidItem = new TextFieldPropertyItem("uuid", "UUID", false, externalEditorsCount);
		uuidItem.createControls(gridComposite, this);
		
		pathItem = new TextFieldPropertyItem("path", "Path", false, externalEditorsCount);
		pathItem.createControls(gridComposite, this);
		
		// This is the only item here built with true as its third argument; the other text rows
		// pass false.
		runningProfilesItem = new RunningProfilesPropertyItem("runningProfiles", "Running Profiles", true, externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
		
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		uuidItem.refresh(models, model, commonParent, null);
		pathItem.refresh(models, model, commonParent, null);
		runningProfilesItem.refresh(models, model, commonParent, null);
		
		// Only name, uuid and path become read-only in a non-editable project; the id and
		// running-profiles items are left as they are.
		if (!isEditableProject){
			nameItem.setReadOnly(true);
			uuidItem.setReadOnly(true);
			pathItem.setReadOnly(true);
		}
		// These two flags are set on every refresh, whatever isEditableProject is, so uuid can
		// never be edited and path is always disabled.
		uuidItem.setEditable(false);
		pathItem.setEnabled(false);
    }

}
