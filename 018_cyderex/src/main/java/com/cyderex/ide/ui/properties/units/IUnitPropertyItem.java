package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;

import java.util.List;

/**
 * Property item that decides its own enabled state from the selection. That state is consulted
 * only when the unit property itself is enabled.
 */
public interface IUnitPropertyItem extends IPropertyItem {
	/**
	 * Return true if the property item is enabled
	 * 
	 * @param models
	 *            The loaded models
	 * @param model
	 *            The current model
	 * @param commonParent
	 *            The common parent of the loaded models
	 * @param isEditableProject
	 *            Whether the project is editable
	 * @return true if the property item must be enabled
	 */
	public boolean isEnabled(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject);
}
