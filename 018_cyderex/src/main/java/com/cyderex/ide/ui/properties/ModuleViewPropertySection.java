/*
 * Builds the property section for a module view with the same three editors as the module package
 * section: id, name and running profiles. createControls creates them on a grid composite before
 * refresh can be called. refresh loads each one from the selected model and, in a project that
 * cannot be edited, locks only the name editor.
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

public class ModuleViewPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private RunningProfilesPropertyItem runningProfilesItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		Composite mainComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		// All three items share the external value 1.
		int external = 1;
		idItem = new IdPropertyItem(external);
		idItem.createControls(mainComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, external);
		nameItem.createControls(mainComposite, this);

		runningProfilesItem = new RunningProfilesPropertyItem("runningProfiles",
				"Running Profiles", true, external);
		runningProfilesItem.createControls(mainComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		runningProfilesItem.refresh(models, model, commonParent, null);

		// Unlike the module package section, the id editor is not made read-only here, and running
		// profiles stay as refreshed.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
	}
}
