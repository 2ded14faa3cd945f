/*
 * Gathers i18n contributions from Eclipse extensions and reads bundle keys from a project model.
 * Configuration elements named LocalizableElementsProvider are read from the i18nExtension
 * extension point. Each is instantiated as an ILocalizableElementsProvider and asked for a root
 * node of the given project, and those root nodes then feed the default entries. Providers are
 * created anew on every call, so no state is kept between calls.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class I18NExtensionHelper {

	public static final String CONTRIBUTOR_NAME = "LocalizableElementsProvider";

	/**
	 * Null results are skipped, and duplicates are dropped by I18NRootNodeInfo.equals, which
	 * matches on name and the same project instance; order follows the extension registry.
	 */
	public static List<I18NRootNodeInfo> getRootNodes(IWebProject webProject) {
		List<I18NRootNodeInfo> rootNodes = new ArrayList<I18NRootNodeInfo>();
		for (ILocalizableElementsProvider provider : getLocalizableElementsProviders()) {
			I18NRootNodeInfo rootNode;
			if ((rootNode = provider.getRootNode(webProject)) != null && !rootNodes.contains(rootNode)) {
				rootNodes.add(rootNode);
			}
		}
		return rootNodes;
	}
	
	/**
	 * Merges every root node's key and message pairs, keeping only pairs whose second value is not
	 * blank; the set is empty when no provider contributes.
	 */
	public static Set<Pair<String, String>> getExtraDefaultBundleEntries(IWebProject webProject) {
		Set<Pair<String, String>> result = new HashSet<Pair<String,String>>();
		List<I18NRootNodeInfo> rootNodes = getRootNodes(webProject);
		for (I18NRootNodeInfo rootNode : rootNodes) {
			Set<Pair<String, String>> entries = rootNode.getEntries();
			for (Pair<String, String> pair : entries) {
				if (!StringUtils.isBlank(pair.second)) {
					result.add(pair);
				}
			}
		}
		return result;
	}
	

	private final static List<ILocalizableElementsProvider> getLocalizableElementsProviders() {
		List<ILocalizableElementsProvider> providers = new ArrayList<ILocalizableElementsProvider>();
		List<IConfigurationElement> extensions = getConfElements();
		// A provider that fails to instantiate is logged and skipped so the others still load.
		for (IConfigurationElement extension : extensions) {
			try {
				ILocalizableElementsProvider provider = (ILocalizableElementsProvider) extension
						.createExecutableExtension("class");
				providers.add(provider);
			} catch (CoreException e) {
				WRUIStartupPlugin.logException(e, "Unable to instantiate the extension " + extension,
						"com.cyderex.commons.mf.model");
			}
		}
		return providers;
	}

	private final static List<IConfigurationElement> getConfElements() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint("com.cyderex.ide.ui.i18nExtension");
		List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
		// A missing extension point means no providers, not an error.
		if (extensionPoint == null) {
			return elements;
		}
		IConfigurationElement configurationElements[] = extensionPoint.getConfigurationElements();
		if (ArrayUtils.isEmpty(configurationElements)) {
			return elements;
		}
		for (IConfigurationElement iConfigurationElement : configurationElements) {
			// Only elements with this name count; other element kinds under the same extension
			// point are ignored.
			if (CONTRIBUTOR_NAME.equals(iConfigurationElement.getName())) {
				elements.add(iConfigurationElement);
			}
		}
		return elements;
	}
	
	/**
	 * Returns an empty list unless the file's model is a web project whose bundle store type is
	 * Database.
	 */
	public final static List<String> getAllBundleKeys(IFile projectFile) {
		List<String> result = new ArrayList<String>();
		try {
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(projectFile);
			if (!(rootElement instanceof IWebProject)
					|| ! "Database".equals(rootElement.valueOf("@bundleStoreType"))) {
				return result;
			}
			IWebProject webProject = (IWebProject) rootElement;
			// The LinkedHashSet removes keys repeated across locales before sorting; e.g. locales
			// with keys b, a and a yield [a, b].
			Set<String> allKeys = new LinkedHashSet<String>();
			I18NInfo newI18N = new I18NInfo(webProject);
			for (LocaleInfo localeInfo : newI18N.getLocales()) {
				for (BundleEntryInfo bundleEntryInfo : localeInfo.getBundle()) {
					String key = bundleEntryInfo.getKey();
					if (!StringUtils.isBlank(key)) {
						allKeys.add(key);
					}
				}
			}
			result.addAll(allKeys);
			Collections.sort(result);
		} catch (Throwable e) {
			// any failure while loading the model yields the keys collected so far
		}
		return result;
	}

}
