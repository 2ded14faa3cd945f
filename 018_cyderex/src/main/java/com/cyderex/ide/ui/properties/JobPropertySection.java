/*
 * Shows the id, name and running profiles of a job element. refresh reloads all three items. The
 * section counts as editable only when the superclass allows it and belongToViewerModel() also
 * returns true.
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

public class JobPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private RunningProfilesPropertyItem runningProfilesItem;
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);	
		int externalEditorsCount=1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		runningProfilesItem = new RunningProfilesPropertyItem("runningProfiles", "Running Profiles", true, externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);		
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		
		idItem.refresh(models, model, commonParent, null);		
		nameItem.refresh(models, model, commonParent, null);	
		// Read-only is set both ways on each refresh, so the name field becomes writable again
		// when the next selection is in an editable project.
		nameItem.setReadOnly(!isEditableProject);
		
		// Running profiles are refreshed but never locked in this section.
		runningProfilesItem.refresh(models, model, commonParent, null);
	}
	
	/**
	 * Short-circuits, so belongToViewerModel() is consulted only after the superclass check
	 * passes.
	 */
	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
	  return belongToViewerModel();
	}
}
