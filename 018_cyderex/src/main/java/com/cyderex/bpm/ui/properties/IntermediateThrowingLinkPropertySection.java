/*
 * Builds and refreshes the property panel for a throwing link event, showing its id, name and the
 * catching link it refers to. createControls adds these items to one grid composite and passes a
 * selection dialog's class name to the catching link item. refresh reloads all three items from
 * the selected model element before applying project editability.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.IntermediateCatchingLinkItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class IntermediateThrowingLinkPropertySection extends
		AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private IntermediateCatchingLinkItem catchLinkItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// This section passes 3 to every item and to the comment item.
		int externalEditorsCount = 3;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// The item is keyed by the "catchLink" attribute and receives the dialog's fully qualified
		// class name as a string, not as a class reference.
		catchLinkItem = new IntermediateCatchingLinkItem(
				"catchLink",
				"Catching Link", "com.cyderex.bpm.ui.CatchingLinkSelectionDialog",
				externalEditorsCount);
		catchLinkItem.createControls(gridComposite, this);

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		catchLinkItem.refresh(models, model, commonParent, null);
		// The catching link is editable only in an editable project; in a non-editable project
		// the name is locked as well.
		catchLinkItem.setEditable(isEditableProject);

		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
	}
}
