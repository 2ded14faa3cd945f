/*
 * Builds a mapping property section for database import settings: two mask text fields checked as
 * regular expressions, switches for SQL echo, index reading and procedure reading, two
 * export-prefix text fields and a switch for the view export suffix. createControls creates the
 * items in a fixed order, which sets their row order in the grid, and keeps each item in a field.
 * refresh then reloads every item from the selected models and makes all of them read-only when
 * the selection cannot be edited.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.RegExpValidator;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractDatabaseAdvancedMappingPropertySection extends
		AbstractMappingPropertySection {

	private TextFieldPropertyItem schemaRegExp;
	private TextFieldPropertyItem tableRegExp;

	private NewBooleanPropertyItem showSQLItem;
	private NewBooleanPropertyItem readIndexesItem;
	private NewBooleanPropertyItem readProceduresItem;
	private TextFieldPropertyItem tableExportPrefixItem;
	private TextFieldPropertyItem viewExportPrefixItem;
	private NewBooleanPropertyItem disableViewExportSuffixItem;

	/**
	 * A single static validator instance is shared by both mask fields in every instance of this
	 * section.
	 */
	private static final IPropertyValidator REGEXP_VALIDATOR = new RegExpValidator();

	/**
	 * The boolean argument is not stored or read.
	 */
	public AbstractDatabaseAdvancedMappingPropertySection(boolean configuration) {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The superclass controls are created first, and the items below go into a new main grid
		// composite under the same parent.
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		schemaRegExp = new TextFieldPropertyItem("schemaRegex",
				"Schema Mask", false, 0);
		schemaRegExp.createControls(gridComposite, this);
		tableRegExp = new TextFieldPropertyItem("tableRegex",
				"Table Mask", false, 0);
		tableRegExp.createControls(gridComposite, this);

		showSQLItem = new NewBooleanPropertyItem(
				"showSQL",
				"Show SQL in Console", 0);
		showSQLItem.createControls(gridComposite, this);

		readIndexesItem = new NewBooleanPropertyItem(
				"readIndexes",
				"Read Indexes", 0);
		readIndexesItem.createControls(gridComposite, this);

		readProceduresItem = new NewBooleanPropertyItem(
				"readProcedures",
				"Read Procedures", 0);
		readProceduresItem.createControls(gridComposite, this);
		
		// Validators are attached after the mask fields' controls exist, so both fields are
		// already built when the validator is set.
		schemaRegExp.setPropertyValidator(REGEXP_VALIDATOR);
		tableRegExp.setPropertyValidator(REGEXP_VALIDATOR);
		
		tableExportPrefixItem = new TextFieldPropertyItem("tableExportPrefix", "Table Export Prefix", false, 0);
		tableExportPrefixItem.createControls(gridComposite, this);
		
		viewExportPrefixItem = new TextFieldPropertyItem("viewExportPrefix", "View Export Prefix", false, 0);
		viewExportPrefixItem.createControls(gridComposite, this);
		
		disableViewExportSuffixItem = new NewBooleanPropertyItem("disableViewExportSuffix", "Disable View Export Suffix", 0);
		disableViewExportSuffixItem.createControls(gridComposite, this);
		
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement mainModel,
			IMFElement parentModel, boolean editable,
			IMFRootElement webmlRoot, IProject[] otherProjects) {

		// Each item receives the whole model list together with the main and parent models; the
		// last argument is passed as null for all of them.
		schemaRegExp.refresh(models, mainModel, parentModel,
				null);
		tableRegExp.refresh(models, mainModel, parentModel,
				null);

		showSQLItem.refresh(models, mainModel, parentModel,
				null);
		readIndexesItem.refresh(models, mainModel,
				parentModel, null);
		readProceduresItem.refresh(models, mainModel,
				parentModel, null);
		tableExportPrefixItem.refresh(models, mainModel,
				parentModel, null);
		viewExportPrefixItem.refresh(models, mainModel,
				parentModel, null);
		disableViewExportSuffixItem.refresh(models, mainModel,
				parentModel, null);
		
		// Items are only switched off here, and nothing in this method switches them back on when
		// editable is true.
		if (!editable) {
			schemaRegExp.setEditable(false);
			tableRegExp.setEditable(false);

			showSQLItem.setEditable(false);
			readIndexesItem.setEditable(false);
			readProceduresItem.setEditable(false);
			tableExportPrefixItem.setEditable(false);
			viewExportPrefixItem.setEditable(false);
			disableViewExportSuffixItem.setEditable(false);
		}		
	}
}
