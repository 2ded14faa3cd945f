/*
 * Defines the fixed set of model-validation checks. Each check carries a display label, a default
 * severity, a category and an icon key. Every constant sets exactly one of its two icon keys: all
 * use a WebMLImages key with no style key, except IGNORED_FRAME_LAYOUT, which does the reverse.
 * The values are set once in the constructor and only read through getters.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;

public enum WarningType {
	ENTITY_WITHOUT_ATTRIBUTES("Entity without attributes", Severity.WARNING, Category.DATA_MODEL, WebMLImages.Key.ENTITY, null),
	
	DISCONNECTED_DATABASE("Disconnected database prevents deep mapping analysis", Severity.WARNING, Category.DATA_MODEL, WebMLImages.Key.DB, null),
	
	NO_LOCALES("No locales defined in the project", Severity.ERROR, Category.WEB_MODEL, WebMLImages.Key.I18N, null),
	
	UNDEFINED_DEFAULT_LOCALE("Undefined default locale", Severity.ERROR, Category.WEB_MODEL, WebMLImages.Key.I18N, null),

	UNDEFINED_HOME_SITE_VIEW("Undefined home site view", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.SITE_VIEW, null),

	UNDEFINED_HOME_PAGE("Undefined home element", Severity.ERROR, Category.WEB_MODEL, WebMLImages.Key.HOME, null),

	UNDEFINED_DEFAULT_PAGE("Undefined default page for landmark area", Severity.ERROR, Category.WEB_MODEL, WebMLImages.Key.PAGE, null),

	UNDEFINED_DEFAULT_PAGE_PARENT_NO_LANDMARK("Undefined default page for non-landmark area", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.PAGE, null),

	EMPTY_ALTERNATIVE("Empty Alternative", Severity.ERROR, Category.WEB_MODEL, WebMLImages.Key.ALTERNATIVE, null),
	
	UNDEFINED_ALTERNATIVE_DEFAULT_PAGE("Undefined Alternative default page", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.ALTERNATIVE, null),
	
	AUTOMATIC_COUPLING_WITHOUT_EFFECT("Automatic coupling has no effect (no matching parameters)", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.PARAMETERS_COUPLING, null),
	
	UNSECURE_LINK("Unsecure link due to unsecure form-based source unit", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.LINK, null),

	UNUSED_PASSING_PARAMETER("Unused passing parameter", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.LINK_PARAMETER, null),
	
	MISSING_MANDATORY_INPUT_PARAMETER("Missing mandatory input parameter", Severity.ERROR, Category.WEB_MODEL, WebMLImages.Key.LINK_PARAMETER, null),
	
	MISSING_MANDATORY_OUTPUT_PARAMETER("Missing mandatory output parameter", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.LINK_PARAMETER, null),
	
	MISSING_UNIT_INCOMING_LINKS("Missing unit incoming links", Severity.WARNING, Category.WEB_MODEL, WebMLImages.Key.LINK, null),
	
	/**
	 * NO_OUTGOING_OK_LINKS and NO_OUTGOING_KO_LINKS are the only two constants whose default
	 * severity is IGNORE.
	 */
	NO_OUTGOING_OK_LINKS("No outgoing OK links", Severity.IGNORE, Category.WEB_MODEL, WebMLImages.Key.OK_LINK, null),

	NO_OUTGOING_KO_LINKS("No outgoing KO links", Severity.IGNORE, Category.WEB_MODEL, WebMLImages.Key.KO_LINK, null),
	
	UNDECLARED_CUSTOM_LOCATION("Undeclared custom location", Severity.ERROR, Category.LAYOUT, WebMLImages.Key.CUSTOM_LOCATION, null),
	
	/**
	 * This is the only constant that has a StylesImages key and a null WebMLImages key.
	 */
	IGNORED_FRAME_LAYOUT("Ignored frame layout on cell", Severity.WARNING, Category.LAYOUT, null, StylesImages.Key.CELL_LAYOUT);
	
	/**
	 * DATA_MODEL and LAYOUT each group two constants; the other sixteen fall under WEB_MODEL.
	 */
	public enum Category {
		DATA_MODEL, WEB_MODEL, LAYOUT
	}
	
	/**
	 * Declared from strongest to weakest, so ordinal 0 is ERROR and ordinal 2 is IGNORE.
	 */
	public enum Severity {
		ERROR, WARNING, IGNORE
	}
	
	private String label;
	private Severity defaultSeverity;
	private Category category;
	/**
	 * Key is WebMLImages.Key through the import, while styleImageKey names StylesImages.Key in
	 * full to tell the two apart.
	 */
	private Key imageKey;
	private StylesImages.Key styleImageKey;
	
	WarningType(String label, Severity defaulSeverity, Category category, Key imageKey, StylesImages.Key styleImageKey) {
		this.label = label;
		this.defaultSeverity = defaulSeverity;
		this.category = category;
		this.imageKey = imageKey;
		this.styleImageKey = styleImageKey;
	}

	public String getLabel() {
		return label;
	}
	
	public Severity getDefaultSeverity() {
		return defaultSeverity;
	}
	
	public Category getCategory() {
		return category;
	}
	
	/**
	 * Returns null for IGNORED_FRAME_LAYOUT, so callers must fall back to getStyleImageKey.
	 */
	public Key getImageKey(){
		return imageKey;
	}
	
	/**
	 * Returns null for every constant except IGNORED_FRAME_LAYOUT.
	 */
	public StylesImages.Key getStyleImageKey(){
		return styleImageKey;
	}
}
