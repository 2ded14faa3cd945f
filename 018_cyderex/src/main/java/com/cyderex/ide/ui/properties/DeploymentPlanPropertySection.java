/*
 * Shows a deployment plan's ID, its name and an editor for its task order. refresh loads the
 * selection into all three items and then ties whether the name and tasks can be changed to the
 * project's editability. The section counts as editable only when the inherited checks pass and
 * the element belongs to the viewer's model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.DeploymentTasksPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DeploymentPlanPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem; // ID
	private TextFieldPropertyItem nameItem; // Name
	private DeploymentTasksPropertyItem tasksItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		// The item is bound to the "taskOrder" key, so it edits the order of the plan's tasks.
		tasksItem = new DeploymentTasksPropertyItem("taskOrder", externalEditorsCount);
		tasksItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		tasksItem.refresh(models, model, commonParent, null);
		// Both settings here follow isEditableProject in both directions, so they also become
		// editable again when the project is editable.
		nameItem.setReadOnly(!isEditableProject);
		tasksItem.setEnabled(isEditableProject);
	}

	@Override
	protected boolean valuateEditablePropertySection() {
		// The checks short-circuit, so belongToViewerModel is asked only after the inherited
		// checks have passed.
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}

}
