/*
 * Holds the preference keys for the working mode, the local license server URL and the proxy
 * settings, and registers a default value for each of them in a given store.
 */
package com.cyderex.commons.startup.preferences;

import com.cyderex.commons.startup.Configuration;

import org.eclipse.jface.preference.IPreferenceStore;

public class StartupPreferenceConstants {

    public static final String WORKING_MODE = "WORKING_MODE";

    public static final String LOCAL_LICENSE_SERVER_URL = "LOCAL_LICENSE_SERVER_URL";

    public static final String USE_PROXY = "USE_PROXY";

    public static final String PROXY_IP = "PROXY_IP";

    public static final String PROXY_PORT = "PROXY_PORT";

    public static final String USE_PROXY_AUTHENTICATION = "USE_PROXY_AUTHENTICATION";

    public static final String PROXY_USERNAME = "PROXY_USERNAME";

    public static final String PROXY_PASSWORD = "PROXY_PASSWORD";

    /**
     * Sets defaults only, so any value already stored for a key still wins; run it before these
     * keys are read so that unset keys resolve to the values below.
     */
    public static final void initializeDefaultValues(IPreferenceStore store) {
	// The mode is kept as the enum constant's name text, not as the enum itself.
	store.setDefault(WORKING_MODE, Configuration.WorkingMode.None.name());
	store.setDefault(LOCAL_LICENSE_SERVER_URL, "");
	store.setDefault(USE_PROXY, false);
	store.setDefault(PROXY_IP, "");
	// The port is kept as text, with an empty string meaning not set, so no numeric range is
	// checked here.
	store.setDefault(PROXY_PORT, "");
	store.setDefault(USE_PROXY_AUTHENTICATION, false);
	store.setDefault(PROXY_USERNAME, "");
	store.setDefault(PROXY_PASSWORD, "");
    }
}
