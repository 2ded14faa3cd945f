/*
 * Edits a group element's id and name, plus the comment toggle from the base section.
 * `createControls` builds the items in a grid, and `refresh` reloads them from the selected
 * element. It also locks the name when the project cannot be edited.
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

public class GroupPropertySection extends AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// One count, shared by the id, name and comment items.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// The comment item is added last, so it sits below id and name in the grid.
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, 
			IProject[] referencedProjects) {
		// The base section refreshes first, with only the model list and the model.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		// Only the name is locked; the id item gets no read-only call here.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
	}
}
