/*
 * Answers feature questions for the rest of the program by asking the configuration Engine
 * currently holds whether a licensing option is enabled. Every public query goes through support,
 * which reads the option's boolean from the current configuration's activation data. With no
 * configuration yet, each query answers false, apart from the Windows Mobile query, which can
 * still be turned on by a system property. Several queries join a group of options with a logical
 * OR, so one enabled option in the group is enough. The class keeps no state of its own, so each
 * result follows whatever configuration Engine holds at the time of the call.
 */
package com.cyderex.commons.startup;

import com.cyderex.services.licensing.client.ConfigurationOption;

public final class ConfigurationOptionsHelper {
	/**
	 * Static-only helper; the private constructor prevents instances.
	 */
	private ConfigurationOptionsHelper() {
	}

	/**
	 * Returns false whenever Engine has no current configuration; otherwise the answer is whatever
	 * the configuration's activation data holds for the option.
	 */
	private static boolean support(ConfigurationOption configurationOption, boolean defaultSupport) {
		Configuration configuration = Engine.getCurrentConfiguration();
		if (configuration == null)
			return false;
		return configuration.getBooleanFromActivationObject(configurationOption);
	}

	/**
	 * Same lookup as support but for an arbitrary value keyed by option name; it yields null, not
	 * defaultValue, when there is no current configuration.
	 */
	private static Object getObjectFromActivationObject(String option, Object defaultValue) {
		Configuration configuration = Engine.getCurrentConfiguration();
		if (configuration == null)
			return null;
		return configuration.getObjectFromActivationObject(option, defaultValue);
	}

	public static boolean supportEnterpriseModeling() {
		return support(ConfigurationOption.ENTERPRISE_MODELING, true);
	}

	public static boolean supportLogView() {
		return support(ConfigurationOption.LOG_VIEW, true);
	}

	public static boolean supportOpenGeneredCode() {
		return support(ConfigurationOption.GENERATED_CODE, true);
	}

	public static boolean supportMobileModeling() {
		return support(ConfigurationOption.MOBILE_UI_MODELING, true);
	}

	public static boolean supportMobileCustomStyle() {
		return support(ConfigurationOption.MOBILE_CUSTOM_STYLE, true);
	}

	public static boolean supportMobileCustomComponents() {
		return support(ConfigurationOption.MOBILE_CUSTOM_COMPONENTS, true);
	}

	public static boolean supportWebCustomStyle() {
		return support(ConfigurationOption.WEB_CUSTOM_STYLE, true);
	}

	public static boolean supportWebCustomComponents() {
		return support(ConfigurationOption.WEB_CUSTOM_COMPONENTS, true);
	}

	public static boolean supportBPMModeling() {
		return support(ConfigurationOption.BPM_MODELING, true);
	}

	public static boolean supportWebModeling() {
		return support(ConfigurationOption.WEB_UI_MODELING, true);
	}

	public static boolean supportDataServiceModeling() {
		return support(ConfigurationOption.DATA_SERVICE_MODELING, true);
	}

	public static boolean supportCydeRexCtxSubMenu() {
		return support(ConfigurationOption.CYDEREX_COMMANDS, true);
	}

	public static boolean supportBaseEditionLevel() {
		return support(ConfigurationOption.BASE_EDITION, true);
	}

	public static boolean supportTeamWorking() {
		return support(ConfigurationOption.TEAM_WORKING, true);
	}

	public static boolean supportMobileLocalEmulation() {
		return support(ConfigurationOption.MOBILE_LOCAL_EMULATOR, true);
	}

	public static boolean supportWebLocalEmulation() {
		return support(ConfigurationOption.WEB_LOCAL_EMULATOR, true);
	}

	public static boolean supportWindowsMobile() {
		// The system property is read only when the option is off. It counts as enabled for "true"
		// in any letter case, so launching with -DWindowsMobileLaunchConfiguration=TRUE enables
		// Windows Mobile even with no configuration.
		return support(ConfigurationOption.ENABLE_WINDOWS_MOBILE, true) ||
				"true".equalsIgnoreCase(System.getProperty("WindowsMobileLaunchConfiguration"));

	}

	public static boolean supportLocalDeploy() {
		// True if any of the eight local deployment options is enabled: back end, mobile back end,
		// web and BPM, each in a production and a testing variant. Evaluation stops at the first
		// enabled one.
		return support(ConfigurationOption.LOCAL_BACK_END_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.LOCAL_BACK_END_TESTING_DEPLOYMENT, true) ||
				support(ConfigurationOption.LOCAL_MOBILE_BACK_END_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.LOCAL_MOBILE_BACK_END_TESTING_DEPLOYMENT, true) ||
				support(ConfigurationOption.LOCAL_WEB_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.LOCAL_WEB_TESTING_DEPLOYMENT, true) ||
				support(ConfigurationOption.LOCAL_BPM_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.LOCAL_BPM_TESTING_DEPLOYMENT, true);
	}

	public static boolean supporteOtherCloudProviders() {
		// True if any of the four external cloud deployment options is enabled: back end, web,
		// mobile back end and BPM.
		return support(ConfigurationOption.EXTERNAL_CLOUD_BACK_END_DEPLOYMENT, true) ||
				support(ConfigurationOption.EXTERNAL_CLOUD_WEB_DEPLOYMENT, true) ||
				support(ConfigurationOption.EXTERNAL_CLOUD_MOBILE_BACK_END_DEPLOYMENT, true) ||
				support(ConfigurationOption.EXTERNAL_CLOUD_BPM_DEPLOYMENT, true);
	}

	public static boolean supporteWRCloudProviders() {
		// True if any of the eight cloud deployment options listed here is enabled, covering back
		// end, mobile back end, web and BPM in production and testing variants.
		return support(ConfigurationOption.CYDEREX_CLOUD_BACK_END_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.CYDEREX_CLOUD_BACK_END_TESTING_DEPLOYMENT, true) ||
				support(ConfigurationOption.CYDEREX_CLOUD_MOBILE_BACK_END_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.CYDEREX_CLOUD_MOBILE_BACK_END_TESTING_DEPLOYMENT, true) ||
				support(ConfigurationOption.CYDEREX_CLOUD_WEB_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.CYDEREX_CLOUD_WEB_TESTING_DEPLOYMENT, true) ||
				support(ConfigurationOption.CYDEREX_CLOUD_BPM_PRODUCTION_DEPLOYMENT, true) ||
				support(ConfigurationOption.CYDEREX_CLOUD_BPM_TESTING_DEPLOYMENT, true);
	}
}
