/*
 * Property section for module elements that builds an id field, a name text field and a
 * running-profiles editor in one grid, then refreshes all three from the selection. Both methods
 * are final, so subclasses keep this exact layout. createControls must run before refresh, because
 * refresh dereferences the item fields that createControls assigns. In a non-editable project only
 * the name field is made read-only.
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

abstract class AbstractModulePropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	public AbstractModulePropertySection() {
	}

	@Override
	public final void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = this.getWidgetHelper().createMainGridComposite(parent);
		// Every item of this section gets the same external editors count of 1.
		int externalEditorsCount = 1;
		this.idItem = new IdPropertyItem(externalEditorsCount);
		this.idItem.createControls(gridComposite, this);
		this.nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		this.nameItem.createControls(gridComposite, this);
		this.runningProfilesItem = new RunningProfilesPropertyItem("runningProfiles", "Running Profiles", true, externalEditorsCount);
		this.runningProfilesItem.createControls(gridComposite, this);
	}

	/**
	 * All three items refresh from the same models, model and common parent. rootElement and
	 * referencedProjects are not used here.
	 */
	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.idItem.refresh(models, model, commonParent, null);
		this.nameItem.refresh(models, model, commonParent, null);
		this.runningProfilesItem.refresh(models, model, commonParent, null);
		if(!isEditableProject) {
			this.nameItem.setReadOnly(true);
		}

	}
}
