/*
 * Builds the editable i18n state of a web project: locale infos, subtype infos, the default locale
 * and the custom bundle keys, plus the tree content provider and the bundle entry provider built
 * on it. The constructor loads subtypes, then locales, then BundleKey names from the project
 * model. Custom key changes are pushed to every locale so that their bundles follow
 * customBundleKeys.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class I18NInfo {

	private List<LocaleInfo> locales;
	private LocaleInfo defaultLocale;
	private List<SubTypeInfo> subTypes;
	private IWebProject webProject;
	private Set<String> customBundleKeys;

	private LocaleModelTreeContentProvider modelTreeProvider;
	private ModelBundleEntryProvider bundleEntryProvider;

	public I18NInfo(IWebProject webProject) {
		this.locales = new ArrayList<LocaleInfo>();
		this.subTypes = new ArrayList<SubTypeInfo>();
		this.customBundleKeys = new HashSet<String>();
		this.webProject = webProject;
		this.modelTreeProvider = new LocaleModelTreeContentProvider();
		this.bundleEntryProvider = new ModelBundleEntryProvider(webProject, modelTreeProvider);		
		List<ILocale> locales = webProject.getWebModel().getLocaleList();
		List<ISubType> subTypes = webProject.getDataModel().getSubTypeList();
		for (ISubType subType : subTypes) {
			addSubType(new SubTypeInfo(subType));
		}
		// The locale flagged as default wins, and otherwise the first locale becomes default
		// through addLocale; e.g. with en then de flagged, en is set first and de replaces it.
		for (ILocale locale : locales) {
			LocaleInfo localeInfo = new LocaleInfo(locale, this);
			if (locale.isDefaultLocale()) {
				this.defaultLocale = localeInfo;
			}
			addLocale(localeInfo);
		}
		for(IMFElement bundleKey : webProject.selectElements("BundleKey")) {
			String key = bundleKey.valueOf("@name");
			// Whitespace-only names are not custom keys.
			if(!StringUtils.isWhitespace(key)) {
				customBundleKeys.add(key);
			}
		}
	}
	
	public void addLocale(LocaleInfo locale) {
		locales.add(locale);
		if (locales.size() == 1) {
			this.defaultLocale = locale;
		}
	}

	public void removeLocale(LocaleInfo locale) {
		locales.remove(locale);
		// Removing the default leaves none until setDefaultLocale is called; no other locale is
		// promoted.
		if (defaultLocale == locale) {
			this.defaultLocale = null;
		}
	}

	/**
	 * Returns the live list, so adding through it skips addLocale's default rule.
	 */
	public List<LocaleInfo> getLocales() {
		return locales;
	}

	public LocaleInfo getDefaultLocale() {
		return defaultLocale;
	}

	public void addSubType(SubTypeInfo subType) {
		subTypes.add(subType);
	}

	public void removeSubType(SubTypeInfo subType) {
		subTypes.remove(subType);
	}

	public List<SubTypeInfo> getSubTypes() {
		return subTypes;
	}

	public IWebProject getWebProject() {
		return webProject;
	}

	public ModelBundleEntryProvider getBundleEntryProvider() {
		return bundleEntryProvider;
	}

	public LocaleModelTreeContentProvider getModelTreeProvider() {
		return modelTreeProvider;
	}

	/**
	 * Elements must be Strings. Keys dropped from the old set are removed from every locale, then
	 * every new key is added to every locale, kept ones included; e.g. old {a, b} and new [b, c]
	 * removes a, then adds b and c.
	 */
	public void setCustomBundleKeys(List keys) {
		Set<String> oldKeys = new HashSet<String>(customBundleKeys);
		customBundleKeys.clear();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			String key = (String) i.next();
			customBundleKeys.add(key);
			oldKeys.remove(key);
		}
		for (String removedKey : oldKeys) {
			for (LocaleInfo locale : locales) {
				locale.removeCustomBundleEntry(removedKey);
			}
		}
		for (String customKey : customBundleKeys) {
			for (LocaleInfo locale : locales) {
				locale.addCustomBundleEntry(customKey);
			}
		}
	}
	
	public void removeCustomEntry(String key) {
		customBundleKeys.remove(key);
		for (LocaleInfo locale : locales) {
			locale.removeCustomBundleEntry(key);
		}
	}

	public void setDefaultLocale(LocaleInfo locale) {
		this.defaultLocale = locale;
	}

	public Set<String> getCustomBundleKeys() {
		return customBundleKeys;
	}
	
}
