/*
 * Edits a project's localization bundle storage: a combo for the bundleStoreType attribute and a
 * text item for db:bundleRefreshTimeout. On refresh, both items load their values. The timeout
 * item is enabled only when the stored type is "Database", and both are locked when the project is
 * not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class WebProjectConfigurationI18NPropertySection extends AbstractWebMLPropertySection {
    
    private ComboPropertyItem bundleStoreTypeItem;
    
    private TextFieldPropertyItem bundleRefreshTimeoutItem;

    public void createControls(final Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final int externalEditorsCount = 0;
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        bundleStoreTypeItem = new ComboPropertyItem("bundleStoreType", "Bundle Store Type", externalEditorsCount, true);
        bundleStoreTypeItem.createControls(gridComposite, this);
        // Entries pair by position: "" with "File" and "Database" with "Database".
        bundleStoreTypeItem.setItems(
                new String[] {"", "Database"},
                new String[] {"File", "Database"},
                "", "", ""
        );
        registerDefaultErrorIcons(bundleStoreTypeItem, "Invalid type", "");
        
        bundleRefreshTimeoutItem = new TextFieldPropertyItem("db:bundleRefreshTimeout", "Bundle Refresh Timeout", false, externalEditorsCount);
        bundleRefreshTimeoutItem.createControls(gridComposite, this);
    }
    
    protected void refresh(final List<IMFElement> models, final IMFElement model, IMFElement commonParent,
            boolean editable, IMFRootElement rootElement, IProject[] referencedProjects) {
        bundleStoreTypeItem.refresh(models, model, commonParent, null);
        bundleRefreshTimeoutItem.refresh(models, model, commonParent, null);
        // The match is exact and case-sensitive. With "Database" the timeout is enabled; an empty
        // value, "database" or any other value disables it.
        boolean enabled = "Database".equals(model.valueOf("@bundleStoreType"));
        bundleRefreshTimeoutItem.setEnabled(enabled);
        // The combo is locked through setEditable and the text field through setReadOnly.
        if (!editable) {
            bundleStoreTypeItem.setEditable(false);
            bundleRefreshTimeoutItem.setReadOnly(true);
        }
    }

}
