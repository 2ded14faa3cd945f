/*
 * Builds and refreshes the property sheet for a deployment configuration element. Fifteen property
 * items are created once in createControls and kept in fields, and each refresh then loads the
 * selected element into every item. Text items cover the name, ports, encodings, server name,
 * timeout and upload size, boolean items cover the URL and browser options, and dedicated items
 * handle the output path and the running profile. The Inspect Elements item is enabled only while
 * the element's browser-integration attribute reads exactly "true". A non-editable project locks
 * every item after the refresh.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.OutputPathPropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * The item fields stay null until createControls has run, so refresh may only be called after it.
 */
public class DeploymentConfigurationPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem; // ID
	private TextFieldPropertyItem nameItem; // Name
	private OutputPathPropertyItem outputPathItem; // Output Path
	private TextFieldPropertyItem httpPortItem; // HTTP Port
	private TextFieldPropertyItem httpsPortItem; // HTTPS Port
	private TextFieldPropertyItem defaultApplicationEncodingItem; // Default Application Encoding
	private TextFieldPropertyItem defaultServerEncodingItem; // Default Server Encoding
	private TextFieldPropertyItem serverNameItem; // Server Name
	private NewBooleanPropertyItem useAbsoluteURLItem; // Use Absolute URL
	private NewBooleanPropertyItem useDefaultURLEncodingItem; // Use Default URL Encoding
	private TextFieldPropertyItem sessionTimeoutItem; // Session Timeout
	private TextFieldPropertyItem maxUploadFileSizeItem; // Max Upload File Size
	private NewBooleanPropertyItem enableBrowserIntegrationItem; // Browser Integration
	private NewBooleanPropertyItem enableInspectElementsItem; // Inspect Elements
	private RunningProfilesPropertyItem currentRunningProfileItem; // Current Running Profile

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		// Every item is placed into this one grid composite, and SWT grid layouts place children
		// in creation order, so the sequence of createControls calls below is the order of the
		// rows on screen.
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same value goes to every item constructor in this section, so changing it here
		// changes it for all fifteen items.
		int externalEditorsCount = 2;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		// The first string is the key the item is bound to, and the second is its visible label.
		// The keys match the model's attribute names, as the "@enableBrowserIntegration" lookup in
		// refresh shows for the key passed to the Browser Integration item. The boolean flag is
		// false for every text item in this section.
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		outputPathItem = new OutputPathPropertyItem("outputPath", "Output Path", externalEditorsCount);
		outputPathItem.createControls(gridComposite, this);
		httpPortItem = new TextFieldPropertyItem("httpPort", "HTTP Port", false, externalEditorsCount);
		httpPortItem.createControls(gridComposite, this);
		httpsPortItem = new TextFieldPropertyItem("httpsPort", "HTTPS Port", false, externalEditorsCount);
		httpsPortItem.createControls(gridComposite, this);
		defaultApplicationEncodingItem = new TextFieldPropertyItem("defaultApplicationEncoding",
				"Default Application Encoding", false, externalEditorsCount);
		defaultApplicationEncodingItem.createControls(gridComposite, this);
		defaultServerEncodingItem = new TextFieldPropertyItem("defaultServerEncoding", "Default Server Encoding",
				false, externalEditorsCount);
		defaultServerEncodingItem.createControls(gridComposite, this);
		serverNameItem = new TextFieldPropertyItem("serverName", "Server Name", false, externalEditorsCount);
		serverNameItem.createControls(gridComposite, this);
		useAbsoluteURLItem = new NewBooleanPropertyItem("useAbsoluteURL", "Use Absolute URL", externalEditorsCount);
		useAbsoluteURLItem.createControls(gridComposite, this);
		useDefaultURLEncodingItem = new NewBooleanPropertyItem("useDefaultURLEncoding", "Use Default URL Encoding",
				externalEditorsCount);
		useDefaultURLEncodingItem.createControls(gridComposite, this);
		sessionTimeoutItem = new TextFieldPropertyItem("sessionTimeout", "Session Timeout", false,
				externalEditorsCount);
		sessionTimeoutItem.createControls(gridComposite, this);
		maxUploadFileSizeItem = new TextFieldPropertyItem("maxUploadFileSize", "Max Upload File Size", false,
				externalEditorsCount);
		maxUploadFileSizeItem.createControls(gridComposite, this);
		enableBrowserIntegrationItem = new NewBooleanPropertyItem("enableBrowserIntegration", "Browser Integration",
				externalEditorsCount);
		enableBrowserIntegrationItem.createControls(gridComposite, this);
		enableInspectElementsItem = new NewBooleanPropertyItem("enableInspectElements", "Inspect Elements",
				externalEditorsCount);
		enableInspectElementsItem.createControls(gridComposite, this);
		currentRunningProfileItem = new RunningProfilesPropertyItem("currentRunningProfile", "Current Running Profile",
				false, externalEditorsCount);
		currentRunningProfileItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// Every item gets the same selection arguments, with null as the last argument each time.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		outputPathItem.refresh(models, model, commonParent, null);
		httpPortItem.refresh(models, model, commonParent, null);
		httpsPortItem.refresh(models, model, commonParent, null);
		defaultApplicationEncodingItem.refresh(models, model, commonParent, null);
		defaultServerEncodingItem.refresh(models, model, commonParent, null);
		serverNameItem.refresh(models, model, commonParent, null);
		useAbsoluteURLItem.refresh(models, model, commonParent, null);
		useDefaultURLEncodingItem.refresh(models, model, commonParent, null);
		sessionTimeoutItem.refresh(models, model, commonParent, null);
		maxUploadFileSizeItem.refresh(models, model, commonParent, null);
		enableBrowserIntegrationItem.refresh(models, model, commonParent, null);
		// The value is read straight from the model, not from the checkbox item. The comparison is
		// exact and case-sensitive, so an absent attribute, "false" or "TRUE" all give false.
		boolean enableBrowserIntegrationGroup = "true".equals(model.valueOf("@enableBrowserIntegration"));
		enableInspectElementsItem.refresh(models, model, commonParent, null);
		// This is applied right after the item's own refresh, so on each refresh Inspect Elements
		// follows the model. With enableBrowserIntegration="true" it is enabled, and with any
		// other value it is greyed out.
		enableInspectElementsItem.setEnabled(enableBrowserIntegrationGroup);
		currentRunningProfileItem.refresh(models, model, commonParent, null);
		// This block only locks the items, for non-editable projects. Text and ID items use
		// setReadOnly(true), while the path, boolean and profile items use setEditable(false).
		if (!isEditableProject) {
			idItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			outputPathItem.setEditable(false);
			httpPortItem.setReadOnly(true);
			httpsPortItem.setReadOnly(true);
			defaultApplicationEncodingItem.setReadOnly(true);
			defaultServerEncodingItem.setReadOnly(true);
			serverNameItem.setReadOnly(true);
			useAbsoluteURLItem.setEditable(false);
			useDefaultURLEncodingItem.setEditable(false);
			enableBrowserIntegrationItem.setEditable(false);
			sessionTimeoutItem.setReadOnly(true);
			maxUploadFileSizeItem.setReadOnly(true);
			enableInspectElementsItem.setEditable(false);
			currentRunningProfileItem.setEditable(false);
		}
	}

}
