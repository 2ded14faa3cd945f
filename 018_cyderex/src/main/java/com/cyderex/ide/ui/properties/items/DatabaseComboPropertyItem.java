/*
 * Fills a combo with the databases of the data model reached from the first selected element. Each
 * entry's value is the database's @id and its label is its WebML label. The value the selection
 * has in common is then selected.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class DatabaseComboPropertyItem extends ComboPropertyItem {

	public DatabaseComboPropertyItem(int externalEditorsCount) {
		super("db:database", "Database", externalEditorsCount);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// Only the first model is used to find the project, so models must be non-empty and hold
		// IWebMLElement instances.
		IMFElement aModel = models.get(0);
		List<IDatabase> dbs = ((IWebMLElement) aModel)
				.getWebProject().getDataModel().getDatabaseList();
		// first entry is the empty choice
		String[] values = new String[dbs.size() + 1], labels = new String[dbs
				.size() + 1];
		values[0] = "";
		labels[0] = "";
		// Shifting by one puts database i at slot i+1; with two databases both arrays have length
		// 3: empty, first, second.
		for (int i = 0; i < dbs.size(); i++) {
			values[i + 1] = dbs.get(i).valueOf("@id");
			labels[i + 1] = WebMLElementLabelProvider.INSTANCE.getText(dbs
					.get(i));
		}
		String commonValue = getCommonValue(models, model, data);
		setItems(values, labels, commonValue, "", ""); 
	}

}
