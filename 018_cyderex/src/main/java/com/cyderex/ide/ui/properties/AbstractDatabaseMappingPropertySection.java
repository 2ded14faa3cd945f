/*
 * Builds and refreshes a property-sheet section for a database model element in one of two modes,
 * fixed at construction. createControls must run before refresh, because refresh dereferences the
 * items it creates. Configuration mode adds a Database item and edits the default schema as free
 * text. Plain mode uses a schema combo with registered error icons, filled through
 * refreshSchemaItem. The Sample URL field is not bound to the model; each refresh recomputes it
 * from the DB type named by the element's @type value.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBConfig;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractDatabaseMappingPropertySection extends
		AbstractMappingPropertySection {

	/**
	 * Picks configuration mode or plain mode; this flag decides which item fields are created, so
	 * dbItem, schemaItem and freeSchemaItem may each be null.
	 */
	private boolean configuration;
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private DatabasePropertyItem dbItem;
	private ComboPropertyItem typeItem;
	private TextFieldPropertyItem urlItem;
	private TextFieldPropertyItem sampleURLItem;
	private TextFieldPropertyItem usernameItem;
	private PasswordPropertyItem passwordItem;
	private ComboPropertyItem schemaItem;
	private TextFieldPropertyItem freeSchemaItem;

	public AbstractDatabaseMappingPropertySection(boolean configuration) {
		this.configuration = configuration;
	}

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item gets the same external editors count: 1 in configuration mode, 0 otherwise.
		int externalEditorsCount = configuration ? 1 : 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		if (this.configuration) {
			dbItem = new DatabasePropertyItem("database", "Database", 1);
			dbItem.createControls(gridComposite, this);
		}
		IDBConfig dbConfig = DBPlugin.getDefault().getDBConfig();
		List dbTypes = dbConfig.getDBTypes();
		// The capacity is one more than the number of DB types, to hold the leading blank entry
		// added next.
		List<String> dbTypeNames = new ArrayList<String>(dbTypes.size() + 1);
		// The empty first entry lets the combo show that no type is chosen; the configured type
		// names follow in the order getDBTypes returns them.
		dbTypeNames.add("");
		Iterator i = dbTypes.iterator();
		while (i.hasNext()) {
			dbTypeNames.add(((IDBType) i.next()).getName());
		}
		typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		typeItem.setItems(dbTypeNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY), "", "", "");
		registerDefaultErrorIcons(typeItem, "Invalid type", "");
		sampleURLItem = new TextFieldPropertyItem("sampleURL", "Sample URL", true,
				externalEditorsCount);
		sampleURLItem.createControls(gridComposite, this);
		urlItem = new TextFieldPropertyItem("url", "URL", false, externalEditorsCount);
		urlItem.createControls(gridComposite, this);
		usernameItem = new TextFieldPropertyItem("username", "Username", false,
				externalEditorsCount);
		usernameItem.createControls(gridComposite, this);
		passwordItem = new PasswordPropertyItem("password", "Password", "cryptedPassword", false,
				externalEditorsCount);
		passwordItem.createControls(gridComposite, this);
		// Exactly one of schemaItem and freeSchemaItem is created; both use the "schema"
		// attribute, so the other field stays null.
		if (!configuration) {
			schemaItem = new ComboPropertyItem("schema", "Default Schema", externalEditorsCount);
			schemaItem.createControls(gridComposite, this);
			registerDefaultErrorIcons(schemaItem, "Schema not found", "Inherited schema not found");
		} else {
			freeSchemaItem = new TextFieldPropertyItem("schema", "Default Schema", false,
					externalEditorsCount);
			freeSchemaItem.createControls(gridComposite, this);
		}
	}

	/**
	 * Every refresh call dereferences model, so model must be non-null, and in plain mode it must
	 * be an IDatabase because of the cast below.
	 */
	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		if (this.configuration) {
			dbItem.refresh(models, model, commonParent, null);
		}
		typeItem.refresh(models, model, commonParent, null);
		urlItem.refresh(models, model, commonParent, null);
		// When no type matches the element's @type value, the lookup yields null and the sample
		// field is cleared rather than left showing a previous type's URL.
		IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(model.valueOf("@type"));
		if (dbType != null) {
			sampleURLItem.setText(dbType.getSampleURL());
		} else {
			sampleURLItem.setText("");
		}
		usernameItem.refresh(models, model, commonParent, null);
		passwordItem.refresh(models, model, commonParent, null);
		if (!this.configuration) {
			// The same element is passed as both IDatabase arguments, and the editable flag goes
			// to refreshSchemaItem, which is why the locking block below never touches schemaItem.
			refreshSchemaItem((IDatabase) model, (IDatabase) model, "@schema", schemaItem, isEditableProject);
		}
		// freeSchemaItem is non-null only in configuration mode, so this check matches the
		// configuration flag.
		if (freeSchemaItem != null) {
			freeSchemaItem.refresh(models, model, commonParent, null);
		}
		// This block only locks items when the project is not editable; idItem is never changed
		// here.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			if (dbItem != null) {
				dbItem.setEditable(false);
			}
			typeItem.setEditable(false);
			urlItem.setReadOnly(true);
			sampleURLItem.setReadOnly(true);
			usernameItem.setReadOnly(true);
			passwordItem.setReadOnly(true);
			// The password item is made both read-only and non-editable.
			passwordItem.setEditable(false);
			if (freeSchemaItem != null) {
				freeSchemaItem.setReadOnly(true);
			}
		}
	}

}
