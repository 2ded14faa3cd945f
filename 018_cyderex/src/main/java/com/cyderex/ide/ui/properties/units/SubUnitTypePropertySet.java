/*
 * Builds the editors every sub-unit type shares, an id item and usually a name item. It then calls
 * the plug-in hooks that let a subclass add controls for its own type. refresh and
 * getPropertyItems handle these items in the same order: id, name, then the plug-in items. The
 * name item exists only when the type is not an ISelector, so both methods check it for null.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Base class to implement plug-in sub-unit property sets.
 * Subclass {@link SubUnitTypePropertySet} and implement 
 * {@link #createPluginPropertyControls(int)}.
 *
 */
public class SubUnitTypePropertySet extends AbstractPluginUnitTypePropertySet<ISubUnitType> {

	private IdPropertyItem idItem;
	/**
	 * Stays null when the type is an ISelector.
	 */
	private NamePropertyItem nameItem;
	
	/**
	 * Constructs a new instance corresponding to the specific sub-unit type.
	 * @param unitPropertyHolder the plug-in unit holder.
	 */
	public SubUnitTypePropertySet(ISubUnitType unitPropertyHolder, Composite parent, SubUnitPropertySection propSection) {
		super(unitPropertyHolder, parent, propSection);
		// The plug-in hooks run inside this constructor, so a subclass's own field initializers
		// have not yet run when its hooks are called.
		createPropertyControls();
	}

	private void createPropertyControls() {
		// The count is taken from the type, so all rows in this set are sized the same.
		int externalEditorsCount = UnitPropertyItemFactory.getMaxExternalEditorsCount(getUnitPropertyHolder()); 
		idItem = createIdPropertyItem(externalEditorsCount);
		idItem.createControls(getComposite(), getPropertySection());
		// Selector types get no name editor.
		if(!(getUnitPropertyHolder() instanceof ISelector)){
			nameItem = new NamePropertyItem(externalEditorsCount);
			nameItem.createControls(getComposite(), getPropertySection());
		}
		// Subclass controls are added after the id and name rows and before the "below" controls.
		createPluginPropertyControls(externalEditorsCount);
		createPluginPropertyBelowControls(externalEditorsCount);
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.units.AbstractPluginUnitTypePropertySet#refresh(java.util.List, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, boolean)
	 */
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject){
		idItem.refresh(models, model, commonParent, null);
		if(nameItem!=null) {
			nameItem.refresh(models, model, commonParent, null);
			// In a project that cannot be edited, only the name is made read-only here. The
			// plug-in refresh gets isEditableProject and handles its own items.
			if(!isEditableProject)
				nameItem.setReadOnly(true);
		}
		refreshPluginProperties(models,model,commonParent,isEditableProject);
	}
	
	/**
	 * Returns the items in display order: id, then name if it exists, then the items the
	 * superclass reports.
	 */
	public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		List<IPropertyItem> propItem = new ArrayList<IPropertyItem>();
		propItem.add(idItem);
		if(nameItem!=null) propItem.add(nameItem);
		propItem.addAll(super.getPropertyItems(models));
		return propItem;
	}

}
