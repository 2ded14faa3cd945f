/*
 * Property section for a project with two editors stacked in one grid: a pool ordering item and a
 * Deployed boolean. createControls must run before refresh because refresh uses the items it
 * builds. refresh reloads both items from the selection and then locks them when the project is
 * not editable.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.OrderingPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class BPMProjectPropertySection extends AbstractBPMPropertySection {
	private OrderingPropertyItem poolOrderingItem;
	private NewBooleanPropertyItem deployedItem;
	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Both items receive this same count of external editors.
		int externalEditorsCount = 1;

		// Pool ordering
		poolOrderingItem = new OrderingPropertyItem("poolOrder", "Pool Order", "Pool", externalEditorsCount);
		poolOrderingItem.createControls(gridComposite, this);
		
		// Deployed
		deployedItem = new NewBooleanPropertyItem("deployed", "Deployed", externalEditorsCount);
		deployedItem.createControls(gridComposite, this);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		poolOrderingItem.refresh(models, model, commonParent, null);
		deployedItem.refresh(models, model, commonParent, null);
		// Items are only made non-editable here; nothing in this method makes them editable again
		// when an editable project is selected.
		if(!isEditableProject){
			poolOrderingItem.setEditable(false);
			deployedItem.setEditable(false);
		}
	}
}
