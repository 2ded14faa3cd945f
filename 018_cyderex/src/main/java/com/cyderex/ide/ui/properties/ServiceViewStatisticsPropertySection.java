/*
 * Shows read-only counts for the selected service view: its ports, its operation groups and its
 * operation units, plus a link-style item for further statistics. createControls builds the four
 * items in a grid. refresh casts the model to a service view, recomputes each count from the model
 * and writes it as text. The numbers are recomputed on every refresh and never stored, so they
 * match the model at the moment of selection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.properties.items.StatisticsPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ServiceViewStatisticsPropertySection extends AbstractWebMLPropertySection {
	private TextFieldPropertyItem portCountItem;
	private TextFieldPropertyItem operationGroupCountItem;
	private TextFieldPropertyItem operationUnitCountItem;
	private StatisticsPropertyItem moreInformationItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		
		portCountItem = new TextFieldPropertyItem("portCount", "Nr. of Ports", true, externalEditorsCount);
        portCountItem.createControls(gridComposite, this);

        operationGroupCountItem = new TextFieldPropertyItem("operationGroupCount", "Nr. of Operation Groups", true, externalEditorsCount);
        operationGroupCountItem.createControls(gridComposite, this);

        operationUnitCountItem = new TextFieldPropertyItem("operationUnitCount", "Nr. of Operation Units", true, externalEditorsCount);
        operationUnitCountItem.createControls(gridComposite, this);

        moreInformationItem = new StatisticsPropertyItem("More Statistics", externalEditorsCount);
		moreInformationItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
	    // The cast fails with a ClassCastException if the selection is not a service view.
	    IServiceView sv = (IServiceView) model;
	    // The path has no leading ".//", so it matches only OperationGroup elements directly under
	    // the service view. Groups nested deeper are not counted. The portCount variable is reused
	    // below for every count.
	    String portCount = Integer.toString(sv.selectElements("OperationGroup").size());
	    operationGroupCountItem.setText(portCount);

        // The port count comes from the model's port list, not from an XPath query.
        portCount = Integer.toString(sv.getPortList().size());
        portCountItem.setText(portCount);

        // This is a descendant search: every child of any OperationUnits element below the view
        // counts as one unit. Two OperationUnits blocks holding 3 and 2 children give 5.
        portCount = Integer.toString(sv.selectElements(".//OperationUnits/*").size());
        operationUnitCountItem.setText(portCount);
        
        // moreInformationItem is never refreshed here; it is only locked when the project is not
        // editable.
        if(!isEditableProject) {
			operationGroupCountItem.setReadOnly(true);
			portCountItem.setReadOnly(true);
			operationUnitCountItem.setReadOnly(true);
			moreInformationItem.setEditable(false);
		}
	}

}
