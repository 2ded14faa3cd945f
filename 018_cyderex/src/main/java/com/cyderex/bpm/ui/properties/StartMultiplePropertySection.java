/*
 * Builds and fills the property sheet for a multiple start node, offering only id, code, name and
 * instance name plus the show-comment item. createControls must run before refresh, because
 * refresh dereferences the fields it assigns.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class StartMultiplePropertySection extends AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private InstanceNamePropertyItem instanceNameItem;

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The single count of 1 is shared by all items in this section.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount); //$NON-NLS-1$
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		// The ${activityName} default is applied once, after the item's controls are created.
		instanceNameItem.setDefaultValue("${activityName}");

		appendShowCommentItem(gridComposite, externalEditorsCount);

	}

	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final boolean isEditableProject,
			final IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base class is refreshed with null as its third argument, not with commonParent.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		// The instance name item follows the project flag through setEnabled. Code and name are
		// only ever switched to read-only by this method, in the branch below.
		instanceNameItem.setEnabled(isEditableProject);
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
		}
	}

}
