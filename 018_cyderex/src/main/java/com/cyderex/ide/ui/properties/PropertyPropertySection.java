/*
 * Shows an id row and editable name and value text rows for an element, with no external editor
 * slots (count 0). The name and value rows follow the project's editability on every refresh. The
 * section itself is editable only when the inherited editability check passes and the element
 * belongs to the viewer's model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class PropertyPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem valueItem;

	public PropertyPropertySection() {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		valueItem = new TextFieldPropertyItem("value", "Value", false,
				externalEditorsCount);
		valueItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		valueItem.refresh(models, model, commonParent, null);
		// Passing !isEditableProject sets read-only in both directions, so the rows become
		// writable again as soon as an editable project is refreshed. The id row is not touched.
		nameItem.setReadOnly(!isEditableProject);
		valueItem.setReadOnly(!isEditableProject);
	}

	/**
	 * The inherited check runs first and can veto on its own; belongToViewerModel is consulted
	 * only when that check passes.
	 */
	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}

}
