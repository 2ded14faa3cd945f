/*
 * Builds the property section for a master page element with three editors: its id, its name and a
 * localized flag. createControls must run first, since it creates the items that refresh later
 * fills. refresh reloads each item from the selected model and, when the project cannot be edited,
 * locks the name and localized editors.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Master Page properties panel
 * 
 */
public class MasterPagePropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private NewBooleanPropertyItem localizedItem;

    @Override
    public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		
		Composite mainComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		// Every item of this section receives the same external value, 0, whereas the module and
		// link sections pass 1.
		int external = 0;
		idItem = new IdPropertyItem(external);
		idItem.createControls(mainComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, external);
		nameItem.createControls(mainComposite, this);

		localizedItem = new NewBooleanPropertyItem("localized",
				"Localized", external);
		localizedItem.createControls(mainComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		localizedItem.refresh(models, model, commonParent, null);

		// Only name and localized are locked here; the id editor keeps whatever state its own
		// refresh gave it.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			localizedItem.setEditable(false);
		}
	}

}
