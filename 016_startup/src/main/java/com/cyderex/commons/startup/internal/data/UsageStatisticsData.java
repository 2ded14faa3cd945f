/*
 * Builds a one-line report of "key=value" pairs joined with "|". getRequestCode() first adds the
 * pairs from getBaseUsageStatistics(), which gathers the serial from CredentialsFile, counters
 * from UsageStatisticsManager, workspace counts, a build identifier and activation state. It then
 * adds each IUsageStatisticsContributor's map. fillResult() shares one set of used keys across all
 * sources, so the first source to use a key wins. Failures are logged or turned into "?" values,
 * so a report is still produced.
 */
package com.cyderex.commons.startup.internal.data;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.contributors.IUsageStatisticsContributor;
import com.cyderex.commons.startup.internal.helpers.StartupContributorsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UsageStatisticsData
{
	
	/**
	 * Formats the T value as date digits and time digits separated by an underscore. The one
	 * instance is shared by every call.
	 */
	final static SimpleDateFormat SDF = new SimpleDateFormat( "yyyyMMdd_HHmmss" ); //$NON-NLS-1$
	
	public final static String VERSION = "1.0.0"; //$NON-NLS-1$
	
	public UsageStatisticsData(Configuration conf, Object[] datas) {
	}

	/**
	 * Returns "" when nothing was collected. Pair order follows each map's iteration order, so a
	 * report holding only S and ID may read "S=x|ID=y" or "ID=y|S=x".
	 */
	public String getRequestCode() {
		List<String> result = new ArrayList<String>();
		try {
			Set<String> keys = new HashSet<String>();
			// The base pairs go in first, so their keys take precedence over any contributor's. If
			// building them throws, the outer catch logs it and no contributor is asked either.
			fillResult(getBaseUsageStatistics(), result, keys, "Base contributor"); //$NON-NLS-1$
			for (IUsageStatisticsContributor contributor : StartupContributorsHelper.getUsageStatisticsContributor()) {
				String name = contributor.getName();
				try {
					// Each contributor runs in its own try, so one that throws is logged under its
					// name and the rest still contribute.
					Map<String, String> usageStatistics = contributor.getUsageStatistics();
					fillResult(usageStatistics, result, keys, name);
				} catch (Throwable e) {
					Logs.logError(e, "Usage statistics error (" + name + ")", WRUIStartupPlugin.getDefault().getBundle()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		catch (Throwable e) {
			Logs.logError(e, "Error computing usage statistics", WRUIStartupPlugin.getDefault().getBundle()); //$NON-NLS-1$
		}
		String rq = StringUtils.join(result, "|"); //$NON-NLS-1$
		return rq;
	}

	private static Map<String, String> getBaseUsageStatistics() {
		// put() throws on a key already present, so a repeated key in this method fails the whole
		// base set instead of silently overwriting a value.
		Map<String, String> map = new HashMap<String, String>() {
			
			private static final long serialVersionUID = -6818249387295409966L;
			
			@Override
			public String put(String key, String value) {
				if (containsKey(key)) {
					throw new RuntimeException("Key " + key + " already used"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return super.put(key, value);
			}
		};
		
		// Each value starts as "?" and is replaced only if its lookup succeeds, so a failure shows
		// up in the report instead of dropping the key.
		String serial = "?"; //$NON-NLS-1$
		try {
			// Constructs a CredentialsFile, which reads the credentials file from disk on every
			// call.
			serial = new CredentialsFile().getCredentialsInfo().serial;
		}
		catch (Throwable e) {
		}
		map.put("S", serial); //$NON-NLS-1$
		
		map.put("ID", UsageStatisticsManager.INSTANCE.getId()); //$NON-NLS-1$
		
		String dateFormat = "?"; //$NON-NLS-1$
		try {
			dateFormat = SDF.format(new Date());
		}
		catch (Throwable e) {
		}
		map.put("T", dateFormat); //$NON-NLS-1$
		
		map.put("G", UsageStatisticsManager.UsageStatisticsType.WEB_GENERATION.getCountAsString()); //$NON-NLS-1$
        map.put("MG", UsageStatisticsManager.UsageStatisticsType.MOBILE_GENERATION.getCountAsString()); //$NON-NLS-1$
        map.put("PG", UsageStatisticsManager.UsageStatisticsType.PUBLISH_GENERATION.getCountAsString()); //$NON-NLS-1$

		String webDiagramGenerations = "?"; //$NON-NLS-1$
		try {
			webDiagramGenerations = Long.toString(UsageStatisticsManager.INSTANCE.getWebMLDiagramGenerationCounter());
		}
		catch (Throwable e) {
		}
		map.put("WEB_GEN_DIAG", webDiagramGenerations); //$NON-NLS-1$

		String bpmDiagramGenerations = "?"; //$NON-NLS-1$
		try {
			bpmDiagramGenerations = Long.toString(UsageStatisticsManager.INSTANCE.getBPMDiagramGenerationCounter());
		}
		catch (Throwable e) {
		}
		map.put("BPM_GEN_DIAG", bpmDiagramGenerations); //$NON-NLS-1$

		String webDocGenerations = "?"; //$NON-NLS-1$
		try {
			webDocGenerations = Long.toString(UsageStatisticsManager.INSTANCE.getWebMLModelDocGenerationCounter());
		}
		catch (Throwable e) {
		}
		map.put("WEB_GEN_DOC", webDocGenerations); //$NON-NLS-1$

		String bpmDocGenerations = "?"; //$NON-NLS-1$
		try {
			bpmDocGenerations = Long.toString(UsageStatisticsManager.INSTANCE.getBPMModelDocGenerationCounter());
		}
		catch (Throwable e) {
		}
		map.put("BPM_GEN_DOC", bpmDocGenerations); //$NON-NLS-1$

        // Two counts joined by a comma into one value: counts of 3 and 1 give "WARN=3,1".
        map.put("WARN", //$NON-NLS-1$
            UsageStatisticsManager.UsageStatisticsType.MODEL_WARNING_GENERATION.getCountAsString() + ',' +
            UsageStatisticsManager.UsageStatisticsType.LAYOUT_WARNING_GENERATION.getCountAsString()
        );
		
		map.put("C", UsageStatisticsManager.UsageStatisticsType.WR_TUTORIAL.getCountAsString()); //$NON-NLS-1$
		map.put("HBGS", UsageStatisticsManager.UsageStatisticsType.BPM_GETTING_STARTED.getCountAsString()); //$NON-NLS-1$
		map.put("HWUG", UsageStatisticsManager.UsageStatisticsType.WEBML_USER_GUIDE.getCountAsString()); //$NON-NLS-1$
		map.put("HBUG", UsageStatisticsManager.UsageStatisticsType.BPM_USER_GUIDE.getCountAsString()); //$NON-NLS-1$
		map.put("HWS", UsageStatisticsManager.UsageStatisticsType.WEBML_SAMPLES.getCountAsString()); //$NON-NLS-1$
		map.put("HWW", UsageStatisticsManager.UsageStatisticsType.WR_WIKI.getCountAsString()); //$NON-NLS-1$
		map.put("HWRN", UsageStatisticsManager.UsageStatisticsType.WR_RELEASE_NOTES.getCountAsString()); //$NON-NLS-1$
		map.put("HRLA", UsageStatisticsManager.UsageStatisticsType.RESET_LICENSE_INFORMATION.getCountAsString()); //$NON-NLS-1$
		map.put("HUW", UsageStatisticsManager.UsageStatisticsType.UPDATE_CYDEREX.getCountAsString()); //$NON-NLS-1$
		
		map.put("ACT_SECS", UsageStatisticsManager.UsageStatisticsType.ACT_SECS.getCountAsString()); //$NON-NLS-1$
		
		// If creation throws, this stays null and every getter below throws as well. Each
		// workspace value then falls back to "?", giving for example "WEB_PRJS=?,?".
		UsageStatisticsManager.WorkspaceUsageStatistics workspaceUsageStatistics = null;
		try {
			workspaceUsageStatistics = UsageStatisticsManager.INSTANCE.createWorkspaceUsageStatistics();
		}
		catch (Throwable e) {
		}
		String webProjectCounter = "?"; //$NON-NLS-1$
		try {
			webProjectCounter = Integer.toString(workspaceUsageStatistics.getWebProjectCounter());
		}
		catch (Throwable e) {
		}
		String webViewsCounter = "?"; //$NON-NLS-1$
		try {
			webViewsCounter = Integer.toString(workspaceUsageStatistics.getWebViewsCounter());
		}
		catch (Throwable e) {
		}
		map.put("WEB_PRJS", webProjectCounter + ',' + webViewsCounter); //$NON-NLS-1$

		String styleProjectsCounter = "?"; //$NON-NLS-1$
		try {
			styleProjectsCounter = Integer.toString(workspaceUsageStatistics.getStyleProjectsCounter());
		}
		catch (Throwable e) {
		}
		String styleTemplatesCounter = "?"; //$NON-NLS-1$
		try {
			styleTemplatesCounter = Integer.toString(workspaceUsageStatistics.getStyleTemplatesCounter());
		}
		catch (Throwable e) {
		}
		map.put("STYLE_PRJS", styleProjectsCounter + ',' + styleTemplatesCounter); //$NON-NLS-1$

		String unitsProjectsCounter = "?"; //$NON-NLS-1$
		try {
			unitsProjectsCounter = Integer.toString(workspaceUsageStatistics.getUnitsProjectsCounter());
		}
		catch (Throwable e) {
		}
		String customUnitTypesCounter = "?"; //$NON-NLS-1$
		try {
			customUnitTypesCounter = Integer.toString(workspaceUsageStatistics.getCustomUnitTypesCounter());
		}
		catch (Throwable e) {
		}
		map.put("UNIT_PRJS", unitsProjectsCounter + ',' + customUnitTypesCounter); //$NON-NLS-1$

		String bpmProjectsCounter = "?"; //$NON-NLS-1$
		try {
			bpmProjectsCounter = Integer.toString(workspaceUsageStatistics.getBPMProjectsCounter());
		}
		catch (Throwable e) {
		}
		String bpmFilesCounter = "?"; //$NON-NLS-1$
		try {
			bpmFilesCounter = Integer.toString(workspaceUsageStatistics.getBPMFilesCounter());
		}
		catch (Throwable e) {
		}
		map.put("BPM_PRJS", bpmProjectsCounter + ',' + bpmFilesCounter); //$NON-NLS-1$
		
		String buildIdentifier = "?"; //$NON-NLS-1$
		try {
			// Uses the WR_BUILD_IDENTIFIER system property and keeps "?" when it is unset.
			buildIdentifier = System.getProperty("WR_BUILD_IDENTIFIER", buildIdentifier); //$NON-NLS-1$
		}
		catch (Throwable e) {
		}
		map.put("BUILD_IDENTIFIER", buildIdentifier); //$NON-NLS-1$
		
		Configuration currentConf = null;
		try {
			currentConf = Engine.getCurrentConfiguration();
		}
		catch (Throwable e) {
		}
		// "true" only when a current Configuration was returned without an exception.
		map.put("ACTIVATED", String.valueOf(currentConf != null)); //$NON-NLS-1$
		
		return map;
	}

	private static void fillResult(Map<String, String> usageStatistics,
			List<String> result, Set<String> keys, String name) {
		// A null or empty map adds nothing and claims no keys.
		if (usageStatistics == null || usageStatistics.isEmpty()) {
			return;
		}
		for (String key : usageStatistics.keySet()) {
			// A key already taken by an earlier source is logged with the contributor's name and
			// skipped, so the earlier value stays in the report.
			if (keys.contains(key)) {
				Logs.logError(new Exception("Usage statistics key already used: " + name + "." + key), WRUIStartupPlugin.getDefault().getBundle()); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			keys.add(key);
			String value = usageStatistics.get(key);
			// A null value is written as an empty one, e.g. "K=", so the key still appears.
			if (value == null) {
				value = ""; //$NON-NLS-1$
			}
			result.add(key + "=" + value); //$NON-NLS-1$
		}
	}

}
