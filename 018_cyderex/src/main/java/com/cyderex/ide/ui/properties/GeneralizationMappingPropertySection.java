/*
 * Shows and edits how a generalization maps to the database: a table text field bound to
 * "db:table" and a join-criteria editor, both placed on one grid composite. createControls builds
 * the two items and must run before refresh, which uses them. refresh reads the table name from
 * the parent entity and turns each item on or off depending on whether that entity has a mapping
 * database.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.properties.items.JoinColumnPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GeneralizationMappingPropertySection extends AbstractWebMLPropertySection{

	private JoinColumnPropertyItem columnItem;
	private TextFieldPropertyItem tableItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same value is passed to both items created below.
		int externalEditorsCount = 1;

		tableItem = new TextFieldPropertyItem("db:table", "Table", true, externalEditorsCount);
		tableItem.createControls(gridComposite, this);
	

		columnItem = new JoinColumnPropertyItem("Join Criteria", externalEditorsCount);
		columnItem.createControls(gridComposite,this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// The "../" step reads the attribute from the parent element, which is the entity, and not
		// from the generalization element itself.
		tableItem.setText(model.valueOf("../@db:table"));
		// The cast assumes the parent is an IEntity; any other parent throws ClassCastException.
		IEntity entity = (IEntity)model.getParentElement();
		IDatabase db = DataModelHelper.getMappingDatabase(entity);
		IDatabase refreshedDb = DataModelHelper.getRefreshedMappingDatabase(entity);
		// The table field needs both the mapping database and its refreshed form to be non-null,
		// while the join-criteria editor below needs only the first.
		tableItem.setEnabled(db != null && refreshedDb != null);
		columnItem.setEnabled(db != null);
		columnItem.refresh(models, model, commonParent, null);
		if (!isEditableProject) {
			tableItem.setReadOnly(true);
			columnItem.setEditable(false);
		}
	}

}
