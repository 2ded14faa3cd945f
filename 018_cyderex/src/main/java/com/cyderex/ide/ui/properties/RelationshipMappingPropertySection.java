/*
 * Edits how a relationship maps onto a database: the database, the schema, the table, a flag
 * marking the mapping as a database view, and the join columns. A relationship role can also be
 * selected, in which case the rows work on its parent relationship. On refresh, the chosen
 * database is resolved first; it feeds the schema row, and the current schema then feeds the table
 * row. Derived relationships always show the view flag as checked and cannot change it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabaseComboPropertyItem;
import com.cyderex.ide.ui.properties.items.JoinColumnPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class RelationshipMappingPropertySection extends
		AbstractMappingPropertySection {
	private DatabaseComboPropertyItem dbItem;
	private ComboPropertyItem schemaItem;
	private DBElementPropertyItem tableItem;
	private JoinColumnPropertyItem columnItem;
	private NewBooleanPropertyItem isViewItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		int externalEditorsCount = 1;
		dbItem = new DatabaseComboPropertyItem(externalEditorsCount);
		dbItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(dbItem, "Database not found", ""); //$NON-NLS-1$ //$NON-NLS-2$

		schemaItem = new ComboPropertyItem("db:schema", "Schema", //$NON-NLS-1$ //$NON-NLS-2$
				externalEditorsCount);
		schemaItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(schemaItem, "Schema not found", //$NON-NLS-1$ 
				"Inherited schema not found"); //$NON-NLS-1$		 
		// This override of accectErrorStatusIfNotEditable returns true, so the table row keeps its
		// error status even when it is not editable.
		tableItem = new DBElementPropertyItem("db:table", "Table",
				externalEditorsCount) {
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		tableItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(tableItem, "Table not found", ""); //$NON-NLS-1$ //$NON-NLS-2$

		isViewItem = new NewBooleanPropertyItem("db:isView", "Database View",
				externalEditorsCount) { //$NON-NLS-1$ //$NON-NLS-2$

			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				// A role is replaced by its parent before the cast, so both the isDerived call and
				// the @db:isView lookup read the relationship itself. Any model that is neither a
				// role nor a relationship fails the cast.
				if (model instanceof IRelationshipRole) {
					model = model.getParentElement();
				}
				IRelationship rel = (IRelationship) model;
				// derived relationships are always shown as views
				if (!rel.isDerived()
						&& !("true".equals(model.valueOf("@db:isView")))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
			}

		};
		isViewItem.createControls(gridComposite, this);
		columnItem = new JoinColumnPropertyItem("Columns", externalEditorsCount); //$NON-NLS-1$
		columnItem.createControls(gridComposite, this);

	}

	/**
	 * The order matters. dbItem is refreshed first, then the resolved database drives
	 * refreshSchemaItem, and the schema reported by DataModelHelper.getCurrentSchema drives
	 * refreshTableItem. Reordering these calls would fill the schema and table rows from a
	 * database or schema that is not current.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		dbItem.refresh(models, model, commonParent, null);
		IDatabase refreshedDb = DataModelHelper
				.getRefreshedMappingDatabase(model);
		refreshSchemaItem(model, refreshedDb, "@db:schema", schemaItem,
				isEditableProject);
		String currentSchema = DataModelHelper.getCurrentSchema(model);
		refreshTableItem(model, currentSchema, refreshedDb, tableItem,
				isEditableProject);
		// The columns row is enabled before it refreshes, on every call.
		columnItem.setEnabled(true);
		columnItem.refresh(models, model, commonParent, null);
		isViewItem.refresh(models, model, commonParent, null);
		// The same role-to-relationship step as in getSingleState, so enabling is decided on the
		// relationship that owns the role.
		if (model instanceof IRelationshipRole) {
			model = model.getParentElement();
		}
		IRelationship rel = (IRelationship) model;
		// Only non-derived relationships may toggle the view flag; for derived ones the flag is
		// fixed as checked.
		if (!rel.isDerived()) {
			isViewItem.setEnabled(true);
		} else {
			isViewItem.setEnabled(false);
		}
		// Only the database, columns and view rows are locked here. The schema and table rows
		// instead receive isEditableProject through their refresh helpers.
		if (!isEditableProject) {
			dbItem.setEditable(false);
			columnItem.setEditable(false);
			isViewItem.setEditable(false);
		}
	}
}
