/*
 * Shows an id item, a name text field and a comment item for a model element. createControls
 * creates them on one grid composite and assigns the fields, which refresh needs before it can
 * fill them. In a non-editable project the name field becomes read-only; no code, status or
 * rollback controls are created here.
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

/**
 * The Class IntermediateCatchingLinkPropertySection.
 */
public class IntermediateCatchingLinkPropertySection extends
		AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.views.properties.tabbed.
	 * AbstractPropertySection
	 * #createControls(org.eclipse.swt.widgets.Composite,
	 * com.cyderex.commons.mf.ui.views.
	 * properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// Zero is passed unchanged to every item, including the comment item.
		int externalEditorsCount = 0;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base refresh runs before the two items, which are then refreshed with the same
		// models, model and commonParent.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);

		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
	}
}
