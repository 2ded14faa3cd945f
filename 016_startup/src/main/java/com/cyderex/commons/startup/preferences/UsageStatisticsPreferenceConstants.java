/*
 * Defines the preference key for usage statistics and registers UNKNOWN, stored as the enum name,
 * as its default.
 */
package com.cyderex.commons.startup.preferences;

import com.cyderex.commons.startup.UsageStatisticsManager;

import org.eclipse.jface.preference.IPreferenceStore;

public class UsageStatisticsPreferenceConstants {

    public static final String ENABLE_USAGE_STATISTICS = "ENABLE_USAGE_STATISTICS";

    public static final void initializeDefaultValues(IPreferenceStore store) {
	store.setDefault(ENABLE_USAGE_STATISTICS, UsageStatisticsManager.UsageStatisticsState.UNKNOWN.name());
    }
   
}
