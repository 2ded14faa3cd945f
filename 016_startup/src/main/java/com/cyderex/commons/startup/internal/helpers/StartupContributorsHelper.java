/*
 * Finds usage statistics contributors declared as "UsageStatisticsContributor" elements of this
 * plugin's startup contributors extension point and instantiates each from its "class" attribute.
 * Failures are logged rather than thrown, so callers always receive a list, possibly empty.
 */
package com.cyderex.commons.startup.internal.helpers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.contributors.IUsageStatisticsContributor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public final class StartupContributorsHelper {

	private static final String EXTENSION_POINT_ID = "com.cyderex.commons.startup.mfStartupContributors";

	private StartupContributorsHelper() {
	}

	private static final List<IConfigurationElement> doGetByName(
			String extensionPointId, String elementName) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry
				.getExtensionPoint(extensionPointId);
		List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
		// A missing extension point or a null element name gives an empty list.
		if (extensionPoint != null && elementName != null) {
			IConfigurationElement[] confElements = extensionPoint
					.getConfigurationElements();
			if(confElements!=null && confElements.length>0) {
				for (IConfigurationElement elem : confElements) {
					// Only elements with exactly this name are kept, in registry order.
					if (elementName.equals(elem.getName())) {
						elements.add(elem);
					}
				}				
			}
		}
		return elements;
	}

	public static final List<IUsageStatisticsContributor> getUsageStatisticsContributor() {
		List<IUsageStatisticsContributor> result = new ArrayList<IUsageStatisticsContributor>();
		try {
			List<IConfigurationElement> extensions = doGetByName(EXTENSION_POINT_ID, "UsageStatisticsContributor");
			for (IConfigurationElement extension : extensions) {
				try {
					IUsageStatisticsContributor contributor = (IUsageStatisticsContributor) extension
							.createExecutableExtension("class");
					result.add(contributor);
				} catch (CoreException e) {
					Logs.logError(e, "Unable to instantiate the extension " + extension, WRUIStartupPlugin.getDefault().getBundle());
				}
			}
		} catch (Throwable t) {
			// Anything else, such as a class that doesn't implement the interface, ends the loop,
			// and the contributors created so far are returned.
			Logs.logError(t, "Unexpected error", WRUIStartupPlugin.getDefault().getBundle());
		}
		return result;
	}

}
