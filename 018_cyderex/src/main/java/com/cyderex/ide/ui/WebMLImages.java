/*
 * Looks up this IDE's icons and image descriptors in the JFace image registry that MFUIRegistry
 * returns for the name "webml", addressing each by a Key constant. Plain lookups use the
 * constant's name directly as the registry key. Overlay lookups first build a composite key from
 * the base key and up to four overlay keys. On a miss they ask MFImages to register the composed
 * entry, then read the registry again. Both the get and the getDescriptor paths use the same
 * registry name and the same composite key format.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Keeps no state of its own; every lookup fetches the registry again by name, so the registry's
 * contents and lifetime are owned elsewhere.
 */
public final class WebMLImages {

	/**
	 * Each constant's toString(), which is its declared name because nothing overrides it, is the
	 * string stored in the registry, for example ADD_EXPR becomes "ADD_EXPR"; the same enum also
	 * supplies the overlay keys, and any constant is accepted in that role.
	 */
	public enum Key {
		ADD_COLUMN_AFTER,
		ADD_COLUMN_BEFORE, 
		ADD_CONDITION_EXPRESSION, 
		ADD_CONTEXT_PARAMETER,
		ADD_CUSTOM_BUNDLE_KEY,
		ADD_CUSTOM_BUNDLE_KEY_DIS,
		ADD_DB, 
		ADD_DB_CONFIGURATION,
		ADD_DEPLOYMENT_CONFIGURATION,
		ADD_DEPLOYMENT_PLAN,
		ADD_EXPR,
		ADD_EXPR_DIS, 
		ADD_EXPR_BRACKET, 
		ADD_EXPR_BRACKET_DIS, 
		ADD_LINK_PARAMETER, 
		ADD_LOCALE_WIZ,
		ADD_LOCALE_WIZBAN,
		ADD_MODULE_VIEW_WIZ,
		ADD_MODULE_VIEW_WIZBAN,
		ADD_ROW, 
		ADD_ROW_AFTER, 
		ADD_ROW_BEFORE, 
		ADD_PROPERTY, 
		ADD_SERVICE_VIEW_WIZ, 
		ADD_SERVICE_VIEW_WIZBAN,
		ADD_SITE_VIEW_WIZ, 
		ADD_SITE_VIEW_WIZBAN, 
		ADD_SMTP_SERVER,
		ADD_SMTP_SERVER_CONFIGURATION,
		ADD_SMTP_SERVER_WIZBAN,
		ADD_TO_AJAX_LINK_COMPUTATION,
		ADD_TRIGGER,
		ADD_WEB_PROJECT_WIZBAN,
		ADD_WEB_SERVICE_PROVIDER,
		ADD_VARIABLE,
		AJAX, 
		ALTERNATIVE, 
		ANT,
		AREA, 
		ATTRIBUTE,
		ATTRIBUTE_UNMAPPED,
		BOOKMARK, 
		BUNDLE_KEY,
		CELL,
		CLEAR_DEPLOYMENT_FOLDER,
		CLEAR_MAPPING,
		CLEAR_PROBLEMS, 
		CLEAR_LINK_PARAMETERS, 
		COLUMN, 
		COMMENT, 
		CONDITION_EXPRESSION, 
		CONDITIONAL, 
		CONDITIONAL_INHERITED,
		CONTEXT_PARAMETER,
		CONTEXTUAL_HELP, 
		CONTENT_MODULE, 
		CONTENT_UNIT,
		CONNECTED_DB,
		CONNECTIONS_NO_FILTERS, 
		CONNECTIONS_ALL_FILTERS,
		CONNECTIONS_INC_FILTER,
		CONNECTIONS_OUT_FILTER,
		CONNECTIONS_HIDE_TRANSPORT_FILTER_ON, 
		CONNECTIONS_HIDE_TRANSPORT_FILTER_OFF,
		CONSOLE,
		CONSTANT_PARAMETER, 
		CONTENT_PAGE, 
		CONVERT_TO_ANOTHER_UNIT,
		CONVERT_TO_ANOTHER_SUB_UNIT,
		COPY_LOCAL_WEBAPP,
		CUSTOM_DESCRIPTOR, 
		CUSTOM_LINK_PROPAGATIONS,
		CUSTOM_LOCATION, 
		DATA_MODEL, 
		DB, 
		DB_CONFIGURATION,
		DB_ERROR, 
		DB_META_DATA, 
		DB_JOB_STORE,
		DB_SCHEMA, 
		DEFAULT_OVR, 
		DEFINED_CONDITION_EXPRESSION, 
		DEFINED_CONDITIONAL, 
		DELETE_HIBERNATE_JAVA_SOURCES,
		DEPLOYMENT_CONFIGURATION,
		DEPLOYMENT_PLAN,
		DERIVED_ATTRIBUTE, 
		DERIVED_ATTRIBUTE_UNMAPPED,
		DERIVED_ENTITY, 
		DERIVED_ENTITY_UNMAPPED,
		DERIVED_REL, 
		DERIVED_REL_UNMAPPED,
		DOM_TYPE,
		E_OVR, 
		EDIT_EXPR, 
		EDIT_EXPR_DIS, 
		EDIT_OVR, 
		EDIT_RTX_CONFIG, 
		EDIT_RTX_LOG_CONFIG, 
		EDIT_STRUTS_LOG_CONFIG, 
		EDIT_SLOTS, 
		EDIT_SLOTS_DIS, 
		EDIT_VALIDATION_RULES, 
		EDIT_VALIDATION_RULES_DIS, 
		ENTITY, 
		ENTITY_UNMAPPED, 
		ERROR_DB, 
		ERROR_KEYS, 
		ERROR_STATE,
		EXECUTE_PLAN,
		EXECUTE_SQL, 
		EXEC_SQL_WIZBAN,
		EXPLICIT_EXPR, 
		EXPLICIT_EXPR_DIS,
		EXPORT_DIAGRAM_IMAGE,
		FIG_WEB_DEBUG_LOCATION1_OVR, 
		FIG_WEB_DEBUG_LOCATION2_OVR, 
		FIG_BREAKPOINT_OVR_ON, 
		FIG_BREAKPOINT_OVR_BEGIN, 
		FIG_BREAKPOINT_OVR_END, 
		FIG_BREAKPOINT_OVR_OFF, 
		FIND_LAYOUT_PROBLEMS, 
		FIND_MODEL_PROBLEMS, 
		GENERATE_ALL,
		GENERATE_AND_RUN,
		GENERATE_LOGIC_ONLY,
		GENERATE_PAGES_ONLY,
		GENERATE_SELECTED_ELEMENTS,
		GENERATED_CODE, 
		GENERALIZATION,
		GENERIC_MODULE,
		GRID, 
		GOTO_SOURCE, 
		GOTO_TARGET, 
		GUESS_COUPLING, 
		HIDE_ALL_ATTRIBUTES,
		HIDE_UNIT_CONTENT,
		HOME, 
		HOME_OVR, 
		HYBRID_MODULE,
		I18N, 
		I18N_DEFAULT,
		IMPORT_PROJECT_FRAGMENTS,
		IMPORT_DEPLOYMENT_CONFIGURATION,
		INDEX, 
		INHERIT_OVR,
		INPUT_COLLECTOR_UNIT, 
		JAR_DESCRIPTOR_FOLDER,
		JOB,
		JOIN_COLUMN, 
		KEY, 
		KEY_ATTRIBUTE, 
		KEY_ATTRIBUTE_UNMAPPED,
		KEY_VALUE, 
		KEY_VALUE_DIS, 
		KO_COLLECTOR_UNIT, 
		KO_LINK, 
		L_OVR, 
		LANDMARK_OBJ, 
		LANDMARK_OVR, 
		LAYOUT_ATTRIBUTE, 
		LAYOUT_FIELD, 
		LAYOUT_SELECTION_FIELD, 
		LAYOUT_MULTI_SELECTION_FIELD, 
		LAYOUT_LINK, 
		LAYOUT_SUB_PAGE, 
		LAYOUT_UNIT, 
		LAYOUT_UNIT_CONF, 
		LAYOUT_PARAMETER, 
		LINK, 
		LINK_PARAMETER,
		LINK_SEQUENCE, 
		LINKED_RESOURCES, 
		LEFT_BRACKET, 
		LOAD_DEPLOYMENT_CONFIGURATION, 
		LOCALE_WIZBAN,
		LOCK, 
		MASTER_PAGE, 
		MERGE_CELLS, 
		MESSAGE, 
		MODULE_PACKAGE, 
		MODULE_UNIT, 
		MODULE_VIEW, 
		MOVE_ELEMENTS,
		NEGATED, 
		NEGATED_DIS, 
		NEGATED_HIN, 
		NEXT_NAV, 
		NEXT_NAV_DIS, 
		NULL_CONSTANT, 
		OK_COLLECTOR_UNIT, 
		OK_LINK, 
		OPEN_IN_BROWSER,
		OPEN_LOG_FILE, 
		OPEN_LOG_FILE_DIS, 
		OPEN_LOG_RTX, 
		OPEN_LOG_RTX_DIS, 
		OPEN_LOG_RTX_ERR,
		OPEN_LOG_RTX_ERR_DIS, 
		OPEN_LOG_STRUTS, 
		OPEN_LOG_STRUTS_DIS, 
		OPEN_LOG_STRUTS_ERR,
		OPEN_LOG_STRUTS_ERR_DIS,
		OPERATION_GROUP, 
		OPERATION_MODULE, 
		OPERATION_UNIT,
		OUTPUT_COLLECTOR_UNIT, 
		PACKAGE, 
		PAGE, 
		PARAMETERS_COUPLING, 
		PASTE,
		PATTERN_CONFIGURATION,
		PK_COLUMN, 
		PREV_NAV, 
		PREV_NAV_DIS, 
		PROPERTY, 
		PROTECTED_OVR, 
		REMOVE_ROW, 
		REMOVE_COLUMN, 
		PARAMETER_COLLECTOR, 
		PORT, 
		PROJECT, 
		PROPERTIES,
		QUARTZ,
		REL, 
		REL_UNMAPPED,
		REFRESH_DB,
		RELOAD_WEB_APP,
		RESTART_RTX,
		RESTORE, 
		RESTORE_DIS, 
		RIGHT_BRACKET,
		SEARCH, 
		SELECT_ALL_PASSING_PARAMETERS, 
		SELECT_WS_OPERATION, 
		SELECT_WS_OPERATION_DIS, 
		SERVICE_DATA_PROVIDER, 
		SERVICE_DATA_PROVIDERS, 
		SERVICE_VIEW, 
		SHOW_ALL_ATTRIBUTES, 
		SHOW_UNIT_CONTENT, 
		SHOW_LAYOUT_NODES, 
		MODEL_FOLDER, 
		MODEL_WR, 
		SHOW_TOOLTIP, 
		SIMPLE_DERIVED_ATTRIBUTE, 
		SITE_VIEW, 
		SMALL_ADD, 
		SMALL_DELETE, 
		SPLIT_CELL,
		STRAIGHTEN_LINKS, 
		SEPARATE_OVERLAPPING_CONNECTION,
		SMTP_SERVER,
		SMTP_SERVER_CONFIGURATION,
		SUB_ENTITY, 
		SUB_ENTITY_UNMAPPED, 
		SUB_TYPE, 
		SUCCESS_OVR, 
		SYNC_REPORT, 
		SYNCED, 
		SYNCED_DIS, 
		TABLE, 
		TRIGGER, 
		STORED_PROC,
		TAB_GENERAL, 
		TAB_MAPPING,
		TAB_BLOB, 
		TAB_ADV_MAPPING,
		TAB_RT_MAPPING, 
		TAB_LAYOUT, 
		TAB_AJAX, 
		TAB_CONDITION, 
		TAB_SECURITY,
		TAB_SERVICES,  
		TAB_LOCALIZATION, 
		TAB_DEPLOYMENT, 
		TAB_STATISTICS, 
		TAB_ADVANCED, 
		TAB_APPEARANCE, 
		TAB_COMMENT, 
		TAB_XML,
		TAB_BPM, 
		TAB_BAM, 
		TARGET_URL_NAME, 
		TRANSPORT_LINK, 
		UNMAPPED_OVR, 
		UNIT_DEFINITION, 
		VALIDATION_RULE, 
		UNIT_REFERENCE, 
		SERVICE_DATA_PROVIDER_REFERENCE,
		USE_ER_STYLE, 
		USE_KEY, 
		USE_KEY_DIS, 
		USE_UML_STYLE, 
		V_OVR, 
		VARIABLE, 
		VIEW, 
		VIS_COND_OVR, 
		VOLATILE_ENTITY, 
		VOLATILE_SUB_ENTITY, 
		VOLATILE_REL, 
		WAR, 
		WEB_MODEL,
		WEB_SERVICE_PROVIDER,
		XSD_SIMPLE_TYPE,
		XSD_COMPLEX_TYPE,
		XSD_ELEMENT_TYPE,
		WRLOG_TABLE_VIEWER,
		WRLOG_TEXT_VIEWER,
		SHOW_FIGURE, 
		HIDE_FIGURE, 
		BEGIN_BREAKPOINT, 
		END_BREAKPOINT,
		BPM_RESOURCES,
		BPM_RESOURCE,
		RUNNING_PROFILES,
		RUNNING_PROFILE,
		ADD_RUNNING_PROFILE, 
		TOOL_LARGE_ALTERNATIVE,
		TOOL_LARGE_AREA,
		TOOL_LARGE_CONTENT_MODULE,
		TOOL_LARGE_ENTITY,
		TOOL_LARGE_GENERALIZATION,
		TOOL_LARGE_HYBRID_MODULE,
		TOOL_LARGE_INPUT_COLLECTOR_UNIT,
		TOOL_LARGE_JOB,
		TOOL_LARGE_KO_COLLECTOR_UNIT,
		TOOL_LARGE_KO_LINK,
		TOOL_LARGE_LINK,
		TOOL_LARGE_MASTER_PAGE,
		TOOL_LARGE_MODULE_PACKAGE,
		TOOL_LARGE_MODULE_UNIT,
		TOOL_LARGE_MODULE_VIEW,
		TOOL_LARGE_OK_COLLECTOR_UNIT,
		TOOL_LARGE_OK_LINK,
		TOOL_LARGE_OPERATION_GROUP,
		TOOL_LARGE_OPERATION_MODULE,
		TOOL_LARGE_OUTPUT_COLLECTOR_UNIT,
		TOOL_LARGE_PACKAGE,
		TOOL_LARGE_PAGE,
		TOOL_LARGE_PORT,
		TOOL_LARGE_REL,
		TOOL_LARGE_SERVICE_VIEW,
		TOOL_LARGE_SITE_VIEW, 
		GRAPH_NODES_FORMATTER
	}

	/**
	 * Delegates with a null overlay array, so the result is just the registry entry named after
	 * the key, or null when nothing is registered under that name.
	 */
	public static final Image get(final Key key) {
		return get(key, null);
	}

	public static final Image get(final Key key, final Key[] ovrKeys) {
		final ImageRegistry imageReg = MFUIRegistry.getImageRegistry("webml");
		// Only a null array skips the composite key; an empty array still goes through
		// getOverlayedKey, which pads and then strips back to the plain name, but a miss there
		// also triggers a registration attempt.
		if (ovrKeys == null) {
			return imageReg.get(key.toString());
		}
		// Example: key PAGE with overlays {HOME_OVR} gives "PAGE|HOME_OVR|.|.|.".
		final String newKey = getOverlayedKey(key, ovrKeys);
		Image imageDescr = imageReg.get(newKey);
		// The composed image is built lazily on the first request for a given combination; later
		// calls with the same combination find it directly, and if registration adds nothing the
		// second lookup still returns null.
		if (imageDescr == null) {
			MFImages.registerOverlayedImage(newKey, imageReg);
		}
		return imageReg.get(newKey);
	}

	/**
	 * Same as get(Key) but returns the descriptor, which callers can use to create their own
	 * images instead of sharing the registry's instance.
	 */
	public static final ImageDescriptor getDescriptor(final Key key) {
		return getDescriptor(key, null);
	}

	public static final ImageDescriptor getDescriptor(final Key key, final Key[] ovrKeys) {
		final ImageRegistry imageReg = MFUIRegistry.getImageRegistry("webml");
		// Mirrors the image path: the plain name is used only when the overlay array is null.
		if (ovrKeys == null) {
			return imageReg.getDescriptor(key.toString());
		}
		final String newKey = getOverlayedKey(key, ovrKeys);
		ImageDescriptor imageDescr = imageReg.getDescriptor(newKey);
		// Registration happens on a missing descriptor, so a combination first requested here is
		// registered under the same composite key that get would build.
		if (imageDescr == null) {
			MFImages.registerOverlayedImage(newKey, imageReg);
		}
		return imageReg.getDescriptor(newKey);
	}

	/*
	 * Builds the registry key "base|ovr1|ovr2|ovr3|ovr4", using "." for missing overlays;
	 * with no overlay at all the plain base key is returned.
	 */
	private static final String getOverlayedKey(final Key key, final Key[] ovrKeys) {
		// A null key fails here with a NullPointerException, as does a null ovrKeys array at the
		// loop below.
		final StringBuffer buffer = new StringBuffer(key.toString());
		// At most four overlay slots are encoded, and entries past index 3 are ignored; a null
		// entry writes the "." placeholder so later overlays keep their slot position.
		for (int i = 0; i < ovrKeys.length && i < 4; i++) {
			buffer.append('|');
			if (ovrKeys[i] != null) {
				buffer.append(ovrKeys[i].toString());
			}
			else {
				buffer.append('.');
			}
		}
		// Pads arrays shorter than four with placeholder slots; for a one-element array it appends
		// three "|." pieces, and for arrays of four or more it adds nothing.
		for (int i = ovrKeys.length; i < 4; i++) {
			buffer.append("|.");
		}
		// The suffix is eight characters long, so when all four slots are placeholders (an empty
		// array, or nulls in the first four entries) trimming eight characters leaves only the
		// base name, e.g. "PAGE|.|.|.|." becomes "PAGE"; a key with any real overlay never ends
		// this way.
		if (buffer.toString().endsWith("|.|.|.|.")) { //$NON-NLS-1$
			buffer.setLength(buffer.length() - 8);
		}
		return buffer.toString();
	}
	
}
