/*
 * Edits the security settings of a project or deployment configuration: URL and BLOB protection,
 * the digest used for that protection, and the admin area with its credentials. createControls
 * builds all fields once, and refresh reloads them from the element, filling the digest provider
 * combo from a plugin preference. Digest fields are enabled only while URL or BLOB protection is
 * on, the provider and algorithm fields additionally need the provider digest type, and admin
 * fields need the admin area switch. getHelpContextId picks a help page by the kind of element
 * selected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.RadioPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.DigestAlgorithmPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class DefaultSecurityPropertySection extends
		AbstractWebMLPropertySection {

	private NewBooleanPropertyItem protectURLItem;
	private NewBooleanPropertyItem protectBLOBItem;
	private TextFieldPropertyItem digestIdItem;
	private NewBooleanPropertyItem digestWithSessionIdItem;
	private RadioPropertyItem digestTypeItem;
	private DigestAlgorithmPropertyItem digestAlgorithmItem;
	private ComboPropertyItem digestProviderClassItem;
	private NewBooleanPropertyItem adminEnabledItem;
	private TextFieldPropertyItem adminPathItem;
	private TextFieldPropertyItem adminUserItem;
	private PasswordPropertyItem adminPasswordItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item in this section is created with an external editor count of 1, unlike the
		// other sections here, which pass 0.
		int externalEditorsCount = 1;
		protectURLItem = new NewBooleanPropertyItem("protectURL", "Protect URL",
				externalEditorsCount);
		protectURLItem.createControls(gridComposite, this);
		protectBLOBItem = new NewBooleanPropertyItem("protectBLOB", "Protect BLOB",
				externalEditorsCount);
		protectBLOBItem.createControls(gridComposite, this);
		digestIdItem = new TextFieldPropertyItem("digestId", "Digest Id", false,
				externalEditorsCount);
		digestIdItem.createControls(gridComposite, this);
		digestWithSessionIdItem = new NewBooleanPropertyItem("digestWithSessionId", "Digest with Session ID",
				externalEditorsCount);
		digestWithSessionIdItem.createControls(gridComposite, this);
		// Option order matters: refresh selects index 1 for "provider" and index 0 for anything
		// else, including an unset digestType.
		digestTypeItem = new RadioPropertyItem("digestType", "Digest Type", new String[] {"CRC", "provider"},
				externalEditorsCount);
		digestTypeItem.createControls(gridComposite, this);
		digestProviderClassItem = new ComboPropertyItem("digestProviderClass", "Digest Provider",
				externalEditorsCount);
		digestProviderClassItem.createControls(gridComposite, this);
		digestAlgorithmItem = new DigestAlgorithmPropertyItem("digestAlgorithm", "Digest Algorithm", false,
				externalEditorsCount);
		digestAlgorithmItem.createControls(gridComposite, this);
		adminEnabledItem = new NewBooleanPropertyItem("adminArea", "Enable Admin Area",
				externalEditorsCount);
		adminEnabledItem.createControls(gridComposite, this);
		adminPathItem = new TextFieldPropertyItem("adminPath", "Admin Path", false,
				externalEditorsCount);
		adminPathItem.createControls(gridComposite, this);
		adminUserItem = new TextFieldPropertyItem("adminUser", "Admin Username",
				false, externalEditorsCount);
		adminUserItem.createControls(gridComposite, this);
		// The admin password item is bound to adminPassword plus cryptedPassword and is loaded
		// through its own refresh.
		adminPasswordItem = new PasswordPropertyItem("adminPassword", "Admin Password",
				"cryptedPassword", false, externalEditorsCount);
		adminPasswordItem.createControls(gridComposite, this);
	}
	
	/**
	 * Reads RUNTIME_DIGEST_PROVIDERS on every refresh, so preference changes show up the next time
	 * the section is shown.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		IPreferenceStore prefStore = WRUIPlugin.getDefault()
				.getPreferenceStore();
		// The preference holds "|"-separated label=value pairs; for "A=x|B=y" the loop builds
		// labels ["", "A", "B"] and values ["", "x", "y"]. Slot 0 is a blank choice for an unset
		// provider, and an empty preference yields only that blank entry, since StringUtils.split
		// returns an empty array for empty text.
		String[] stringValues = StringUtils.split(prefStore.getString("RUNTIME_DIGEST_PROVIDERS"), "|");
		String[] values = new String[stringValues.length + 1];
		String[] labels = new String[stringValues.length + 1];
		values[0] = "";
		labels[0] = "";
		for (int i = 0; i < stringValues.length; i++) {
			String[] entry = stringValues[i].split("=");
			labels[i + 1] = entry[0];
			values[i + 1] = entry[1];
		}
		// Digest settings only matter if something is protected, so either flag equal to "true"
		// enables them; both absent or any other text disables them.
		boolean enableDigest = "true".equals(model.valueOf("@protectURL")) || "true".equals(model.valueOf("@protectBLOB"));
		boolean providerEnabled = "provider".equals(model.valueOf("@digestType"));
		boolean enableAdmin = "true".equals(model.valueOf("@adminArea"));
		protectURLItem.refresh(models, model, commonParent, null);
		protectBLOBItem.refresh(models, model, commonParent, null);
		digestIdItem.setText(model.valueOf("@digestId"));
		digestWithSessionIdItem.refresh(models, model, commonParent, null);
		digestTypeItem.setSelection(providerEnabled?1:0);
		// The element's current digestProviderClass is passed as the selected value, so the combo
		// is rebuilt and reselected together on each refresh.
		digestProviderClassItem.setItems(values, labels,
				model.valueOf("@digestProviderClass"), "", "");
		digestAlgorithmItem.setText(model.valueOf("@digestAlgorithm"));
		adminEnabledItem.refresh(models, model, commonParent, null);
		adminPathItem.setText(model.valueOf("@adminPath"));
		adminUserItem.setText(model.valueOf("@adminUser"));
		adminPasswordItem.refresh(models, model, commonParent, null);
		digestIdItem.setEnabled(enableDigest);
		digestWithSessionIdItem.setEnabled(enableDigest);
		digestTypeItem.setEnabled(enableDigest);
		// Provider class and algorithm need both conditions: with protection on but the CRC type
		// selected they stay disabled.
		digestProviderClassItem.setEnabled(enableDigest && providerEnabled);
		digestAlgorithmItem.setEnabled(enableDigest && providerEnabled);
		adminPathItem.setEnabled(enableAdmin);
		adminUserItem.setEnabled(enableAdmin);
		adminPasswordItem.setEnabled(enableAdmin);
		// Locks every field for non-editable projects; the digest algorithm and admin password
		// items get both setReadOnly and setEditable calls.
		if (!isEditableProject) {
			protectURLItem.setEditable(false);
			protectBLOBItem.setEditable(false);
			digestIdItem.setReadOnly(true);
			digestWithSessionIdItem.setEditable(false);
			digestTypeItem.setEditable(false);
			digestProviderClassItem.setEditable(false);
			digestAlgorithmItem.setReadOnly(true);
			digestAlgorithmItem.setEditable(false);
			adminEnabledItem.setEditable(false);
			adminPathItem.setReadOnly(true);
			adminUserItem.setReadOnly(true);
			adminPasswordItem.setReadOnly(true);
			adminPasswordItem.setEditable(false);
		}
	}
	
	@Override
	protected String getHelpContextId(IMFElement model) {
		// Deployment configurations are tested first, then web projects; any other element falls
		// back to the parent's help id.
		if (model instanceof IDeploymentConfiguration)
			return "com.cyderex.ide.ui.DeploymentConfigurationSecurityPropertySection";
		if (model instanceof IWebProject)
			return "com.cyderex.ide.ui.WebProjectSecurityPropertySection";
		return super.getHelpContextId(model);
	}

}
