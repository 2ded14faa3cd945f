/*
 * Maps an entity onto database storage by editing its database, schema, table and database-view
 * flag. refresh runs in dependency order. The database item is refreshed first, then the refreshed
 * mapping database feeds the schema item, and that database together with the current schema feeds
 * the table item. Each lookup item registers error icons with a not-found message. The view flag
 * is enabled only for non-derived entities.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabaseComboPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class EntityMappingPropertySection extends AbstractMappingPropertySection implements IBulkSection {

	private DatabaseComboPropertyItem dbItem; // Database
	private ComboPropertyItem schemaItem; // Schema
	private DBElementPropertyItem tableItem; // Table
	private NewBooleanPropertyItem isViewItem; // Database View

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		dbItem = new DatabaseComboPropertyItem(externalEditorsCount);
		dbItem.createControls(gridComposite, this);
		// The second message is empty here. Only the schema item supplies one, for the case where
		// an inherited schema is not found.
		registerDefaultErrorIcons(dbItem, "Database not found", "");
		schemaItem = new ComboPropertyItem("db:schema", "Schema", externalEditorsCount);
		schemaItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(schemaItem, "Schema not found", "Inherited schema not found");
		// This anonymous subclass overrides accectErrorStatusIfNotEditable to return true, for the
		// table item only.
		tableItem = new DBElementPropertyItem("db:table", "Table", externalEditorsCount) {
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}

		};
		tableItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(tableItem, "Table not found", "");
		isViewItem = new NewBooleanPropertyItem("db:isView", "Database View", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				// A derived entity always reads as CHECKED, and a non-derived entity is CHECKED
				// only when db:isView is exactly "true". For example, a derived entity with no
				// attribute gives CHECKED, and a non-derived entity with "false" gives UNCHECKED.
				// The cast assumes the selected model is an IEntity.
				if (!((IEntity) model).isDerived() && !"true".equals(model.valueOf("@db:isView"))) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
			}
		};
		isViewItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		dbItem.refresh(models, model, commonParent, null);
		IDatabase refreshedDb = DataModelHelper.getRefreshedMappingDatabase(model);
		// The schema and table rows are refreshed through inherited helpers that take
		// isEditableProject themselves. That is why only dbItem and isViewItem are locked
		// explicitly below.
		refreshSchemaItem(model, refreshedDb, "@db:schema", schemaItem, isEditableProject);
		String currentSchema = DataModelHelper.getCurrentSchema(model);
		refreshTableItem(model, currentSchema, refreshedDb, tableItem, isEditableProject);
		isViewItem.refresh(models, model, commonParent, null);
		// A null model or a derived entity disables the flag, which matches getSingleState showing
		// derived entities as checked.
		if (model == null) {
			isViewItem.setEnabled(false);
		} else if (!((IEntity) model).isDerived()) {
			isViewItem.setEnabled(true);
		} else {
			isViewItem.setEnabled(false);
		}
		if (!isEditableProject) {
			dbItem.setEditable(false);
			isViewItem.setEditable(false);
		}
	}

}
