/*
 * Holds the constants that name the groups web model properties are sorted into on documentation
 * sheets. Each constant pairs a key with the heading text that is shown. WebMLDocPropertyFactory
 * compares a descriptor's group with the requested one by identity (==). So the same constant
 * instance must be used everywhere; a newly built object with equal strings would never match.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * The groups of properties that the documentation of a web project model shows (besides the
 * general and appearance properties common to all models).
 */
public final class WebMLDocAttributeType {

	/**
	 * Each constant is created once, when the class loads. Two constants with equal strings would
	 * still be different groups, because the factory tells them apart by instance and not by key.
	 */
	public static final ModelDocAttributeType LAYOUT = new ModelDocAttributeType("LAYOUT", "Layout");
	public static final ModelDocAttributeType AJAX = new ModelDocAttributeType("AJAX", "AJAX");
	public static final ModelDocAttributeType INCOMING_PARAMETER = new ModelDocAttributeType("INCOMING_PARAMETER", "Incoming parameters");
	public static final ModelDocAttributeType OUTGOING_PARAMETER = new ModelDocAttributeType("OUTGOING_PARAMETER", "Outgoing parameters");
	public static final ModelDocAttributeType ADVANCED = new ModelDocAttributeType("ADVANCED", "Advanced properties");
	public static final ModelDocAttributeType MAPPING = new ModelDocAttributeType("MAPPING", "Mapping");
	public static final ModelDocAttributeType ADVANCED_MAPPING = new ModelDocAttributeType("ADVANCED_MAPPING", "Advanced mapping");
	public static final ModelDocAttributeType RUNTIME_MAPPING = new ModelDocAttributeType("RUNTIME_MAPPING", "Runtime mapping");
	public static final ModelDocAttributeType BLOB = new ModelDocAttributeType("BLOB", "BLOB storage");
	public static final ModelDocAttributeType CONDITION = new ModelDocAttributeType("CONDITION", "Conditions");
	public static final ModelDocAttributeType DEPLOYMENT = new ModelDocAttributeType("DEPLOYMENT", "Deployment");
	public static final ModelDocAttributeType LOCALIZATION = new ModelDocAttributeType("LOCALIZATION", "Localization");
	public static final ModelDocAttributeType SECURITY = new ModelDocAttributeType("SECURITY", "Security");
	public static final ModelDocAttributeType SERVICES = new ModelDocAttributeType("SERVICES", "Services");
	public static final ModelDocAttributeType STATISTICS = new ModelDocAttributeType("STATISTICS", "Statistics");
	public static final ModelDocAttributeType BAM = new ModelDocAttributeType("BAM", "BAM");
	public static final ModelDocAttributeType BPM = new ModelDocAttributeType("BPM", "BPM");

	/**
	 * Private: the class only holds constants and is never instantiated.
	 */
	private WebMLDocAttributeType() {
	}
}
