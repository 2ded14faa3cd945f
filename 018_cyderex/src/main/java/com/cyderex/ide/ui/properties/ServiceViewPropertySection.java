/*
 * Builds and fills the property tab for a service view. createControls stacks five property items
 * (id, name, secure flag, SOAP binding style and running profiles) in one grid and binds each item
 * to this section. refresh later hands the selected model to every item so that each item reads
 * its own attribute. createControls must run first, because refresh uses the fields that it
 * assigns. When the project can't be edited, refresh locks some items.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ServiceViewPropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private NewBooleanPropertyItem secureItem;
	private ComboPropertyItem soapBindingStyleItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same count is passed to every item that this section creates.
		int externalEditorsCount = 1;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		secureItem = new NewBooleanPropertyItem("secure", "Secure", externalEditorsCount);
		secureItem.createControls(gridComposite, this);
		
		soapBindingStyleItem = new ComboPropertyItem("soapBindingStyle", "SOAP Binding Style", externalEditorsCount, true);
		soapBindingStyleItem.createControls(gridComposite, this);
		// Values and labels pair by index, so the empty value appears as "RPC Literal" and
		// "documentLiteral" appears as "Document Literal".
		soapBindingStyleItem.setItems(
		        new String[]{"", "documentLiteral"}, 
		        new String[]{"RPC Literal", "Document Literal"}, 
		        "", 
		        "",
				""
		);
		
		runningProfilesItem = new RunningProfilesPropertyItem("runningProfiles", "Running Profiles", true, externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		secureItem.refresh(models, model, commonParent, null);
		soapBindingStyleItem.refresh(models, model, commonParent, null);
		runningProfilesItem.refresh(models, model, commonParent, null);
		// Only name, secure and SOAP binding style are locked here; the id and running-profile
		// items are refreshed but their editability is left alone.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			secureItem.setEditable(false);
			soapBindingStyleItem.setEditable(false);
		}
	}

}
