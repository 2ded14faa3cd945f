/*
 * Edits a web service provider element in a property sheet section: its ID, name and WSDL URL.
 * createControls builds the three items in one grid composite, and refresh fills them from the
 * selected element. The section is editable only when the base check passes and the provider
 * belongs to the viewer's model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.URLPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class WebServiceProviderPropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private URLPropertyItem wsdlURLItem;

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		int externalEditorsCount = 1;
		// ID
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		// name
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// WSDL URL
		wsdlURLItem = new URLPropertyItem("wsdlURL", "WSDL URL", false, externalEditorsCount); 
		wsdlURLItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		wsdlURLItem.refresh(models, model, commonParent, null);

		// Read-only state is set in both directions on each refresh, following isEditableProject;
		// the ID item's state is left to its own refresh.
		nameItem.setReadOnly(!isEditableProject);
		wsdlURLItem.setReadOnly(!isEditableProject);
	}

	// editable only when the provider belongs to the model shown in the viewer
	protected boolean valuateEditablePropertySection() {
		// Stops at once when the superclass rules the section non-editable; only then is
		// membership in the viewer's model checked.
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}
}
