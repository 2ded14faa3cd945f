/*
 * Collects localization data for a model root element from plug-ins that contribute to the i18n
 * extension point. Configuration elements named LocalizableElementsProvider are read from the
 * registry, and each is turned into a provider. Every provider is asked for a root node of the
 * given element. The root nodes are deduplicated, and their entries, minus those whose second
 * value is blank, are merged into one set.
 */
package com.cyderex.commons.mf.ui.i18n;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class I18NExtensionHelper {

    /**
     * Providers are created anew on each call. Null answers are dropped, and a node equal to one
     * already kept (same name, same root element instance) is skipped, so the list keeps registry
     * order without duplicates.
     */
    public static List<I18NRootNodeInfo> getRootNodes(IMFRootElement rootElem) {
        List<I18NRootNodeInfo> res = new ArrayList<I18NRootNodeInfo>();
        for (ILocalizableElementsProvider prov : getLocalizableElementsProviders()) {
            I18NRootNodeInfo nodeInfo = prov.getRootNode(rootElem);
            if (nodeInfo != null && !res.contains(nodeInfo)) {
                res.add(nodeInfo);
            }
        }
        return res;
    }

    public static Set<Pair<String, String>> getExtraDefaultBundleEntries(IMFRootElement rootElem) {
        Set<Pair<String, String>> res = new HashSet<Pair<String, String>>();

        List<I18NRootNodeInfo> infos = getRootNodes(rootElem);
        for (I18NRootNodeInfo info : infos) {
            Set<Pair<String, String>> entries = info.getEntries();
            for (Pair<String, String> pair : entries) {
                // Skips pairs whose second value is null, empty or only whitespace.
                if (!StringUtils.isBlank(pair.second)) {
                    res.add(pair);
                }
            }
        }
        return res;
    }

    //extensions
    public final static List<ILocalizableElementsProvider> getLocalizableElementsProviders() {
        List<ILocalizableElementsProvider> res = new ArrayList<ILocalizableElementsProvider>();
        List<IConfigurationElement> confs = getConfElements("LocalizableElementsProvider");
        for (IConfigurationElement conf : confs) {
            try {
                // A provider that fails to instantiate is logged and left out, so the result can
                // be shorter than the list of matching configuration elements.
                ILocalizableElementsProvider prov = (ILocalizableElementsProvider) conf.createExecutableExtension("class");
                res.add(prov);
            } catch (CoreException e) {
                Logs.logError(e, "Unable to instantiate the extension " + conf, MFPlugin.getDefault().getBundle());
            }
        }
        return res;
    }

    private final static List<IConfigurationElement> getConfElements(String contributorName) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint("com.cyderex.commons.mf.ui.i18nExtension");
        List<IConfigurationElement> res = new ArrayList<IConfigurationElement>();
        // Returns an empty list when the extension point is not registered or has no elements, so
        // callers never receive null.
        if (extensionPoint == null) {
            return res;
        }
        IConfigurationElement[] elements = extensionPoint.getConfigurationElements();
        if (ArrayUtils.isEmpty(elements)) {
            return res;
        }

        for (IConfigurationElement elem : elements) {
            // Matches on the element's tag name in the contribution, not on the contributing
            // plug-in.
            if (contributorName.equals(elem.getName())) {
                res.add(elem);
            }
        }
        return res;
    }
}
