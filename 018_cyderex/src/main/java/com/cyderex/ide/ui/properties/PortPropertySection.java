/*
 * Builds four property rows for an element: an id, a plain name text field, an inheriting secure
 * flag and a running-profiles editor. Each refresh pushes the current selection into all four
 * rows. createControls has to run before refresh, because refresh reads the item fields it fills.
 * Every item is built with the same external editor count of 1.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class PortPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	/**
	 * This field is declared with the base boolean item type, but createControls stores a
	 * BooleanInheritingPropertyItem in it.
	 */
	private NewBooleanPropertyItem secureItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	public PortPropertySection() {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		secureItem = new BooleanInheritingPropertyItem("secure", "Secure",
				externalEditorsCount);
		secureItem.createControls(gridComposite, this);
		// The true argument is passed on to RunningProfilesPropertyItem together with the
		// attribute name "runningProfiles" and its label.
		runningProfilesItem = new RunningProfilesPropertyItem(
				"runningProfiles", "Running Profiles", true, //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		secureItem.refresh(models, model, commonParent, null);
		runningProfilesItem.refresh(models, model, commonParent, null);
		// Only name and secure are locked in a read-only project. The id and running-profile rows
		// receive no lock call here, and nothing unlocks name or secure when the project is
		// editable.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			secureItem.setEditable(false);
		}
	}

}
