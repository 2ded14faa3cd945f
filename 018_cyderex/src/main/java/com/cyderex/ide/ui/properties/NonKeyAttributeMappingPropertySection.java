/*
 * Shows how a non-key attribute maps to the database, with schema, table and column pickers, join
 * criteria, a password crypt algorithm, boolean true/false values, a fixed character length, a
 * Hibernate type and a CLOB flag. createControls builds all the items once. refresh then fills
 * them from the selected attribute, resolving schema, database and table through DataModelHelper
 * and the inherited picker refresh helpers. Many editors are switched on or off by @type,
 * @derivationQuery and whether a custom Hibernate type is set.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.DataModelHelper.AttributeType;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.properties.items.JoinColumnPropertyItem;
import com.cyderex.ide.ui.properties.items.PasswordCryptAlgorithmPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class NonKeyAttributeMappingPropertySection extends
		AbstractMappingPropertySection {

	private ComboPropertyItem schemaItem;

	private DBElementPropertyItem tableItem;

	private DBElementPropertyItem columnItem;

	private JoinColumnPropertyItem joinColumnsItem;

	private PasswordCryptAlgorithmPropertyItem cryptAlgorithm;

	private TextFieldPropertyItem trueValueItem;

	private TextFieldPropertyItem falseValueItem;

	private TextFieldPropertyItem charLengthItem;

	private TextFieldPropertyItem hibernateTypeItem;

	private NewBooleanPropertyItem clobItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite mainComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		// One external value, 1, is shared by every item in the section.
		int external = 1;

		schemaItem = new ComboPropertyItem("db:schema", "Schema", external);
		schemaItem.createControls(mainComposite, this);
		registerDefaultErrorIcons(schemaItem, "Schema not found", "Inherited schema not found");

		// Anonymous subclasses override accectErrorStatusIfNotEditable to return true, for both
		// the table and the column picker.
		tableItem = new DBElementPropertyItem("db:table", "Table", external) {
			@Override
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		tableItem.createControls(mainComposite, this);
		registerDefaultErrorIcons(tableItem, "Table not found", "Inherited table not found");

		columnItem = new DBElementPropertyItem("db:column", "Column", external) {
			@Override
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		columnItem.createControls(mainComposite, this);
		// The column item gets an empty second message, so only the direct not-found case has
		// text.
		registerDefaultErrorIcons(columnItem, "Column not found", "");

		joinColumnsItem = new JoinColumnPropertyItem("Join Criteria", external);
		joinColumnsItem.createControls(mainComposite, this);

		cryptAlgorithm = new PasswordCryptAlgorithmPropertyItem(
				"db:cryptAlgorithm", "Crypt Algorithm", external);
		cryptAlgorithm.createControls(mainComposite, this);

		trueValueItem = new TextFieldPropertyItem("db:trueValue", "True Value",
				false, external);
		trueValueItem.createControls(mainComposite, this);

		falseValueItem = new TextFieldPropertyItem("db:falseValue",
				"False Value", false, external);
		falseValueItem.createControls(mainComposite, this);

		charLengthItem = new TextFieldPropertyItem("db:charLength",
				"Fixed Char Length", false, external);
		charLengthItem.createControls(mainComposite, this);

		hibernateTypeItem = new TextFieldPropertyItem("db:hibernateType",
				"Hibernate Type", false, external);
		hibernateTypeItem.createControls(mainComposite, this);

		clobItem = new NewBooleanPropertyItem("db:clob", "CLOB", external);
		clobItem.createControls(mainComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Schema and database are resolved once and shared by the three picker refreshes that
		// follow.
		String currentSchema = DataModelHelper.getCurrentSchema(model);
		IDatabase db = DataModelHelper.getMappingDatabase(model);

		refreshSchemaItem(model, db, "@db:schema", schemaItem,
				isEditableProject);

		refreshTableItem(model, currentSchema, db, tableItem,
				isEditableProject);

		// The current table is read after the table picker refresh, and it feeds both the column
		// picker and its enablement below.
		String currentTable = DataModelHelper.getCurrentTable(model);
		refreshColumnItem(model, currentTable, currentSchema, db, columnItem,
				isEditableProject);

		boolean dbRefreshed = DataModelHelper.isDBRefreshed(db);
		// The column picker is usable only when the database has been refreshed, the attribute has
		// no derivation query and a table is set; an empty table string disables it.
		columnItem.setEnabled(dbRefreshed
				&& (model.valueOf("@derivationQuery").equals(""))
				&& !currentTable.equals(""));

		joinColumnsItem.refresh(models, model, commonParent, null);
		// Join criteria test the raw @db:table attribute rather than the resolved current table,
		// and they likewise require an empty derivation query.
		joinColumnsItem.setEnabled((model.valueOf("@derivationQuery"))
				.equals("")
				&& !(model.valueOf("@db:table").equals("")));

		// Crypt algorithms come from the RUNTIME_CRYPTALGORITHMS preference only for password
		// attributes; any other type disables the editor.
		if (model.valueOf("@type").equals(AttributeType.PASSWORD.getName())) {
			IPreferenceStore prefStore = WRUIPlugin.getDefault()
					.getPreferenceStore();
			// The preference is a '|'-separated list of label=value pairs, so "A=x|B=y" gives
			// labels ["", "A", "B"] and values ["", "x", "y"]; an empty preference leaves only the
			// blank choice.
			String[] stringValues = StringUtils.split(
					prefStore.getString("RUNTIME_CRYPTALGORITHMS"),
					"|");
			// Both arrays get one extra slot so that index 0 can hold a blank choice ahead of the
			// configured entries.
			String[] values = new String[stringValues.length + 1];
			String[] labels = new String[stringValues.length + 1];
			values[0] = "";
			labels[0] = "";
			for (int i = 0; i < stringValues.length; i++) {
				// Each entry is expected to hold an '=', with the label before it and the value
				// after it.
				String[] entry = stringValues[i].split("=");
				labels[i + 1] = entry[0];
				values[i + 1] = entry[1];
			}
			cryptAlgorithm.setItems(values, labels,
					model.valueOf("@db:cryptAlgorithm"), "", "");
			cryptAlgorithm.setEnabled(true);
		} else {
			cryptAlgorithm.setEnabled(false);
		}

		boolean isBoolean = model.valueOf("@type").equals(
				AttributeType.BOOLEAN.getName());
		boolean isString = model.valueOf("@type").equals(
				AttributeType.STRING.getName());
		boolean isPassword = model.valueOf("@type").equals(
				AttributeType.PASSWORD.getName());
		boolean isURL = model.valueOf("@type").equals(
				AttributeType.URL.getName());
		boolean isBLOB = model.valueOf("@type").equals(
				AttributeType.BLOB.getName());
		// Any non-empty @db:hibernateType counts as a custom type and disables the true/false and
		// length editors below.
		boolean hasCustomType = !model.valueOf("@db:hibernateType").equals("");

		// Text is written only to the editors that match the type, so a boolean attribute leaves
		// the length field with its earlier text, but disabled.
		if (isBoolean) {
			trueValueItem.setText(model.valueOf("@db:trueValue"));
			falseValueItem.setText(model.valueOf("@db:falseValue"));
		} else if (isString || isPassword || isURL || isBLOB) {
			charLengthItem.setText(model.valueOf("@db:charLength"));
		}
		hibernateTypeItem.setText(model.valueOf("@db:hibernateType"));
		trueValueItem.setEnabled(!hasCustomType && isBoolean);
		falseValueItem.setEnabled(!hasCustomType && isBoolean);
		charLengthItem.setEnabled(!hasCustomType
				&& (isString || isPassword || isURL || isBLOB));

		// The CLOB flag is enabled only for TEXT attributes, yet it is refreshed whatever the
		// type.
		clobItem.setEnabled(model.valueOf("@type").equals(
				AttributeType.TEXT.getName()));
		clobItem.refresh(models, model, commonParent, null);

		// The three pickers already received isEditableProject through their refresh helpers, so
		// only the remaining editors are locked here.
		if (!isEditableProject) {
			joinColumnsItem.setEditable(false);
			cryptAlgorithm.setEditable(false);
			trueValueItem.setReadOnly(true);
			falseValueItem.setReadOnly(true);
			charLengthItem.setReadOnly(true);
			hibernateTypeItem.setReadOnly(true);
			clobItem.setEditable(false);
		}
	}
}
