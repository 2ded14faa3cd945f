/*
 * Edits a project's job scheduling settings. These are the thread pool size, a job store type
 * combo and a job database picker. They also include the schema and table prefix, a clustered
 * store flag and a job group name. Every item gets one external editor slot. The refresh method
 * reloads all seven items and then enables the database, table prefix and clustered flag only when
 * jobStoreType is exactly "Database". When the project is not editable, it locks every item.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.QuartzDatabasePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class WebProjectConfigurationServicesPropertySection extends AbstractWebMLPropertySection {

    private TextFieldPropertyItem threadPoolSizeItem;
    
    private ComboPropertyItem jobStoreTypeItem;
    
    private QuartzDatabasePropertyItem jobDatabaseItem;

    private TextFieldPropertyItem jobSchemaItem;

    private TextFieldPropertyItem jobTablePrefixItem;

    private NewBooleanPropertyItem clusteredJobStoreItem;

    private TextFieldPropertyItem jobGroupNameItem;
    
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        // The same slot count is used by all seven items.
        final int externalEditorsCount = 1;
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        threadPoolSizeItem = new TextFieldPropertyItem("threadPoolSize", "Thread Pool Size", false, externalEditorsCount);
        threadPoolSizeItem.createControls(gridComposite, this);
        jobStoreTypeItem = new ComboPropertyItem("jobStoreType", "Job Store Type", externalEditorsCount, true);
        jobStoreTypeItem.createControls(gridComposite, this);
        // Entries pair by position: "" with "Memory" and "Database" with "Database".
        jobStoreTypeItem.setItems(
                new String[] {"", "Database"},
                new String[] {"Memory", "Database"},
                "", "", ""
        );
        registerDefaultErrorIcons(jobStoreTypeItem, "Invalid type", "");
        jobDatabaseItem = new QuartzDatabasePropertyItem("db:jobDatabase", "Job Database", externalEditorsCount); 
        jobDatabaseItem.createControls(gridComposite, this);
        jobSchemaItem = new TextFieldPropertyItem("db:jobSchema", "Job Schema", false, externalEditorsCount);
        jobSchemaItem.createControls(gridComposite, this);
        jobTablePrefixItem = new TextFieldPropertyItem("db:jobTablePrefix", "Job Table Prefix", false, externalEditorsCount);
        jobTablePrefixItem.createControls(gridComposite, this);
        clusteredJobStoreItem = new NewBooleanPropertyItem("db:clusteredJobStore", "Clustered Job Store", externalEditorsCount);
        clusteredJobStoreItem.createControls(gridComposite, this);
        jobGroupNameItem = new TextFieldPropertyItem("jobGroupName", "Job Group Name", false, externalEditorsCount);
        jobGroupNameItem.createControls(gridComposite, this);
    }
    
    protected void refresh(final List<IMFElement> models, final IMFElement model, IMFElement commonParent,
            boolean editable, IMFRootElement rootElement, IProject[] referencedProjects) {
        threadPoolSizeItem.refresh(models, model, commonParent, null);
        jobStoreTypeItem.refresh(models, model, commonParent, null);
        jobDatabaseItem.refresh(models, model, commonParent, null);
        jobSchemaItem.refresh(models, model, commonParent, null);
        jobTablePrefixItem.refresh(models, model, commonParent, null);
        clusteredJobStoreItem.refresh(models, model, commonParent, null);
        // For example, "Database" enables three items and any other value, including empty,
        // disables them. The schema and group name items are not touched by this flag.
        boolean enabled = "Database".equals(model.valueOf("@jobStoreType"));
        jobDatabaseItem.setEnabled(enabled);
        jobTablePrefixItem.setEnabled(enabled);
        jobGroupNameItem.refresh(models, model, commonParent, null);
        clusteredJobStoreItem.setEnabled(enabled);
        // Combo and boolean items are locked through setEditable, and text items through
        // setReadOnly.
        if(!editable) {
            threadPoolSizeItem.setReadOnly(true);
            jobStoreTypeItem.setEditable(false);
            jobDatabaseItem.setEditable(false);
            jobSchemaItem.setReadOnly(true);
            jobTablePrefixItem.setReadOnly(true);
            clusteredJobStoreItem.setEditable(false);
            jobGroupNameItem.setReadOnly(true);
        }
    }
}
