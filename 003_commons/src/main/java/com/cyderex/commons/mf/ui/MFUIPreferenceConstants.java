/*
 * Holds the plug-in's preference keys and registers their default values in a preference store.
 * Colors are written as "red,green,blue" strings by getRGBString, and getRGBColor reads them back
 * from the plug-in's own store. The Tomcat home default is worked out at the moment defaults are
 * set. It comes from a command-line flag or, failing that, from a folder beside the install
 * location.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.ui.editors.script.ITemplateColorConstants;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.graphics.RGB;

/**
 * Constant definitions for plug-in preferences
 */
public class MFUIPreferenceConstants {
	/*
	 * Color preferences
	 */
	public static final String TEMPLATE_SCRIPT_COLOR = "TEMPLATE_SCRIPT_COLOR";
	public static final String TEMPLATE_EXPR_COLOR = "TEMPLATE_EXPR_COLOR";
	public static final String TEMPLATE_ATTRIBUTE_COLOR = "TEMPLATE_ATTRIBUTE_COLOR";
	public static final String TEMPLATE_DIRECTIVE_COLOR = "TEMPLATE_DIRECTIVE_COLOR";
	public static final String TEMPLATE_GENERATION_TAG_COLOR = "TEMPLATE_GENERATION_TAG_COLOR";
	public static final String TEMPLATE_RUNTIME_TAG_COLOR = "TEMPLATE_RUNTIME_TAG_COLOR";
	public static final String TEMPLATE_JSP_TAG_COLOR = "TEMPLATE_JSP_TAG_COLOR";
	public static final String TEMPLATE_STRING_COLOR = "TEMPLATE_STRING_COLOR";
	public static final String TEMPLATE_TEXT_COLOR = "TEMPLATE_TEXT_COLOR";
	public static final String TEMPLATE_START_SCRIPTLET_DELIMITER ="TEMPLATE_START_SCRIPTLET_DELIMITER";
	public static final String TEMPLATE_END_SCRIPTLET_DELIMITER = "TEMPLATE_END_SCRIPTLET_DELIMITER";
	public static final String TEMPLATE_START_EXPRESSION_DELIMITER ="TEMPLATE_START_EXPRESSION_DELIMITER";
	public static final String TEMPLATE_END_EXPRESSION_DELIMITER = "TEMPLATE_END_EXPRESSION_DELIMITER";
	public static final String MODELING_ENABLE_HIGHLIGHT = "MODELING_ENABLE_HIGHLIGHT";
	public static final String IGNORE_QUARTZ_TABLES = "IGNORE_QUARTZ_TABLES";
	public static final String IGNORE_DATA_SERVICES_TABLES = "IGNORE_DATA_SERVICES_TABLES";
	/**
	 * The key string ends with a period, which the constant's name does not, and stores match keys
	 * exactly. No default is set below for this key, nor for PHONEGAP_SERVER_PREFERRED_PORTS.
	 */
	public static final String MODELING_DISABLE_DEFAULT_STYLE = "MODELING_DISABLE_DEFAULT_STYLE.";
	public static final String RUNTIME_BROWSER_INTEGRATION_PORT_RANGE = "RUNTIME_BROWSER_INTEGRATION_PORT_RANGE";
	public static final String RUNTIME_TOMCAT_HOME = "RUNTIME_TOMCAT_HOME";
	public static final String RUNTIME_TOMCAT_DEFAULT_PORT = "RUNTIME_TOMCAT_DEFAULT_PORT";
	public static final String MODELING_HIDDEN_TRANSPARENCY_LEVEL = "MODELING_HIDDEN_TRANSPARENCY_LEVEL";
	public static final String FLAT_SEARCH_VIEW_ENABLE = "FLAT_SEARCH_VIEW_ENABLE";
	public static final String MODELING_CONNECTION_INTERACTION_TOLERANCE = "MODELING_CONNECTION_INTERACTION_TOLERANCE";

	/**
	 * Bounds for MODELING_CONNECTION_INTERACTION_TOLERANCE, whose default of 4 lies between them;
	 * nothing in this class enforces them on stored values.
	 */
	public static final int CONNECTION_INTERACTION_MIN_TOLERANCE = 1;
	public static final int CONNECTION_INTERACTION_MAX_TOLERANCE = 8;

	public static final String PHONEGAP_SERVER_PREFERRED_PORTS = "PHONEGAP_SERVER_PREFERRED_PORTS";

	/**
	 * Initializes default values for the plug-in preferences.
	 */
	public static final void initializeDefaultValues(IPreferenceStore store) {
		// Each color default is stored as text, and getRGBColor splits it back into three
		// integers. For example, RGB(0,0,255) is stored as "0,0,255".
		store.setDefault(TEMPLATE_SCRIPT_COLOR, getRGBString(ITemplateColorConstants.SCRIPT));
		store.setDefault(TEMPLATE_EXPR_COLOR, getRGBString(ITemplateColorConstants.EXPR));
		store.setDefault(TEMPLATE_ATTRIBUTE_COLOR, getRGBString(ITemplateColorConstants.ATTRIBUTE));
		store.setDefault(TEMPLATE_DIRECTIVE_COLOR, getRGBString(ITemplateColorConstants.DIRECTIVE));
		store.setDefault(TEMPLATE_GENERATION_TAG_COLOR, getRGBString(ITemplateColorConstants.GENERATION_TAG));
		store.setDefault(TEMPLATE_RUNTIME_TAG_COLOR, getRGBString(ITemplateColorConstants.RUNTIME_TAG));
		store.setDefault(TEMPLATE_JSP_TAG_COLOR, getRGBString(ITemplateColorConstants.JSP_TAG));
		store.setDefault(TEMPLATE_STRING_COLOR, getRGBString(ITemplateColorConstants.STRING));
		store.setDefault(TEMPLATE_TEXT_COLOR, getRGBString(ITemplateColorConstants.TEXT));
		// Both end delimiters default to the same text; the start delimiters differ only by the
		// trailing "=".
		store.setDefault(TEMPLATE_START_SCRIPTLET_DELIMITER, "[%");//$NON-NLS-1$
		store.setDefault(TEMPLATE_END_SCRIPTLET_DELIMITER, "%]");//$NON-NLS-1$
		store.setDefault(TEMPLATE_START_EXPRESSION_DELIMITER, "[%=");//$NON-NLS-1$
		store.setDefault(TEMPLATE_END_EXPRESSION_DELIMITER, "%]");//$NON-NLS-1$
		store.setDefault(MODELING_ENABLE_HIGHLIGHT, true);
		store.setDefault(IGNORE_QUARTZ_TABLES, true);
		store.setDefault(IGNORE_DATA_SERVICES_TABLES, true);
		// Stored as a single "low-high" string, not as two numbers.
		store.setDefault(RUNTIME_BROWSER_INTEGRATION_PORT_RANGE, "4480-4489");
		// Resolved once here, so a later change to the arguments or the install location is seen
		// only when defaults are set again.
		store.setDefault(RUNTIME_TOMCAT_HOME, getTomcatHome());
		store.setDefault(RUNTIME_TOMCAT_DEFAULT_PORT, "8080");
		store.setDefault(MODELING_HIDDEN_TRANSPARENCY_LEVEL, 15);
		store.setDefault(MODELING_CONNECTION_INTERACTION_TOLERANCE, 4);
		store.setDefault(FLAT_SEARCH_VIEW_ENABLE, true);
	}

	/**
	 * Resolution order: first the value after a -tomcatHome argument, then a Tomcat folder beside
	 * the install folder, then one beside the user home folder, and finally "" if all of these
	 * fail.
	 */
	private static String getTomcatHome(){
		try {
			String[] args = Platform.getCommandLineArgs();
			int tomcatHomeIndex = ArrayUtils.indexOf(args, "-tomcatHome");
			// The bound check covers a -tomcatHome given as the last argument, with no value after
			// it.
			if (tomcatHomeIndex != -1 && tomcatHomeIndex+1 < args.length) {
				String tomcatHome = StringUtils.trim(args[tomcatHomeIndex+1]);
				// Cuts the value at its first double quote, so /opt/tomcat" becomes /opt/tomcat. A
				// value without quotes is kept whole, and a value left blank after this falls
				// through to the next step.
				tomcatHome = StringUtils.substringBefore(tomcatHome, "\"");
				if (!StringUtils.isBlank(tomcatHome)) return tomcatHome;
			}
		} catch (Exception e) {}
		try {
			File tomcatHome = null;
			Location loc = Platform.getInstallLocation();
			if (loc != null) {
				// The Tomcat folder is a sibling of the install folder: an install path of
				// /apps/ide gives /apps/Tomcat.
				File f = new File(loc.getURL().getPath());
				tomcatHome = new File(f.getParentFile(), "Tomcat");
			} else
				tomcatHome = new File(new File(SystemUtils.USER_HOME).getParentFile(), "Tomcat");

			try {
				// Returns the canonical path when it can be computed, otherwise the absolute path,
				// which does not throw IOException.
				return tomcatHome.getCanonicalPath();
			} catch (IOException e) {
				return tomcatHome.getAbsolutePath();
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Gets a string representation of the given RGB color through its RGB
	 * values. Returns the string, concatenation of red, green and blue values
	 * with comma as separator.
	 * 
	 * @param RGBColor
	 *          the RGB color
	 * @return String
	 */
	public static final String getRGBString(RGB RGBColor) {
		// Example: RGB(255,128,0) gives "255,128,0"; the values are written without spaces or
		// padding.
		String stringColor = 
			Integer.toString(RGBColor.red) + "," + //$NON-NLS-1$
			Integer.toString(RGBColor.green) + "," + //$NON-NLS-1$
			Integer.toString(RGBColor.blue);
		return stringColor;
	}

	/**
	 * Returns a RGB color through its string representation. The string is a concatenation of red, green and blue values with comma as separator.
	 * 
	 * @param constant 
	 *          the constant associated to a string which is the
	 *          concatenation of red, green and blue values with comma as
	 *          separator
	 * @return RGB 
	 */
	public static final RGB getRGBColor(String constant) {
		// Reads the current value from the plug-in's store, so a value the user set wins over the
		// default registered above.
		String constantValue = MFUIPlugin.getDefault().getPreferenceStore().getString(constant);
		// StringUtils.split drops empty tokens, so "1,,2" yields only two parts. Fewer than three
		// parts, or a part that is not a number, makes the next line throw.
		String[] values = StringUtils.split(constantValue, ",");
		return new RGB(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
	}
}
