/*
 * Edits a web project's localization bundle storage, like the configuration I18N section, and adds
 * command handling. Switching bundleStoreType to "Database" builds one composite command. That
 * command first adds the "i18n.bundle.data" data model extension and then sets the attribute. If
 * building it throws, the error is logged and the inherited command is used instead.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.MFCompositeCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.datamodel.DataModelExtensions;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class WebProjectI18NPropertySection extends AbstractWebMLPropertySection {
    
    private ComboPropertyItem bundleStoreTypeItem;
    
    private TextFieldPropertyItem bundleRefreshTimeoutItem;

    public void createControls(final Composite parent,
            TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final int externalEditorsCount = 0;
        final Composite gridComposite = getWidgetHelper()
                .createMainGridComposite(parent);
        bundleStoreTypeItem = new ComboPropertyItem("bundleStoreType",
                "Bundle Store Type", externalEditorsCount, true);
        bundleStoreTypeItem.createControls(gridComposite, this);
        bundleStoreTypeItem.setItems(new String[] { "", "Database" },
                new String[] { "File", "Database" }, "", "", "");
        registerDefaultErrorIcons(bundleStoreTypeItem, "Invalid type", "");

        bundleRefreshTimeoutItem = new TextFieldPropertyItem(
                "db:bundleRefreshTimeout", "Bundle Refresh Timeout", false,
                externalEditorsCount);
        bundleRefreshTimeoutItem.createControls(gridComposite, this);
    }

    protected void refresh(final List<IMFElement> models,
            final IMFElement model, IMFElement commonParent,
            boolean editable, IMFRootElement rootElement,
            IProject[] referencedProjects) {
        bundleStoreTypeItem.refresh(models, model, commonParent, null);
        bundleRefreshTimeoutItem.refresh(models, model, commonParent, null);
        // The timeout is enabled only for an exact, case-sensitive "Database"; any other value
        // disables it.
        boolean enabled = "Database".equals(model.valueOf("@bundleStoreType"));
        bundleRefreshTimeoutItem.setEnabled(enabled);
        // The combo is locked through setEditable and the text field through setReadOnly.
        if (!editable) {
            bundleStoreTypeItem.setEditable(false);
            bundleRefreshTimeoutItem.setReadOnly(true);
        }
    }

    @Override
    public Command getCommand(String qname, IMFElement model, Object value,
            boolean isSingleModel) {
        // The attribute name is compared case-insensitively and the value exactly. So
        // "BUNDLESTORETYPE" with "Database" matches, but "bundleStoreType" with "database" does
        // not.
        if ("bundleStoreType".equalsIgnoreCase(qname)
                && "Database".equals(value)) {
            MFCompositeCommand command = new MFCompositeCommand(model);
            try {
                // The data model parts are added to the command before the attribute change, so
                // they come first in its order.
                DataModelExtensions.createDataModel("i18n.bundle.data", command);
                command.changeAttributeValue(model, qname, value != null ? value.toString(): null);
                return command;
            } catch (Exception e) {
                // After logging, control falls through, so the user still gets the plain attribute
                // change without the data model.
                WRUIStartupPlugin.logException(
                        e,
                        "Unable to create datamodel extensions for database stored localization bundle",
                        "com.cyderex.commons.mf.ui");
            }
        }
        // Every other edit, including a switch back to File, uses the inherited command.
        return super.getCommand(qname, model, value, isSingleModel);
    }
}
