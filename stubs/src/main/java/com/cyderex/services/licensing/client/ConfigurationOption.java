/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

/**
 * Options an activation grants. Without an activation object (the stand-in never has one) every
 * option is off.
 */
public enum ConfigurationOption {
	BASE_EDITION, BASE_VERSION, BPM_MODELING, CYDEREX_COMMANDS, DATA_SERVICE_MODELING, ENABLE_WINDOWS_MOBILE,
	ENTERPRISE_MODELING, GENERATED_CODE, INTERNET_CONNECTION_REQUIRED, LICENSE_TYPE, LOG_VIEW,
	MOBILE_CUSTOM_COMPONENTS, MOBILE_CUSTOM_STYLE, MOBILE_LOCAL_EMULATOR, MOBILE_UI_MODELING, TEAM_WORKING,
	UPDATE_CHECK, WEB_APP_EXPIRATION, WEB_CUSTOM_COMPONENTS, WEB_CUSTOM_STYLE, WEB_LOCAL_EMULATOR, WEB_UI_MODELING,
	CYDEREX_CLOUD_BACK_END_PRODUCTION_DEPLOYMENT, CYDEREX_CLOUD_BACK_END_TESTING_DEPLOYMENT,
	CYDEREX_CLOUD_BPM_PRODUCTION_DEPLOYMENT, CYDEREX_CLOUD_BPM_TESTING_DEPLOYMENT,
	CYDEREX_CLOUD_MOBILE_BACK_END_PRODUCTION_DEPLOYMENT, CYDEREX_CLOUD_MOBILE_BACK_END_TESTING_DEPLOYMENT,
	CYDEREX_CLOUD_WEB_PRODUCTION_DEPLOYMENT, CYDEREX_CLOUD_WEB_TESTING_DEPLOYMENT,
	EXTERNAL_CLOUD_BACK_END_DEPLOYMENT, EXTERNAL_CLOUD_BPM_DEPLOYMENT, EXTERNAL_CLOUD_MOBILE_BACK_END_DEPLOYMENT,
	EXTERNAL_CLOUD_WEB_DEPLOYMENT,
	LOCAL_BACK_END_PRODUCTION_DEPLOYMENT, LOCAL_BACK_END_TESTING_DEPLOYMENT, LOCAL_BPM_PRODUCTION_DEPLOYMENT,
	LOCAL_BPM_TESTING_DEPLOYMENT, LOCAL_MOBILE_BACK_END_PRODUCTION_DEPLOYMENT,
	LOCAL_MOBILE_BACK_END_TESTING_DEPLOYMENT, LOCAL_WEB_PRODUCTION_DEPLOYMENT, LOCAL_WEB_TESTING_DEPLOYMENT;

	private String value(ActivationObject activation) {
		return activation == null ? null : activation.options.get(this);
	}

	public boolean getBoolean(ActivationObject activation) {
		return Boolean.parseBoolean(value(activation));
	}

	/** Null when the activation lacks the option or holds no constant of the type. */
	public <E extends Enum<E>> E getEnum(Class<E> type, ActivationObject activation) {
		String value = value(activation);
		for (E constant : type.getEnumConstants())
			if (constant.name().equals(value))
				return constant;
		return null;
	}

	/** The option named key, or defaultValue when the activation or the option is missing. */
	public static Object getConfigurationOption(String key, ActivationObject activation, Object defaultValue) {
		for (ConfigurationOption option : values()) {
			String value = option.name().equals(key) ? option.value(activation) : null;
			if (value != null)
				return value;
		}
		return defaultValue;
	}
}
