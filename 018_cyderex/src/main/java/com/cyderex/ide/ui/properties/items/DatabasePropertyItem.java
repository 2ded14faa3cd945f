/*
 * Lets an attribute reference one of the project's databases, choosing from the data model's
 * database list.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

public class DatabasePropertyItem extends WebMLIdRefPropertyItem {
	public DatabasePropertyItem(String attrName, String labelText,
			int externalEditorsCount) {
		super(attrName, labelText, "Choose a database:", 
			  false, externalEditorsCount);
	}

	/**
	 * The fromRefTo flag is ignored; the list comes from the project of whichever model is passed.
	 */
	@Override
	protected List<?> getAvailableElements(IMFElement anyModel,
			boolean fromRefTo) {
		return ((IWebMLElement) anyModel).getWebProject()
				.getDataModel().getDatabaseList();
	}
}
