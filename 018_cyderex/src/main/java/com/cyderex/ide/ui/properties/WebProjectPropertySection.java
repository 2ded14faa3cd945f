/*
 * Builds and maintains a tabbed property sheet section that edits the settings of a web project
 * element: output path, ports, encodings, server name, URL options, session and upload limits, URL
 * fragments, browser integration and project dependencies. createControls must run first, because
 * it creates every item in one grid composite and passes this section to each. refresh then copies
 * the selected element's values into the items and locks them when the project is not editable.
 * Edits come back through getCommand, which turns a property change into a command. It routes the
 * URL fragments flag to the web model and opens the project references dialog when dependencies
 * are switched on.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.IMFEditorPart;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditorPartListener;
import com.cyderex.ide.ui.properties.items.GlobalURLFragmentPropertyItem;
import com.cyderex.ide.ui.properties.items.OutputPathPropertyItem;
import com.cyderex.ide.ui.properties.items.ProjectDependenciesPropertyItem;

import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class WebProjectPropertySection extends
		AbstractWebMLPropertySection {

	private OutputPathPropertyItem outputPathItem;
	private TextFieldPropertyItem httpPortItem;
	private TextFieldPropertyItem httpsPortItem;
	private TextFieldPropertyItem defaultApplicationEncodingItem;
	private TextFieldPropertyItem defaultServerEncodingItem;
	private TextFieldPropertyItem serverNameItem;
	private NewBooleanPropertyItem useAbsoluteURLItem;
	private NewBooleanPropertyItem useDefaultURLEncodingItem;
	private TextFieldPropertyItem sessionTimeoutItem;
	private TextFieldPropertyItem maxUploadFileSizeItem;
	/**
	 * Reads and writes its flag on the web model of a project rather than on the project element
	 * itself; see the getSingleState override in createControls and the enableURLFragments branch
	 * of getCommand.
	 */
	private NewBooleanPropertyItem enableURLFragmentsItem;
	private GlobalURLFragmentPropertyItem globalURLFragmentItem;
	private NewBooleanPropertyItem enableBrowserIntegrationItem;
	/**
	 * Enabled only while the element's enableBrowserIntegration attribute is the string "true";
	 * refresh re-evaluates this every time it runs.
	 */
	private NewBooleanPropertyItem enableInspectElementsItem;
	private ProjectDependenciesPropertyItem enableProjectDependenciesItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		// Every item below is created into this one grid composite and given the same
		// externalEditorsCount.
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 2;
		outputPathItem = new OutputPathPropertyItem("outputPath", "Output Path", externalEditorsCount);
		outputPathItem.createControls(gridComposite, this);

		httpPortItem = new TextFieldPropertyItem("httpPort", "HTTP Port", false, externalEditorsCount);
		httpPortItem.createControls(gridComposite, this);

		httpsPortItem = new TextFieldPropertyItem("httpsPort", "HTTPS Port", false, externalEditorsCount);
		httpsPortItem.createControls(gridComposite, this);

		defaultApplicationEncodingItem = new TextFieldPropertyItem("defaultApplicationEncoding", "Default Application Encoding", false, externalEditorsCount);
		defaultApplicationEncodingItem.createControls(gridComposite, this);

		defaultServerEncodingItem = new TextFieldPropertyItem("defaultServerEncoding", "Default Server Encoding", false, externalEditorsCount);
		defaultServerEncodingItem.createControls(gridComposite, this);

		serverNameItem= new TextFieldPropertyItem("serverName", "Server Name", false, externalEditorsCount);
		serverNameItem.createControls(gridComposite, this);

		useAbsoluteURLItem = new NewBooleanPropertyItem("useAbsoluteURL", "Use Absolute URL", externalEditorsCount);
		useAbsoluteURLItem.createControls(gridComposite, this);

		useDefaultURLEncodingItem = new NewBooleanPropertyItem("useDefaultURLEncoding", "Use Default URL Encoding", externalEditorsCount);
		useDefaultURLEncodingItem.createControls(gridComposite, this);
		
		sessionTimeoutItem= new TextFieldPropertyItem("sessionTimeout", "Session Timeout", false, externalEditorsCount);
		sessionTimeoutItem.createControls(gridComposite, this);
		
		maxUploadFileSizeItem= new TextFieldPropertyItem("maxUploadFileSize", "Max Upload File Size", false, externalEditorsCount);
		maxUploadFileSizeItem.createControls(gridComposite, this);

		enableURLFragmentsItem = new NewBooleanPropertyItem("enableURLFragments", "Enable URL Fragments", externalEditorsCount) {

			// the URL fragments flag is stored on the web model, not on the project
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				// When the selection is a project, the flag's state is read from its web model;
				// any other element is passed to the superclass unchanged.
				if (model instanceof IWebProject) {
					model = ((IWebProject) model).getWebModel();
				}
				return super.getSingleState(model, data);
			}
		};
		enableURLFragmentsItem.createControls(gridComposite, this);

		globalURLFragmentItem = new GlobalURLFragmentPropertyItem(externalEditorsCount, "Global URL Fragment", "Choose Global URL Fragment:", "");
		globalURLFragmentItem.createControls(gridComposite, this);
		
		enableBrowserIntegrationItem = new NewBooleanPropertyItem("enableBrowserIntegration", "Browser Integration",externalEditorsCount);
		enableBrowserIntegrationItem.createControls(gridComposite, this);
		
		enableInspectElementsItem = new NewBooleanPropertyItem("enableInspectElements", "Inspect Elements",externalEditorsCount);
		enableInspectElementsItem.createControls(gridComposite, this);
		
		enableProjectDependenciesItem = new ProjectDependenciesPropertyItem("enableProjectDependencies",
				"Project Dependencies", externalEditorsCount);
		enableProjectDependenciesItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		outputPathItem.refresh(models, model, commonParent, null);

		// These five fields are filled straight from the element's attributes with valueOf rather
		// than through the item's own refresh.
		httpPortItem.setText(model.valueOf("@httpPort"));
		httpsPortItem.setText(model.valueOf("@httpsPort"));
		defaultApplicationEncodingItem.setText(model.valueOf("@defaultApplicationEncoding"));
		defaultServerEncodingItem.setText(model.valueOf("@defaultServerEncoding"));
		serverNameItem.setText(model.valueOf("@serverName"));

		useAbsoluteURLItem.refresh(models, model, commonParent, null);
		useDefaultURLEncodingItem.refresh(models, model, commonParent, null);

		sessionTimeoutItem.refresh(models, model, commonParent, null);
		maxUploadFileSizeItem.refresh(models, model, commonParent, null);
		enableURLFragmentsItem.refresh(models, model, commonParent, null );
		globalURLFragmentItem.refresh(models, model, commonParent, null );
		enableBrowserIntegrationItem.refresh(models, model, commonParent, null );
		// Only the exact string "true" enables the inspect elements item; a missing attribute or
		// any other value, such as "TRUE", leaves it disabled.
		boolean enableBrowserIntegrationGroup = "true".equals(model.valueOf("@enableBrowserIntegration"));
		enableInspectElementsItem.refresh(models, model, commonParent, null );
		enableInspectElementsItem.setEnabled(enableBrowserIntegrationGroup);
		enableProjectDependenciesItem.refresh(models, model, commonParent, null);
		enableProjectDependenciesItem.setEnabled(true);
		// For a non-editable project every item is locked: text fields through setReadOnly(true),
		// the others through setEditable(false).
		if (!isEditableProject) {
			outputPathItem.setEditable(false);
			httpPortItem.setReadOnly(true);
			httpsPortItem.setReadOnly(true);
			defaultApplicationEncodingItem.setReadOnly(true);
			defaultServerEncodingItem.setReadOnly(true);
			serverNameItem.setReadOnly(true);
			sessionTimeoutItem.setReadOnly(true);
			maxUploadFileSizeItem.setReadOnly(true);
			useAbsoluteURLItem.setEditable(false);
			useDefaultURLEncodingItem.setEditable(false);
			enableURLFragmentsItem.setEditable(false);
			globalURLFragmentItem.setEditable(false);
			enableBrowserIntegrationItem.setEditable(false);
			enableInspectElementsItem.setEditable(false);
			enableProjectDependenciesItem.setEditable(false);
		}
	}

	/**
	 * Returns null, so no change is made, when there is no model or when several elements are
	 * selected; otherwise the value may be converted or the target element swapped before the
	 * superclass builds the command.
	 */
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		if (model != null && isSingleModel) {
			if ("useAbsoluteURL".equals(propertyId) || "useDefaulURLEncoding".equals(propertyId)) {
				// For useAbsoluteURL the Boolean from the checkbox is stored as the string "true"
				// or "false", e.g. Boolean.TRUE becomes "true"; value must be a Boolean here or
				// the cast fails.
				value = BooleanUtils.toString(((Boolean) value).booleanValue(), "true", "false");
			}
			else if ("enableProjectDependencies".equals(propertyId)) {
				if (((Boolean) value).booleanValue()) {
					// let the user pick the referenced projects; cancelling aborts the change
					PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(Workbenches.getActiveShell(), MFPlugin.getDefault().getFile(model.getRootElement()).getProject(), "org.eclipse.ui.propertypages.project.reference", null, null);
					if (dialog.open() != Window.OK) {
						// refresh() runs before returning null, so the controls are redrawn from
						// the model, which this cancel leaves unchanged; null means no command is
						// executed.
						refresh();
						return null;
					}
				}
				// Reached when the flag is turned off, or when it is turned on and the dialog
				// ended with OK; the active editor must be an IMFEditorPart or the cast fails.
				// Control then falls through to the generic command below.
				IMFEditorPart editor = (IMFEditorPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				WebProjectEditorPartListener.handleDescriptionProjectFileChanged(editor);
			}
			else if ("enableURLFragments".equals(propertyId)) {
				// The command targets the web model, matching where the item reads its state;
				// model must be an IWebProject here or the cast fails.
				IWebModel webModel = ((IWebProject)model).getWebModel(); 
				return super.getCommand(propertyId, webModel, value);
			}
			// Every other single-model property, including the converted ones above, gets its
			// command against the selected element itself.
			return super.getCommand(propertyId, model, value);
		}
		return null;
	}
}
