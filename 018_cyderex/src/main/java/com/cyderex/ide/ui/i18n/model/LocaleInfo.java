package com.cyderex.ide.ui.i18n.model;

import com.google.common.io.InputSupplier;
import com.cyderex.commons.base.xml.XmlDocuments;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Class that contains metadata information about the internationalization of
 * an application project.<br>
 * It comprehends the available entries in all bundles of the application and
 * all the pattern configurations.
 */
public class LocaleInfo {

	/**
	 * This shared immutable list is only iterated. A locale built with it gets default patterns
	 * for every type.
	 */
	private static final List<IMFElement> EMPTY_PATTERN_CONF_LIST = Collections.emptyList();

	private I18NInfo i18n;

	private String language;

	private String country;

	private Locale locale;

	private Map<String, BundleEntryInfo> entries;

	private Map<String, PatternConfigurationInfo> patterns = new HashMap<String, PatternConfigurationInfo>();

	private Set<IUnitType> unitTypes;
	
	private Set<IValidationRule> validationRules;

	public LocaleInfo(ILocale locale, I18NInfo i18n) {
		this(locale.valueOf("@language"), locale.valueOf("@country"), i18n, locale ///$NON-NLS-1$ //$NON-NLS-2$
				.selectElements("PatternConfiguration")); //$NON-NLS-1$
	}

	public LocaleInfo(Locale locale, I18NInfo i18n) {
		// No pattern configurations are passed, so every pattern gets this locale's defaults.
		this(locale.getLanguage(), locale.getCountry(), i18n, EMPTY_PATTERN_CONF_LIST);
	}

	/**
	 * Copy Constructor
	 * @param locale the new Locale to set
	 * @param localeInfo the locale infos to be copied 
	 */
	public LocaleInfo(Locale locale, LocaleInfo localeInfo) {
		this.language = StringUtils.defaultString(locale.getLanguage());
		this.country = StringUtils.defaultString(locale.getCountry());

		this.i18n = localeInfo.i18n;
		this.locale = locale;

		// The copy keeps the source's I18NInfo and is bound to the new locale, but no bundle files
		// are read. Its entries are those of the source, not those of the new locale's files.
		entries = new HashMap<String, BundleEntryInfo>(localeInfo.entries.size());
		for (Map.Entry<String, BundleEntryInfo> entry : localeInfo.entries.entrySet()) {
			entries.put(entry.getKey(), entry.getValue().createCopy(this));
		}

		patterns = new HashMap<String, PatternConfigurationInfo>(localeInfo.patterns.size());
		for (Map.Entry<String, PatternConfigurationInfo> entry : localeInfo.patterns.entrySet()) {
			PatternConfigurationInfo copy = new PatternConfigurationInfo(entry.getValue());
			// The copied configuration is rebound to the new locale.
			copy.setLocale(locale);
			patterns.put(entry.getKey(), copy);
		}

		unitTypes = new HashSet<IUnitType>(localeInfo.unitTypes);
		validationRules = new HashSet<IValidationRule>(localeInfo.validationRules);
	}

	public LocaleInfo(String language, String country, I18NInfo i18n,
			List<IMFElement> patternConfs) {
		this.language = StringUtils.defaultString(language);
		this.country = StringUtils.defaultString(country);
		this.i18n = i18n;

		// This is built from the raw arguments rather than the defaulted fields, so language and
		// country must not be null here, because java.util.Locale rejects null. Locale also
		// normalises case, so asLocale() may differ in case from getLanguage(), which the file
		// names use.
		locale = new Locale(language, country);

		entries = new HashMap<String, BundleEntryInfo>();

		// The load order matters because of the first-wins merge in addBundleEntry. For the same
		// key, a non-empty global default message beats a unit type or validation rule default,
		// and project bundle messages are set before external extensions are read. initUnitBundle
		// and initValidationBundle also create the unitTypes and validationRules sets, so they
		// must run before anything adds to them.
		initGlobalBundle();
		initUnitBundle(i18n.getWebProject());
		initValidationBundle(i18n.getWebProject());
		initModelBundle();
		initCustomBundle();
		initProjectBundle();
		initPatterns(patternConfs);
		initExternalBundles(i18n.getWebProject());
	}

	/**
	 * Loads all the entries contained in the application plugin's bundle files
	 * available for the language and country of this locale
	 */
	private void initGlobalBundle() {
		// Files are loaded from most to least specific, so with first-wins merging the most
		// specific file's default message is kept. For language "it" and country "CH" the order is
		// Bundle_it_CH.xml, Bundle_it.xml, Bundle.xml. With an empty country the second name
		// repeats the first, and that second load only fills values still empty.
		Bundle wrPlugin = Platform.getBundle("com.cyderex.ide.ui"); //$NON-NLS-1$

		// Load the bundle of the specific language and country
		loadGlobalBundle(wrPlugin, language, country);
		// Load the bundle of the specific language
		loadGlobalBundle(wrPlugin, language, StringUtils.EMPTY);
		// Load the default bundle
		loadGlobalBundle(wrPlugin, StringUtils.EMPTY, StringUtils.EMPTY);

	}

	/**
	 * Loads all the entries contained in the application plugin's unit types
	 * bundle files available for the language and country of this locale
	 * @param webProject the project from where to get the unit types 
	 */
	private void initUnitBundle(IWebProject webProject) {
		unitTypes = new HashSet<IUnitType>();

		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);

		for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects)) {

			for (IUnitType unitType : unitProject.getUnitTypes()) {
				// Workspace unit types are read through the resource API, and the others from
				// their absolute path on disk. Both try the same three files in the same order as
				// the global bundle.
				if (unitType.isWorkspaceUnitType()) {
					IFolder unitFolder = unitType.getFolder();

					loadUnitBundle(unitFolder, unitType, language, country);
					loadUnitBundle(unitFolder, unitType, language, StringUtils.EMPTY);
					loadUnitBundle(unitFolder, unitType, StringUtils.EMPTY, StringUtils.EMPTY);
				} else {

					File unitDir = new File(unitType.getAbsolutePath());

					loadUnitBundle(unitDir, unitType, language, country);
					loadUnitBundle(unitDir, unitType, language, StringUtils.EMPTY);
					loadUnitBundle(unitDir, unitType, StringUtils.EMPTY, StringUtils.EMPTY);
				}
			}
		}

	}

	/**
	 * Loads all the entries contained in the application plugin's validation rule
	 * bundle files available for the language and country of this locale
	 * @param webProject the project from where to get the validation rules
	 */
	private void initValidationBundle(IWebProject webProject) {
		validationRules = new HashSet<IValidationRule>();
		List<IValidationRule> valList = VRuleHelper
				.getReferencedValidationRules(webProject);
		for (IValidationRule validationRule : valList) {
			String basePath = "ValidationRules/" + validationRule.getName()  + "/Layout/Bundle"; //$NON-NLS-1$ //$NON-NLS-2$
			 
			// Files are tried from most to least specific, e.g. for a rule named R:
			// ValidationRules/R/Layout/Bundle_it_CH.xml, then Bundle_it.xml, then Bundle.xml.
			// Unlike getBundleFileName, empty parts are not dropped here, so an empty country
			// yields a name ending in "_.xml".
			String [] toAdd = { basePath + "_" + language + "_" + country + ".xml",//$NON-NLS-1$ //$NON-NLS-2$
						basePath + "_" + language + ".xml",//$NON-NLS-1$ //$NON-NLS-2$
						basePath + ".xml"};  //$NON-NLS-1$ //$NON-NLS-2$
			for (String xmlFile : toAdd) {
				try {
					// A null supplier is skipped by loadValidationRuleBundle. A read or parse
					// failure is logged, and the next, less specific file is still tried.
					loadValidationRuleBundle(validationRule , validationRule.getProject().getResourceInput(xmlFile));
				} catch (IOException e) {
					WRUIStartupPlugin.logException(
							e,
							"Unable to read the bundle file " + xmlFile, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (DocumentException e) {
					WRUIStartupPlugin.logException(
							e,
							"Unable to parse the bundle file " + xmlFile, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
			}
 		}
	}
	/**
	 * Loads a type's bundle file from the bundles of a plugin for a language and country
	 * @param plugin the application plugin where are contained the bundle files
	 * @param language the language of the locale of the bundle file
	 * @param country the country of the language of the locale of the bundle file
	 */
	private void loadGlobalBundle(Bundle plugin, String language, String country) {
		String bundleFileName = getBundleFileName(language, country);

		// getEntry returns null when the plugin has no such file, so a missing locale file is
		// skipped without logging.
		URL url = plugin.getEntry("Layout/" + bundleFileName); //$NON-NLS-1$
		if (url != null) {
			InputStream inStream = null;
			try {
				inStream = url.openStream();
				loadGlobalBundle(inStream);
			} catch (IOException e) {
				WRUIStartupPlugin.logException(
						e,
						"Unable to read the global bundle file " + bundleFileName, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (DocumentException e) {
				WRUIStartupPlugin.logException(
						e,
						"Unable to parse the global bundle file " + bundleFileName, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Load a bundle file
	 * @param inStream the InputStream containing the XML of the bundle file
	 * @throws DocumentException if there is an exception while parsing the XML
	 */
	private void loadGlobalBundle(InputStream inStream)
			throws DocumentException {
		SAXReader saxReader = new SAXReader();
		Document doc = saxReader.read(inStream);

		for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i.hasNext();) {//$NON-NLS-1$
			Element bundleElem = (Element) i.next();

			// A missing key attribute maps the entry to the key "", so all such entries merge into
			// one. The unit and validation rule loaders behave the same way.
			String key = bundleElem.attributeValue("key", StringUtils.EMPTY); //$NON-NLS-1$
			String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$

			addGlobalBundleEntry(key, defaultMsg);
		}
	}

	/**
	 * Loads a type's bundle file from a folder for a language and country
	 * @param unitFolder the folder containing the bundle files
	 * @param unitType the unit type
	 * @param language the language of the locale of the bundle file
	 * @param country the country of the language of the locale of the bundle file
	 */
	private void loadUnitBundle(IFolder unitFolder, IUnitType unitType, String language, String country) {
		IFile bundleFile = unitFolder.getFile("Layout/" + getBundleFileName(language, country)); //$NON-NLS-1$

		if (bundleFile.isAccessible()) {
			InputStream inStream = null;

			try {
				inStream = bundleFile.getContents();
				loadUnitBundle(unitType, inStream);
			} catch (CoreException e) {
				WRUIStartupPlugin.logException(
						e,
						"Unable to read the bundle file " + bundleFile, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (DocumentException e) {
				WRUIStartupPlugin.logException(
						e,
						"Unable to parse the bundle file " + bundleFile, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Loads a type's bundle file from a folder for a language and country
	 * @param unitDir the directory containing the bundle files
	 * @param unitType the unit type
	 * @param language the language of the locale of the bundle file
	 * @param country the country of the language of the locale of the bundle file
	 */
	private void loadUnitBundle(File unitDir, IUnitType unitType, String language, String country) {
		File bundleFile = new File(unitDir, "Layout" + SystemUtils.FILE_SEPARATOR +	getBundleFileName(language, country)); //$NON-NLS-1$

		// Directories and missing paths are skipped. An unreadable file still fails and is logged.
		if (bundleFile.exists() && bundleFile.isFile()) {
			InputStream inStream = null;

			try {
				inStream = new FileInputStream(bundleFile);
				loadUnitBundle(unitType, inStream);
			} catch (FileNotFoundException e) {
				WRUIStartupPlugin.logException(
						e,
						"Unable to read the bundle file " + bundleFile, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (DocumentException e) {
				WRUIStartupPlugin.logException(
						e,
						"Unable to parse the bundle file " + bundleFile, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Load a bundle file
	 * @param inStream the InputStream containing the XML
	 * @throws DocumentException if there is an exception while parsing the XML
	 */
	private void loadUnitBundle(IUnitType unitType, InputStream inStream)
			throws DocumentException {
		SAXReader saxReader = new SAXReader();
		Document doc = saxReader.read(inStream);

		for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i.hasNext();) {//$NON-NLS-1$
			Element bundleElem = (Element) i.next();

			String key = bundleElem.attributeValue("key", StringUtils.EMPTY); //$NON-NLS-1$
			String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$

			addUnitBundleEntry(key, defaultMsg, unitType);
		}
	}
	
	/**
	 * Load a bundle file
	 * @param input the supplier of the XML, may be null
	 * @throws DocumentException if there is an exception while parsing the XML
	 * @throws IOException in case of I/O error
	 */
	private void loadValidationRuleBundle(IValidationRule validationRule,
			InputSupplier<InputStream> input) throws DocumentException,
			IOException {
		if (input != null) {
			Document doc = XmlDocuments.parse(input);

			for (Iterator<?> i = doc.selectNodes("/Bundle/Entry").iterator(); i //$NON-NLS-1$
					.hasNext();) {
				Element bundleElem = (Element) i.next();

				String key = bundleElem.attributeValue("key", StringUtils.EMPTY); //$NON-NLS-1$
				String defaultMsg = bundleElem.valueOf("."); //$NON-NLS-1$

				addValidationRuleBundleEntry(key, defaultMsg, validationRule);
			}
		}
	}

	/**
	 * Get the name of a bundle file
	 * @param language the language of the locale of the bundle file
	 * @param country the country of the language of the locale of the bundle file
	 * @return the name of the bundle file
	 */
	private String getBundleFileName(String language, String country) {
		// Country is ignored when language is empty. ("it","CH") gives Bundle_it_CH.xml, ("it","")
		// gives Bundle_it.xml and ("","CH") gives Bundle.xml. Arguments must be non-null; callers
		// pass the defaulted fields or StringUtils.EMPTY.
		if (!language.equals(StringUtils.EMPTY)) {
			if (!country.equals(StringUtils.EMPTY))
				return "Bundle_" + language + "_" + country + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			else
				return "Bundle_" + language + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
		} else
			return "Bundle.xml"; //$NON-NLS-1$
	}

	/**
	 * Loads the entries contained in the I18N model of the project
	 */
	private void initModelBundle() {
		Set<Pair<String, String>> pairs = i18n.getBundleEntryProvider().getEntries(
				i18n.getWebProject(), i18n.getWebProject());

		for (Pair<String, String> pair : pairs) {
			addModelBundleEntry(pair.first, pair.second);
		}
	}

	/**
	 * Loads the entries contained in the model extensions of the I18N feature.
	 */
	private void initExternalBundles(IWebProject webProject) {
		for (I18NRootNodeInfo rootNode : I18NExtensionHelper.getRootNodes(webProject)) {

			for (Pair<String, String> pair : rootNode.getEntries()) {
				// The root node's type is used as the entry type, so it shares the type space with
				// the codes 0, 1, 2, 4, 8 and 16 used in this class.
				addBundleEntry(pair.first, null, pair.second, rootNode.getType());
			}

		}
	}

	/**
	 * Loads the entries contained in the bundle keys of the project
	 */
	private void initCustomBundle() {
		List<IBundleKey> bundleKeys = i18n.getWebProject().selectElements("BundleKey"); //$NON-NLS-1$

		for (IBundleKey bundleKey : bundleKeys) {
			String key = bundleKey.valueOf("@name"); //$NON-NLS-1$
			// Blank names, empty or only whitespace, are skipped. Custom entries start with no
			// message and no default message.
			if (!StringUtils.isWhitespace(key))
				addCustomBundleEntry(key);
		}
	}

	/**
	 * Loads the entries contained in the bundle config file
	 */
	private void initProjectBundle() {
		// Only one file is read, with no fallback to a language-only file: "it"/"CH" reads
		// Config/ProjectBundle_it_CH.xml and "it"/"" reads Config/ProjectBundle_it.xml. Its values
		// are stored as messages, not default messages.
		String bundleFileName = "Config/ProjectBundle_" + language; //$NON-NLS-1$
		
		if (!country.equals("")) { //$NON-NLS-1$
			bundleFileName += '_' + country;
		}
		
		bundleFileName += ".xml"; //$NON-NLS-1$
		
		IProject wsProject = MFPlugin.getDefault().getFile(i18n.getWebProject()).getProject();
		
		IFile bundleFile = wsProject.getFile(bundleFileName);
		
		if (bundleFile.isAccessible()) {
			Map<String, String> map = readBundleFile(bundleFile);
			for (Map.Entry<String, String> keyMsg : map.entrySet()) {
				addProjectBundleEntry(keyMsg.getKey(), keyMsg.getValue());
			}
		}
	}
	
	/**
	 * This never returns null. A read or parse failure, or a root other than <Bundle>, yields an
	 * empty map after logging. Only direct <Entry> children of the root are read, and for
	 * duplicate keys the last one wins.
	 */
	public static final Map<String, String> readBundleFile(IFile bundleFile) {
		SAXReader xmlReader = new SAXReader();
		
		InputStream inStream = null;
		Document doc = null;
		
		try {
			inStream = bundleFile.getContents();
			doc = xmlReader.read(inStream);
		}catch (DocumentException e) {
			WRUIStartupPlugin.logException(e, "Could not load bundle file: " + bundleFile.getName() , "com.cyderex.ide.ui");//$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e, "Could not load bundle file: " + bundleFile.getName() , "com.cyderex.ide.ui");//$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			IOUtils.closeQuietly(inStream);
		}

		// the failure has already been logged
		if (doc == null) {
			return new HashMap<String, String>();
		}

		Element root = doc.getRootElement();
		
		Map<String, String> map = new HashMap<String, String>();
		
		if (root == null || !"Bundle".equals(root.getName())) {
			WRUIStartupPlugin.logException(new DocumentException("Expected <Bundle>"), "Invalid bundle file: " + bundleFile.getName(), "com.cyderex.ide.ui");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			return map;
		}
		
		for (Iterator<?> i = root.elementIterator("Entry"); i.hasNext();) {//$NON-NLS-1$
			Element bundleElem = (Element) i.next();

			String key = bundleElem.attributeValue("key", StringUtils.EMPTY); //$NON-NLS-1$
			String msg = bundleElem.valueOf("."); //$NON-NLS-1$
			
			map.put(key, msg);
		}
		
		return map;
	}
	
	/**
	 * Loads the pattern configurations of the project
	 * @param patternConfs the list of pattern configuration to be loaded
	 */
	private void initPatterns(List<IMFElement> patternConfs) {
		// Configurations are keyed by the @type attribute; if two share a type, the later one
		// wins. Configurations whose type is neither a supported attribute type nor a subtype id
		// are not kept.
		Map<String, IPatternConfiguration> patternConfByType = new HashMap<String, IPatternConfiguration>();
		for (IMFElement patternConf : patternConfs) {
			patternConfByType.put(patternConf.valueOf("@type"), (IPatternConfiguration)patternConf); //$NON-NLS-1$
		}
		
		// Every supported type gets a pattern, so getPattern returns non-null for these types.
		// Types without a configuration get the defaults for this locale.
		for (String type : DataModelHelper.getAttributeTypesSupportingLocalePattern()) {
			IPatternConfiguration patternConf = patternConfByType.get(type);
			
			if (patternConf != null) {
				patterns.put(type, new PatternConfigurationInfo(patternConf));
			} else {
				patterns.put(type, new PatternConfigurationInfo(type, locale));
			}
		}
		
		if (i18n != null) {
			for (SubTypeInfo subType : i18n.getSubTypes()) {
				IPatternConfiguration patternConf = patternConfByType.get(subType.getId());
				
				if (patternConf != null) {
					patterns.put(subType.getId(), new PatternConfigurationInfo(patternConf));
				} else {
					// Subtypes are keyed by their id, but the default configuration is built from
					// the base type.
					patterns.put(subType.getId(), new PatternConfigurationInfo(subType.getType(), locale));
				}
			}
		}
	}

	/**
	 * Get the language of this locale
	 * @return the language of this locale
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Get the country of the language of this locale
	 * @return the country of the language of this locale
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Get this LocaleInfo as a java.util.Locale 
	 * @return the java.util.Locale from which the LocaleInfo was created
	 */
	public Locale asLocale() {
		return locale;
	}

	/**
	 * Get a pattern configuration for a specific attribute type
	 * @param type the type of the attribute of which the pattern configuration is required
	 * @return the pattern configuration
	 */
	public PatternConfigurationInfo getPattern(String type) {
		return patterns.get(type);
	}

	/**
	 * Get the list of pattern configurations of the locale
	 * @return the list of pattern configurations of the locale
	 */
	public Map<String, PatternConfigurationInfo> getPatterns() {
		// This returns the live map, so changes made through it affect this locale.
		return patterns;
	}

	/**
	 * Get the complete list of bundle entry informations of this locale
	 * @return the complete list of bundle entry informations of this locale
	 */
	public List<BundleEntryInfo> getBundle() {
		// A new list is built on each call; changing it does not change the entries.
		List<BundleEntryInfo> allEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : entries.values()) {
			allEntries.add(entry);
		}

		return allEntries;
	}

	/**
	 * Get the list of bundle entry informations of this locale defined by the global bundle files
	 * @return the list of bundle entry informations of this locale defined by the global bundle files
	 */
	public List<BundleEntryInfo> getGlobalBundle() {
		return getBundleEntries(BundleEntryInfo.GLOBAL);
	}

	/**
	 * Get the list of bundle entry informations of this locale defined by the unit type bundle files
	 * @return the list of bundle entry informations of this locale defined by the unit type bundle files
	 */
	public List<BundleEntryInfo> getUnitBundle() {
		return getBundleEntries(BundleEntryInfo.UNIT);
	}

	/**
	 * Get the list of bundle entry informations of this locale defined by the bundle file of a unit type
	 * @param unitType the unit type to which the bundle file belong
	 * @return the list of bundle entry informations of this locale defined by the bundle file of the unit type
	 */
	public List<BundleEntryInfo> getUnitBundle(IUnitType unitType) {
		// An entry defined by several unit types appears in the result for each of them.
		List<BundleEntryInfo> unitEntries = getUnitBundle();
		List<BundleEntryInfo> resultEntries = new ArrayList<BundleEntryInfo>(
				unitEntries.size());

		for (BundleEntryInfo entry : unitEntries) {
			if (entry.isDefinedForUnitType(unitType))
				resultEntries.add(entry);
		}

		return resultEntries;
	}

	/**
	 * Get the list of bundle entry informations of this locale defined by the validation rules bundle file
	 * @return the list of bundle entry informations of this locale defined by the validation rules bundle file
	 */
	public List<BundleEntryInfo> getValidationRuleBundle() {
		return getBundleEntries(BundleEntryInfo.VALIDATION_RULE);
	}
	
	/**
	 * Get the list of bundle entry informations of this locale defined by the bundle file of a validation rule
	 * @param validationRule the validation rule to which the bundle file belong
	 * @return the list of bundle entry informations of this locale defined by the bundle file of the validation rule
	 */
	public List<BundleEntryInfo> getValidationRuleBundle(IValidationRule validationRule) {
		List<BundleEntryInfo> validationRuleEntries = getValidationRuleBundle();
		List<BundleEntryInfo> resultEntries = new ArrayList<BundleEntryInfo>(
				validationRuleEntries.size());

		for (BundleEntryInfo entry : validationRuleEntries) {
			if (entry.isDefinedForValidationRule(validationRule))
				resultEntries.add(entry);
		}

		return resultEntries;
	}

	/**
	 * Get the list of bundle entry informations of this locale used by the model
	 * @return the list of bundle entry informations of this locale used by the model
	 */
	public List<BundleEntryInfo> getModelBundle() {
		return getBundleEntries(BundleEntryInfo.MODEL);
	}

	/**
	 * Get the list of bundle entry informations of this locale defined by the user in the bundle keys section
	 * @return the list of bundle entry informations of this locale defined by the user in the bundle keys section 
	 */
	public List<BundleEntryInfo> getCustomBundle() {
		return getBundleEntries(BundleEntryInfo.CUSTOM);
	}

	/**
	 * Get the list of bundle keys defined by the user in the bundle keys section
	 * @return the list of bundle keys defined by the user in the bundle keys section
	 */
	public List<String> getCustomBundleKeys() {
		List<String> keys = new ArrayList<String>();
		for (BundleEntryInfo entry : getBundleEntries(BundleEntryInfo.CUSTOM)) {
			keys.add(entry.getKey());
		}
		return keys;
	}

	/**
	 * Get a list of bundle entry informations of this locale used by an element of the model 
	 * @param elem the element of the model from which to get the list of bundle entries 
	 * @return the list of bundle entries used by an element of the model
	 */
	public List<BundleEntryInfo> getModelBundle(IWebMLElement elem) {
		// The provider is asked only for this element's keys. The result keeps those model entries
		// whose key is among them, so keys not loaded as model entries in this locale are left
		// out.
		Set<String> elemKeys = new HashSet<String>();
		for (Pair<String, String> pair : i18n.getBundleEntryProvider().getEntries(elem,
				elem.getWebProject())) {
			elemKeys.add(pair.first);
		}

		List<BundleEntryInfo> modelEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : getModelBundle()) {
			if (elemKeys.contains(entry.getKey())) {
				modelEntries.add(entry);
			}
		}

		return modelEntries;
	}

	/**
	 * Get a list of bundle entry informations of a certain type
	 * @param type the type of bundle entry information
	 * @return the list of bundle entry informations of a certain type
	 */
	private List<BundleEntryInfo> getBundleEntries(int type) {
		List<BundleEntryInfo> typeEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : entries.values()) {
			if (entry.hasType(type))
				typeEntries.add(entry);
		}

		return typeEntries;
	}

	/**
	 * Get the list of bundle entry informations of this locale that are used in the model but not defined
	 * @return the list of bundle entry informations of this locale that are used in the model but not defined
	 */
	public Object getUndefinedBundle() {
		// Although declared as Object, the value is always a List<BundleEntryInfo>.
		List<BundleEntryInfo> undefinedEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : entries.values()) {
			if (entry.isUndefined())
				undefinedEntries.add(entry);
		}

		return undefinedEntries;
	}

	/**
	 * Get a list of bundle entry informations of this locale used by an model element extension
	 * @param rootNode the model element extension 
	 * @return the list of bundle entries used by an element of the model
	 */

	public List<BundleEntryInfo> getRootNodeBundle(I18NRootNodeInfo rootNode) {
		Set<String> elemKeys = new HashSet<String>();
		for (Pair<String, String> pair : rootNode.getEntries()) {
			elemKeys.add(pair.first);
		}

		List<BundleEntryInfo> modelEntries = new ArrayList<BundleEntryInfo>();
		// Entries are filtered by the same type code that initExternalBundles used when adding
		// this root node's entries.
		for (BundleEntryInfo entry : getBundleEntries(rootNode.getType())) {
			if (elemKeys.contains(entry.getKey())) {
				modelEntries.add(entry);
			}
		}

		return modelEntries;
	}

	/**
	 * Get a list of bundle entry informations of this locale used by the i18nObject of a i18n root node
	 * @param i18nObjectInfo the i18n Objectof which to get the bundle infos
	 * @return the list of bundle entry informations of this locale defined by the i18nObjectInfo
	 */
	public List<BundleEntryInfo> getI18NObjectBundle(
			I18NObjectInfo i18nObjectInfo) {
		Set<String> elemKeys = new HashSet<String>();
		for (Pair<String, String> pair : i18nObjectInfo.getEntries()) {
			elemKeys.add(pair.first);
		}

		List<BundleEntryInfo> modelEntries = new ArrayList<BundleEntryInfo>();
		for (BundleEntryInfo entry : getBundleEntries(i18nObjectInfo.rootNode.getType())) {
			if (elemKeys.contains(entry.getKey())) {
				modelEntries.add(entry);
			}
		}

		return modelEntries;
	}

	/**
	 * Add an entry to the bundle defined by the global bundle files of the locale
	 * @param key the key of the bundle entry to add
	 * @param defaultMsg the default message of the bundle entry to add
	 */
	public void addGlobalBundleEntry(String key, String defaultMsg) {
		addBundleEntry(key, null, defaultMsg, BundleEntryInfo.GLOBAL);
	}

	/**
	 * Add an entry to the bundle defined  by the bundle file of the unit type given as argument
	 * @param key the key of the bundle entry to add
	 * @param defaultMsg the default message of the bundle entry to add
	 * @param unitType the unit type that define the bundle entry to add
	 */
	public void addUnitBundleEntry(String key, String defaultMsg, IUnitType unitType) {

		BundleEntryInfo entry = addBundleEntry(key, null, defaultMsg, BundleEntryInfo.UNIT);
		entry.addDefinedForUnitType(unitType);

		unitTypes.add(unitType);
	}

	/**
	 * Add an entry to the bundle defined by the validation rule.
	 * @param key the key of the bundle entry to add
	 * @param defaultMsg the default message of the bundle entry to add
	 * @param validationRule the validation rule that define the bundle entry to add
	 */
	public void addValidationRuleBundleEntry(String key, String defaultMsg,
			IValidationRule validationRule) {
		BundleEntryInfo entry = addBundleEntry(key, null, defaultMsg,
				BundleEntryInfo.VALIDATION_RULE);
		entry.addDefinedForValidationRule(validationRule);

		validationRules.add(validationRule);
	}

	/**
	 * Add an entry to the model bundle
	 * @param key the key of the bundle entry to add
	 * @param defaultMsg the default message of the bundle entry to add
	 */
	public void addModelBundleEntry(String key, String defaultMsg) {
		addBundleEntry(key, null, defaultMsg, BundleEntryInfo.MODEL);
	}

	/**
	 * Add a key to the bundle defined in the bundle keys
	 * @param key the string of the key to add
	 */
	public void addCustomBundleEntry(String key) {
		addBundleEntry(key, null, null, BundleEntryInfo.CUSTOM);
	}
	
	/**
	 * Set the message to a bundle entry defined by user in the bundle keys
	 * @param key the key of the bundle entry
	 * @param message the value of the message
	 */
	public void setCustomBundleEntryMessage(String key, String message) {
		// Any key is accepted, not only custom ones. An unknown key is ignored and no entry is
		// created.
		BundleEntryInfo entry = entries.get(key);
		
		if (entry != null) {
			entry.setMessage(message);
		}
	}

	/**
	 * Add a bundle entry defined by the bundle configuration file
	 * @param key the key of the bundle entry to add
	 * @param msg the message of the bundle entry to add
	 */
	public void addProjectBundleEntry(String key, String msg) {
		// The PROJECT type marks project bundle entries. The value goes into the message slot, and
		// defaultMsg is null, so a non-empty default message already present is kept.
		addBundleEntry(key, msg, null, BundleEntryInfo.PROJECT);
	}
	
	/**
	 * Add a bundle entry
	 * @param key the key of the bundle entry to add
	 * @param msg the message of the bundle entry to add
	 * @param defaultMsg the default message of the bundle entry to add
	 * @param type the type of the bundle entry to add
	 * @return the added entry information class
	 */
	private BundleEntryInfo addBundleEntry(String key, String msg,
			String defaultMsg, int type) {
		// Entries are merged by key across all sources. The first caller creates the entry, and
		// later callers only fill a message or default message that is still null or empty, so the
		// earliest non-empty value wins. Every call adds its type, so one key can carry several
		// types, for example a global key also used by the model.
		BundleEntryInfo entry = entries.get(key);
		if (entry == null) {
			entry = new BundleEntryInfo(key, msg, defaultMsg, this);
			entries.put(key, entry);
		} else {
			if (StringUtils.isEmpty(entry.getMessage())) {
				entry.setMessage(msg);
			}
			
			if (StringUtils.isEmpty(entry.getDefaultMessage())) {
				entry.setDefaultMessage(defaultMsg);
			}
		}
		entry.addType(type);

		return entry;
	}

	/**
	 * Get the list of unit types that declare additional bundles
	 * @return the list of unit types that declare additional bundles
	 */
	public Set<IUnitType> getLocalizedUnitTypes() {
		// This returns the live set, so changes made through it affect this locale.
		return unitTypes;
	}
	
	/**
	 * Get the list of validation rules that declare additional bundles
	 * @return the list of validation rules that declare additional bundles
	 */
	public Set<IValidationRule> getLocalizedValidationRules(){
		return validationRules;
	}

	/**
	 * @return a string that describes the locale
	 */
	@Override
	public String toString() {
		// English display names are used: Locale("it","CH") gives "Italian [Switzerland]", and a
		// locale with no country gives just "Italian".
		String countryName = locale.getDisplayCountry(Locale.ENGLISH).equals("") ? "" : " [" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ locale.getDisplayCountry(Locale.ENGLISH) + "]"; //$NON-NLS-1$
		return locale.getDisplayLanguage(Locale.ENGLISH) + countryName;
	}

	/**
	 * Removes a bundle entry info from the bundle entries list. 
	 * @param info the bundle entry info to be removed.
	 */
	public void removeBundleEntry(BundleEntryInfo info){
		// The key is removed whatever types the entry carries.
		entries.remove(info.getKey());
	}
	
	public void removeCustomBundleEntry(String key){
		BundleEntryInfo entry = entries.get(key);
		
		if (entry != null) {
			// Only the custom type is dropped. The entry is removed from the map only if
			// isUndefined() then holds.
			entry.removeType(BundleEntryInfo.CUSTOM);
			
			if (entry.isUndefined()) {
				entries.remove(key);
			}
		}
	}

	/**
	 * @return true if this locale is the default locale of the i18n project
	 */
	public boolean isDefault() {
		// This is an identity comparison. A LocaleInfo made with the copy constructor for the same
		// locale is not the default unless I18NInfo holds that very object.
		if(i18n.getDefaultLocale() == this){
			return true;
		}
		return false;
	}
	
	/**
	 * @return the bundle entries of this locale as a map
	 */
	public Map<String, String> getBundleMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (BundleEntryInfo entry : entries.values()) {
			if(!StringUtils.isEmpty(entry.getMessage())) {
				map.put(entry.getKey(), entry.getMessage());
			}
		}
		// This returns null rather than an empty map when no entry has a non-empty message, so
		// callers must check for null. Entries with empty messages are left out.
		if(map.isEmpty()) {
			map = null;
		}
		return map;
	}

	/**
	 * @param locale the locale to compare with this locale
	 * @return true if the given locale is the same of this locale
	 */
	public boolean compareToLocale(ILocale locale) {
		String language = locale.valueOf("@language"); //$NON-NLS-1$
		String country = locale.valueOf("@country"); //$NON-NLS-1$
		
		// The comparison is case-sensitive against the stored strings, and the ILocale attribute
		// values must be non-null.
		if (language.equals(StringUtils.defaultString(this.language))
				&& country.equals(StringUtils.defaultString(this.country))) {
			return true;
		}
		return false;
	}

	/**
	 * @param key the bundle key that contains the bundle entry
	 * @return the bundle entry info for the given key
	 */
	public BundleEntryInfo getBundleEntryInfo(String key) {
		return entries.get(key);
	}
}
