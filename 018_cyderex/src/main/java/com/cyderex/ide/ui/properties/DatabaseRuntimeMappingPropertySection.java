/*
 * Edits how an element connects to its database at runtime: JNDI name, pool size, transaction
 * isolation, database type, URL, credentials, connection provider, validation and schema handling.
 * createControls builds every field once in a single grid and fills the type combo from the
 * database types the DBPlugin configuration reports. refresh copies the element's attributes into
 * the fields on each selection. A non-empty JNDI name disables the direct-connection fields, and
 * the validation query can only be used when Validate Connection is on.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBConfig;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DatabaseRuntimeMappingPropertySection extends
		AbstractWebMLPropertySection {

	/**
	 * Parallel to ISOLATION_LABELS by index: value "" is shown as "Database Default", "2" as "Read
	 * Committed", and so on, so both arrays must keep the same length and order.
	 */
	private static final String[] ISOLATION_VALUES = new String[] {"", "0", "2", "1", "4", "8"};
	private static final String[] ISOLATION_LABELS = new String[] {"Database Default", "None", "Read Committed", "Read Uncommitted", "Repeatable Read", "Serializable"};
	
	private TextFieldPropertyItem jndiNameItem;
	private TextFieldPropertyItem connCountItem;
	private ComboPropertyItem isolationItem;
	private ComboPropertyItem typeItem;
	private TextFieldPropertyItem urlItem;
	private TextFieldPropertyItem usernameItem;
	private PasswordPropertyItem passwordItem;
	private TextFieldPropertyItem conProviderItem;
	private TextFieldPropertyItem validationQuery;
	private NewBooleanPropertyItem validateConnection;
	private NewBooleanPropertyItem ignoreSchema;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		jndiNameItem = new TextFieldPropertyItem("jndiName", "JNDI Name", false,
				externalEditorsCount);
		jndiNameItem.createControls(gridComposite, this);
		connCountItem = new TextFieldPropertyItem("connectionCount",
				"Connections", false, externalEditorsCount);
		connCountItem.createControls(gridComposite, this);
		validateConnection = new NewBooleanPropertyItem("validateConnection", "Validate Connection",
				externalEditorsCount);
		validateConnection.createControls(gridComposite, this);
		validationQuery = new TextFieldPropertyItem("validationQuery", "Validation Query", false,
				externalEditorsCount);
		validationQuery.createControls(gridComposite, this);
		isolationItem = new ComboPropertyItem("isolation", "Transaction Isolation",
				externalEditorsCount, true);
		isolationItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(isolationItem, "Invalid transaction isolation", "");
		// The empty value is passed as the current value and paired with the "Database Default"
		// label, so an element without an isolation attribute shows that choice.
		isolationItem.setItems(ISOLATION_VALUES, ISOLATION_LABELS, "", "", "Database Default");
		IDBConfig dbConfig = DBPlugin.getDefault().getDBConfig();
		List dbTypes = dbConfig.getDBTypes();
		List<String> dbTypeNames = new ArrayList<String>(dbTypes.size() + 1);
		// A blank entry goes first so the combo can show an element with no runtime type; the list
		// is sized for the configured types plus this entry.
		dbTypeNames.add("");
		Iterator i = dbTypes.iterator();
		while (i.hasNext()) {
			dbTypeNames.add(((IDBType) i.next()).getName());
		}
		typeItem = new ComboPropertyItem("runtimeType", "Type",
				externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(typeItem, "Invalid type", "");
		// The combo receives only names, with no separate labels, so each stored runtimeType value
		// is the type name itself.
		typeItem.setItems(dbTypeNames
				.toArray(ArrayUtils.EMPTY_STRING_ARRAY), "", "", "");
		urlItem = new TextFieldPropertyItem("runtimeURL", "URL", false,
				externalEditorsCount);
		urlItem.createControls(gridComposite, this);
		usernameItem = new TextFieldPropertyItem("runtimeUsername", "Username",
				false, externalEditorsCount);
		usernameItem.createControls(gridComposite, this);
		// Unlike the other fields, the password item is bound to two attributes, runtimePassword
		// and runtimeCryptedPassword, and is loaded through its own refresh instead of setText.
		passwordItem = new PasswordPropertyItem("runtimePassword", "Password",
				"runtimeCryptedPassword", false, externalEditorsCount);
		passwordItem.createControls(gridComposite, this);
		conProviderItem = new TextFieldPropertyItem("connectionProvider", "Connection Provider", false,
				externalEditorsCount);
		conProviderItem.createControls(gridComposite, this);
		ignoreSchema = new NewBooleanPropertyItem("ignoreSchema", "Ignore Schema",
				externalEditorsCount);
		ignoreSchema.createControls(gridComposite, this);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		String jndiName = model.valueOf("@jndiName");
		jndiNameItem.setText(jndiName);
		connCountItem.setText(model.valueOf("@connectionCount"));
		// defaultIfEmpty maps both null and "" to "", matching the "Database Default" entry in the
		// combo.
		isolationItem.setText(StringUtils.defaultIfEmpty(
				model.valueOf("@isolation"), ""));
		typeItem.setText(model.valueOf("@runtimeType"));
		urlItem.setText(model.valueOf("@runtimeURL"));
		usernameItem.setText(model.valueOf("@runtimeUsername"));
		passwordItem.refresh(models, model, commonParent, null);
		// The direct-connection settings apply only when no JNDI name is set; with a name such as
		// a data source lookup, connection count, isolation, type, URL, credentials, provider and
		// the validate switch are all disabled. The JNDI field itself, the validation query and
		// Ignore Schema are not governed by this flag.
		boolean enabled = jndiName.equals("");
		connCountItem.setEnabled(enabled);
		isolationItem.setEnabled(enabled);
		typeItem.setEnabled(enabled);
		urlItem.setEnabled(enabled);
		usernameItem.setEnabled(enabled);
		passwordItem.setEnabled(enabled);
		conProviderItem.setEnabled(enabled);
		validateConnection.setEnabled(enabled);
		conProviderItem.setText(model.valueOf("@connectionProvider"));
		// Any attribute text other than exactly "true", including a missing value, leaves the
		// validation query field disabled and not editable.
		boolean validate = "true".equals(model.valueOf("@validateConnection"));
		validateConnection.refresh(models, model, commonParent, null);
		validationQuery.setEditable(validate);
		validationQuery.setEnabled(validate);
		validationQuery.setText(model.valueOf("@validationQuery"));
		ignoreSchema.refresh(models, model, commonParent, null);
		// For non-editable projects every field is locked; combos and booleans use
		// setEditable(false) while text fields use setReadOnly(true), and the password item gets
		// both calls.
		if (!isEditableProject) {
			jndiNameItem.setReadOnly(true);
			connCountItem.setReadOnly(true);
			isolationItem.setEditable(false);
			typeItem.setEditable(false);
			urlItem.setReadOnly(true);
			usernameItem.setReadOnly(true);
			passwordItem.setReadOnly(true);
			passwordItem.setEditable(false);
			conProviderItem.setReadOnly(true);
			validateConnection.setEditable(false);
			validationQuery.setReadOnly(true);
			ignoreSchema.setEditable(false);
		}
	}

}
