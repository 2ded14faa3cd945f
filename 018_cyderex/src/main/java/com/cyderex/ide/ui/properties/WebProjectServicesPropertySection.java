/*
 * Builds and refreshes a property sheet section for a web project's job scheduling settings. These
 * are the thread pool size and the job store type, plus the job database, schema, table prefix and
 * clustering used for a database store, and a job group name. createControls creates the items in
 * one grid composite. refresh then fills them from the selected element and loads the schema
 * choices from the chosen job database. It also enables the database-only items according to the
 * store type.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.QuartzDatabasePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class WebProjectServicesPropertySection extends
		AbstractWebMLPropertySection {

	private TextFieldPropertyItem threadPoolSizeItem;
	private ComboPropertyItem jobStoreTypeItem;
	private QuartzDatabasePropertyItem jobDatabaseItem;
	private ComboPropertyItem jobSchemaItem;
	private TextFieldPropertyItem jobTablePrefixItem;
	private NewBooleanPropertyItem clusteredJobStoreItem;
	private TextFieldPropertyItem jobGroupNameItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		int externalEditorsCount = 2; 
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		threadPoolSizeItem = new TextFieldPropertyItem("threadPoolSize", "Thread Pool Size", false, externalEditorsCount);
		threadPoolSizeItem.createControls(gridComposite, this);

		jobStoreTypeItem = new ComboPropertyItem("jobStoreType", "Job Store Type", externalEditorsCount, true);
		jobStoreTypeItem.createControls(gridComposite, this);
		// The combo offers Memory and Database; the stored values include the empty string, and
		// refresh treats anything other than "Database" as a non-database store.
		jobStoreTypeItem.setItems(new String[] { "", "Database" }, new String[] { "Memory", "Database" }, "", "", "");
		registerDefaultErrorIcons(jobStoreTypeItem, "Invalid type", "");
		
		jobDatabaseItem = new QuartzDatabasePropertyItem("db:jobDatabase", "Job Database",2);
		jobDatabaseItem.createControls(gridComposite, this);
		
		jobSchemaItem = new ComboPropertyItem("db:jobSchema", "Job Schema", externalEditorsCount);
		jobSchemaItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(jobSchemaItem, "Schema not found", "Inherited schema not found");

		jobTablePrefixItem = new TextFieldPropertyItem("db:jobTablePrefix", "Job Table Prefix", false, externalEditorsCount); 
		jobTablePrefixItem.createControls(gridComposite, this);

		clusteredJobStoreItem = new NewBooleanPropertyItem("db:clusteredJobStore", "Clustered Job Store", externalEditorsCount);
		clusteredJobStoreItem.createControls(gridComposite, this);

		jobGroupNameItem = new TextFieldPropertyItem("jobGroupName", "Job Group Name", false, externalEditorsCount); 
		jobGroupNameItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		threadPoolSizeItem.refresh(models, model, commonParent, null);
		jobStoreTypeItem.refresh(models, model, commonParent, null);
		
		jobDatabaseItem.refresh(models, model, commonParent, null);
		
		IDatabase refreshedDb = DataModelHelper.getRefreshedMappingDatabase(model, "db:jobDatabase");
		// The schema combo is filled from the job database resolved through the db:jobDatabase
		// attribute, and isEditableProject is passed in here; the read-only block below does not
		// touch jobSchemaItem.
		AbstractMappingPropertySection.refreshSchemaItem(model, refreshedDb, "@db:jobSchema", jobSchemaItem, isEditableProject);
		jobTablePrefixItem.refresh(models, model, commonParent, null);
		clusteredJobStoreItem.refresh(models, model, commonParent, null);
		// the database settings only apply to a database job store
		boolean enabled = "Database".equals(model.valueOf("@jobStoreType"));
		// Any store type other than exactly "Database", including an empty or missing one,
		// disables the database, prefix and clustering items; the schema and job group name items
		// are not affected by this flag.
		jobDatabaseItem.setEnabled(enabled);
		jobTablePrefixItem.setEnabled(enabled);
		jobGroupNameItem.refresh(models, model, commonParent, null);
		clusteredJobStoreItem.setEnabled(enabled);
		
		// A non-editable project locks every item except the schema combo, whose state is set
		// through refreshSchemaItem above.
		if (!isEditableProject) {
			threadPoolSizeItem.setReadOnly(true);
			jobStoreTypeItem.setEditable(false);
			jobDatabaseItem.setEditable(false);
			jobTablePrefixItem.setReadOnly(true);
			clusteredJobStoreItem.setEditable(false);
			jobGroupNameItem.setReadOnly(true);
		}
	}
}
