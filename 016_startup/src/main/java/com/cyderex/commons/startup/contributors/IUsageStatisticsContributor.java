/*
 * Declares an executable-extension contract that supplies a name and a map of usage statistics as
 * string pairs.
 */
package com.cyderex.commons.startup.contributors;

import java.util.Map;

import org.eclipse.core.runtime.IExecutableExtension;

public interface IUsageStatisticsContributor extends IExecutableExtension {

	public static final String CONTRIBUTOR_NAME = "UsageStatisticsContributor";

	public String getName();

	public Map<String, String> getUsageStatistics();

}
