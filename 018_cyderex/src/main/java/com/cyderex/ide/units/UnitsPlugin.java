/*
 * Runs as the units plug-in's activator. On start it registers the absolute paths of unit projects
 * outside the workspace as imported template paths and listens for projects about to close or be
 * deleted; on stop it shuts down the unit model manager. It also lazily creates the single
 * UnitModelManager behind the static getUnitModel(), hands out per-key dialog settings sections,
 * and fills the image registry that UnitsImages reads. The static instance, set in the constructor
 * and cleared in stop, is what every static helper goes through, so those helpers work only
 * between construction and stop.
 */
package com.cyderex.ide.units;

import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.UnitModelManager;
import com.cyderex.ide.units.internal.core.resources.UnitsBuildCleaner;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UnitsPlugin extends AbstractUIPlugin {

	/**
	 * Used to locate this bundle's icon files, so it must match the bundle's symbolic name; it is
	 * the same string as the constant in IUnitsConstants.
	 */
	public static final String PLUGIN_ID = "com.cyderex.ide.units";
	/**
	 * Singleton instance; null before construction and after stop, so getDefault() and the static
	 * helpers depend on the plug-in's lifecycle.
	 */
	private static UnitsPlugin plugin;

	/**
	 * Created on first use by getUnitModelManager and shut down in stop; stays null if nothing
	 * ever asks for the model.
	 */
	private UnitModelManager unitModelManager;

	/**
	 * Publishes this instance at construction, so getDefault(), and with it getUnitModel(),
	 * already works when start runs.
	 */
	public UnitsPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// The getUnitModel() call in the loop below creates and initialises the UnitModelManager,
		// unless an earlier caller already did.
		super.start(context);
		// An empty referenced-projects array is passed; each unit project outside the workspace
		// has its absolute path registered with the template editor input under its external name,
		// and workspace projects are skipped.
		for (IUnitProject units : getUnitModel().getUnitProjects(
				new IProject[0])) {
			if (!units.isWorkspaceProject()) {
				TemplateEditorInput.addImportedPath(new Path(units
						.getAbsolutePath()), units.getExternalName());
			}
		}
		// The event mask is a bitwise OR of the two event types, so UnitsBuildCleaner is notified
		// only before a project is closed or deleted, not for ordinary resource changes.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				new UnitsBuildCleaner(),
				IResourceChangeEvent.PRE_CLOSE
						| IResourceChangeEvent.PRE_DELETE);
	}

	/**
	 * Goes through getDefault(), so it throws a NullPointerException if called before construction
	 * or after stop; the first call triggers manager creation and init.
	 */
	public static IUnitModel getUnitModel() {
		return getDefault().getUnitModelManager().getUnitModel();
	}

	/**
	 * Synchronized so concurrent first callers create and init only one manager; init runs inside
	 * the lock, so no caller of this method receives the manager before init has returned.
	 */
	public synchronized UnitModelManager getUnitModelManager() {
		if (unitModelManager == null) {
			unitModelManager = new UnitModelManager();
			unitModelManager.init();
		}
		return unitModelManager;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// A manager that was never requested has nothing to shut down, so the null check keeps
		// stop from forcing its creation; shutdown happens before the superclass stop runs.
		if (unitModelManager != null) {
			unitModelManager.shutdown();
		}
		// Cleared before super.stop, so from here on getDefault() returns null and static helpers
		// such as getUnitModel() and the UnitsImages lookups can no longer be used.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the instance published by the constructor, or null after stop.
	 */
	public static UnitsPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the section for the key from the plug-in's dialog settings, creating it when absent,
	 * so the result is never null; a second call with the same key gets the section the first call
	 * added, and AbstractUIPlugin saves these settings when the plug-in stops.
	 */
	public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
		IDialogSettings globalSettings = getDialogSettings();
		IDialogSettings settings = globalSettings
				.getSection(dialogSettingsKey);
		if (settings == null) {
			settings = globalSettings.addNewSection(dialogSettingsKey);
		}
		return settings;
	}

	/**
	 * Called by AbstractUIPlugin the first time getImageRegistry() is requested; it only registers
	 * descriptors, and the registry creates each image when it is first fetched and disposes it
	 * together with the registry.
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {

		// Each entry keys a descriptor by a UnitsImages.Key name and a path inside this bundle;
		// ImageRegistry.put throws IllegalArgumentException for a key that is already registered,
		// so each Key may appear here only once, and a Key with no entry makes UnitsImages.get
		// return null.
		reg.put(
				UnitsImages.Key.ADD_UNITS_PROJECT_WIZBAN.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/wizban/add_units_prj_wiz.png"));

		reg.put(UnitsImages.Key.ATTRIBUTES_CONDITION.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/atts_cond_obj.png"));

		reg.put(UnitsImages.Key.ATTRIBUTE_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/attr_type_obj.png"));

		reg.put(UnitsImages.Key.ATTRIBUTES_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/atts_type_obj.png"));

		reg.put(UnitsImages.Key.BOOLEAN_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/bool_type_obj.png"));

		reg.put(UnitsImages.Key.CONTENT_TYPE_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/content_type_obj.png"));

		// Entries are found by key, not by position, so the order of these put calls does not
		// affect lookups and new keys can go anywhere in this method.
		reg.put(UnitsImages.Key.CONTEXT_PARAMETERS_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/ctx_params_type_obj.png"));

		reg.put(UnitsImages.Key.COLLECTOR_URL_FRAGMENT_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/coll_url_fragment_type_obj.png"));
		
		// Paths are resolved relative to this bundle's root; imageDescriptorFromPlugin returns
		// null when the file cannot be found, so a renamed icon file must be renamed here too.
		reg.put(UnitsImages.Key.DB_TYPE.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/db_type_obj.png"));

		reg.put(UnitsImages.Key.ENABLED.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/enabled_obj.png"));

		reg.put(UnitsImages.Key.ENTITY_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/entity_type_obj.png"));

		reg.put(UnitsImages.Key.ENUM_ITEM.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/enum_item_obj.png"));

		reg.put(UnitsImages.Key.ENUM_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/enum_type_obj.png"));

		reg.put(UnitsImages.Key.FILE_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/file_type_obj.png"));

		reg.put(UnitsImages.Key.FLOAT_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/float_type_obj.png"));

		reg.put(UnitsImages.Key.FORM.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/form_obj.png"));

		reg.put(UnitsImages.Key.KEY_CONDITION.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/key_cond_obj.png"));

		reg.put(UnitsImages.Key.INPUT_DESCRIPTION.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/input_descr_obj.png"));

		reg.put(UnitsImages.Key.INPUT_PARAMS.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/input_params_obj.png"));

		reg.put(UnitsImages.Key.INTEGER_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/int_type_obj.png"));

		reg.put(UnitsImages.Key.JOB_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/job_type_obj.png"));

		reg.put(UnitsImages.Key.KO_LINK_SOURCE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/ko_link_source_obj.png"));

		reg.put(UnitsImages.Key.KO_LINK_TARGET.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/ko_link_target_obj.png"));

		reg.put(UnitsImages.Key.LAYOUT_ATTRIBUTE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/layout_attr_obj.png"));

		reg.put(UnitsImages.Key.LAYOUT_FIELD.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/layout_field_obj.png"));

		reg.put(UnitsImages.Key.LAYOUT_LINK.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/layout_link_obj.png"));

		reg.put(UnitsImages.Key.LINK_SOURCE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/link_source_obj.png"));

		reg.put(UnitsImages.Key.LINK_TARGET.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/link_target_obj.png"));

		reg.put(UnitsImages.Key.LIST_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/list_type_obj.png"));

		reg.put(UnitsImages.Key.LOCALE.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/i18n_obj.png"));

		reg.put(UnitsImages.Key.LOGIC.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/logic_obj.png"));

		reg.put(UnitsImages.Key.MULTI_KO_LINKS.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/multi_ko_links_obj.png"));

		reg.put(UnitsImages.Key.MULTI_OK_LINKS.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/multi_ok_links_obj.png"));

		reg.put(UnitsImages.Key.NO_ICON.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/no_icon_obj.png"));

		reg.put(UnitsImages.Key.OK_LINK_SOURCE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/ok_link_source_obj.png"));

		reg.put(UnitsImages.Key.OK_LINK_TARGET.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/ok_link_target_obj.png"));

		reg.put(UnitsImages.Key.MODULE_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/operation_module_type_obj.png"));

		reg.put(UnitsImages.Key.ORDERING_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/ordering_type_obj.png"));

		reg.put(UnitsImages.Key.OUTPUT_DESCRIPTION.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/output_descr_obj.png"));

		reg.put(UnitsImages.Key.OUTPUT_PARAMS.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/output_params_obj.png"));

		reg.put(UnitsImages.Key.PARAMETER_COLLECTOR_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/parameter_collector_type.png"));

		reg.put(UnitsImages.Key.PASSWORD_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/pwd_type_obj.png"));

		reg.put(UnitsImages.Key.REL_ROLE_CONDITION.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/rel_role_cond_obj.png"));

		reg
				.put(UnitsImages.Key.REL_ROLE_CHAIN_TYPE.toString(),
						imageDescriptorFromPlugin(PLUGIN_ID,
								"icons/obj16/rel_role_chain_type_obj.png"));

		reg.put(UnitsImages.Key.REL_ROLE_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/rel_role_type_obj.png"));

		reg.put(UnitsImages.Key.SCRIPT.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/script_obj.png"));

		reg.put(UnitsImages.Key.SELECTION_EXPRESSION_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/selection_expression_type_obj.png"));

		reg.put(UnitsImages.Key.SELECTOR.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/sel_obj.png"));

		reg.put(UnitsImages.Key.SITE_VIEW.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/site_view_obj.png"));

		reg
				.put(UnitsImages.Key.SITE_VIEW_TYPE.toString(),
						imageDescriptorFromPlugin(PLUGIN_ID,
								"icons/obj16/site_view_type_obj.png"));

		reg.put(UnitsImages.Key.SERVICE_VIEW.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/serv_view_obj.png"));

		reg.put(UnitsImages.Key.SMTP_SERVER_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/smtp_server_obj.png"));

		reg.put(UnitsImages.Key.SORT_ATTRIBUTES_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/sort_atts_obj.png"));

		
		// Overlay images such as STYLE_OVR come from the icons/ovr16 folder rather than obj16;
		// they share the same registry and key scheme as the object icons.
		reg.put(UnitsImages.Key.STYLE_OVR.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/ovr16/style_ovr.png"));
		
		reg.put(UnitsImages.Key.STORE_PROCEDURE_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/store_proc_type_obj.png"));

		reg.put(UnitsImages.Key.STRING_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/str_type_obj.png"));
		
		reg.put(UnitsImages.Key.SERVICE_DATA_PROVIDER.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/service_data_provider_obj.png"));
		
		reg.put(UnitsImages.Key.UNKNOWN_SERVICE_DATA_PROVIDER.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/unknown_service_data_provider_obj.png"));

		reg.put(UnitsImages.Key.SUB_UNIT.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/sub_unit_obj.png"));

		reg.put(UnitsImages.Key.SUB_UNIT_REF.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/sub_unit_ref_obj.png"));

		reg.put(UnitsImages.Key.TEXT_TYPE.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/text_type_obj.png"));

		reg.put(UnitsImages.Key.TYPE_TYPE.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/type_type_obj.png"));

		reg.put(UnitsImages.Key.UNIT.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/unit_obj.png"));

		reg.put(UnitsImages.Key.UNITS.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/units_obj.png"));

		reg.put(UnitsImages.Key.UNITS_PLUGIN.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/units_plugin_obj.png"));

		reg.put(UnitsImages.Key.UNITS_PROJECT.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/units_prj_obj.png"));
		
		// UNKNOWN_TYPE and UNKNOWN_UNIT are the fallbacks UnitsImages returns for unresolved
		// property types and unit type names, so these two entries must stay registered for those
		// fallbacks to yield an image.
		reg.put(UnitsImages.Key.UNKNOWN_TYPE.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/unknown_type_obj.png"));

		reg.put(UnitsImages.Key.UNKNOWN_UNIT.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/unknown_unit_obj.png"));
		
		reg.put(UnitsImages.Key.UNKNOWN_UNIT_32.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/unknown_unit_32_obj.png"));
		
		reg.put(UnitsImages.Key.UNKNOWN_SUB_UNIT.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/unknown_sub_unit_obj.png"));

		reg.put(UnitsImages.Key.VIS_COND_OVR.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/ovr16/vis_cond_ovr.png"));

		reg.put(UnitsImages.Key.WEB_SERVICE_PROVIDER_TYPE.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/obj16/web_serv_prov_obj.png"));

		reg.put(UnitsImages.Key.XSD_TYPE.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/obj16/xsd_type_obj.png"));

		reg.put(UnitsImages.Key.PROTECTED_OVR.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/ovr16/protected_ovr.png"));

		reg.put(UnitsImages.Key.LANDMARK_OVR.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/ovr16/landmark_ovr.png"));

		reg.put(UnitsImages.Key.DEFAULT_OVR.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/ovr16/default_ovr.png"));

		reg.put(UnitsImages.Key.HOME_OVR.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/ovr16/home_ovr.png"));

		reg.put(UnitsImages.Key.VRULES_OVR.toString(), imageDescriptorFromPlugin(
				PLUGIN_ID, "icons/ovr16/vrules_ovr.png"));

		// This image is loaded from icons/ctool16, and the banner registered at the top of this
		// method from icons/wizban; both use the same bundle lookup.
		reg.put(UnitsImages.Key.NEW_UNITS_WIZARD.toString(),
				imageDescriptorFromPlugin(PLUGIN_ID,
						"icons/ctool16/newunits_wiz.png"));

	}


}
