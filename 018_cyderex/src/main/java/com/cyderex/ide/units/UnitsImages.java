/*
 * Resolves icons for the units tooling from the plug-in's image registry, which UnitsPlugin fills
 * with bundle images keyed by the string form of each Key. Besides direct lookups by Key, it
 * resolves icons through the unit model, by unit type name or by a slash-separated name path, and
 * through the property-type table. The type-name and property-type lookups fall back to unknown
 * icons, while the name-path lookups return null. Every lookup goes through
 * UnitsPlugin.getDefault(), so the plug-in instance must exist.
 */
package com.cyderex.ide.units;

import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitType;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class UnitsImages {

	/**
	 * Registry keys come from each constant's toString(), which is its name because the enum does
	 * not override it, so renaming a constant changes the key used by both put and get together.
	 */
	public static enum Key {
		
		ADD_UNITS_PROJECT_WIZBAN,
		ATTRIBUTES_CONDITION,
		ATTRIBUTE_TYPE,
		ATTRIBUTES_TYPE,
		BOOLEAN_TYPE,
		CONTENT_TYPE_TYPE,
		DB_TYPE,
		ENABLED,
		ENTITY_TYPE,
		ENUM_ITEM,
		ENUM_TYPE,
		FILE_TYPE,
		FLOAT_TYPE,
		FORM,
		CONTEXT_PARAMETERS_TYPE,
		COLLECTOR_URL_FRAGMENT_TYPE,
		INPUT_DESCRIPTION,
		INPUT_PARAMS,
		INTEGER_TYPE,
		JOB_TYPE,
		KEY_CONDITION,
		KO_LINK_SOURCE,
		KO_LINK_TARGET,
		LAYOUT_ATTRIBUTE,
		LAYOUT_FIELD,
		LAYOUT_LINK,
		LINK_SOURCE,
		LINK_TARGET,
		LIST_TYPE,
		LOCALE,
		LOGIC,
		MODULE_TYPE,
		MULTI_KO_LINKS,
		MULTI_OK_LINKS,
		NO_ICON,
		OK_LINK_SOURCE,
		OK_LINK_TARGET,
		OUTPUT_DESCRIPTION,
		OUTPUT_PARAMS,
		ORDERING_TYPE,
		PARAMETER_COLLECTOR_TYPE,
		PASSWORD_TYPE,
		REL_ROLE_CONDITION,
		REL_ROLE_CHAIN_TYPE,
		REL_ROLE_TYPE,
		SCRIPT,
		SELECTION_EXPRESSION_TYPE,
		SELECTOR,
		SITE_VIEW,
		SITE_VIEW_TYPE,
		SERVICE_VIEW,
		SMTP_SERVER_TYPE,		
		SORT_ATTRIBUTES_TYPE,
		STYLE_OVR,
		STRING_TYPE,
		STORE_PROCEDURE_TYPE,
		SUB_UNIT,
		SUB_UNIT_REF,
		TEXT_TYPE,
		TYPE_TYPE,
		UNIT,
		UNITS,
		UNITS_PLUGIN,
		UNITS_PROJECT,
		UNKNOWN_TYPE,
		UNKNOWN_SUB_UNIT,
		UNKNOWN_UNIT,
		UNKNOWN_UNIT_32,
		VIS_COND_OVR,
		WEB_SERVICE_PROVIDER_TYPE,
		XSD_TYPE,
		SERVICE_DATA_PROVIDER,
		UNKNOWN_SERVICE_DATA_PROVIDER,
		PROTECTED_OVR,
		LANDMARK_OVR,
		DEFAULT_OVR,
		HOME_OVR,
		VRULES_OVR,
		NEW_UNITS_WIZARD;

	}
		
	/**
	 * Returns the registry's shared image, created on first request, or null for a null key or a
	 * key with no registered descriptor; the registry owns it, so callers must not dispose it.
	 */
	public static final Image get(Key key) {
		if (key == null) {
			return null;
		}
		return UnitsPlugin.getDefault().getImageRegistry().get(key.toString());
	}

	public static final ImageDescriptor getDescriptor(Key key) {
		if (key == null) {
			return null;
		}
		return UnitsPlugin.getDefault().getImageRegistry().getDescriptor(key.toString());
	}

	/**
	 * Asks the unit model for the type with this name, passing the referenced projects along, and
	 * returns the UNKNOWN_UNIT image when no type is found.
	 */
	public static final Image getByUnitTypeName(String unitTypeName,
			IProject[] referencedProjects) {
		IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(
				unitTypeName, referencedProjects);
		if (unitType != null) {
			return unitType.getIcon16();
		}
		return get(Key.UNKNOWN_UNIT);
	}

	public static final ImageDescriptor getDescriptorByUnitTypeName(String unitTypeName,
			IProject[] referencedProjects) {
		IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(
				unitTypeName, referencedProjects);
		if (unitType != null) {
			return unitType.getIconDescriptor16();
		}
		return getDescriptor(Key.UNKNOWN_UNIT);
	}
	
	public static final Image getByNamePath(String namePath, IProject[] referencedProjects) {
		// A null path becomes empty and split drops empty tokens, so "a//b/c" gives [a, b, c]: the
		// first segment names the unit type and the last names the image. An empty path or "/a"
		// yields fewer than two segments and returns null.
		String[] names = StringUtils.split(StringUtils.defaultString(namePath),'/');
		if (names.length <= 1) {
			return null;
		}
		IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(names[0], referencedProjects);
		if (unitType == null) {
			return null;
		}
		return unitType.getImage(names[names.length - 1]);
	}
	
	public static final ImageDescriptor getDescriptorByNamePath(String namePath, IProject[] referencedProjects) {
		String[] names = StringUtils.split(StringUtils.defaultString(namePath),'/');
		if (names.length <= 1) {
			return null;
		}
		IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(names[0], referencedProjects);
		if (unitType == null) {
			return null;
		}
		return unitType.getImageDescriptor(names[names.length - 1]);
	}

	/**
	 * Maps the element name to a property type, then to its image key; an unknown name and an
	 * unregistered image both yield UNKNOWN_TYPE.
	 */
	public static final Image getByUnitPropertyType(String propType) {
		IUnitProperty.Type type = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(propType);
		if (type == null) {
			return get(Key.UNKNOWN_TYPE);
		}
		Image img = get(type.imageKey);
		if (img != null) {
			return img;
		}
		return get(Key.UNKNOWN_TYPE);
	}
	
	public static final ImageDescriptor getDescriptorByUnitPropertyType(String propType) {
		IUnitProperty.Type type = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(propType);
		if (type == null) {
			return getDescriptor(Key.UNKNOWN_TYPE);
		}
		ImageDescriptor descr = getDescriptor(type.imageKey);
		if (descr != null) {
			return descr;
		}
		return getDescriptor(Key.UNKNOWN_TYPE);
	}

}
