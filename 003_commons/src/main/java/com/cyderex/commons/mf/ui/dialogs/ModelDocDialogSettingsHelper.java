package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Static accessors for the "ModelDocDialog" settings. A value lives at
 * ModelDocDialog/[subSetName]/family/key. Example: putTarget("x", "p1") writes key TARGET in
 * section ModelDocDialog/p1/OUTPUT.
 */
public final class ModelDocDialogSettingsHelper {

	/**
	 * Constant names are used as section names. CONTENTS has no SettingKey; the contents methods
	 * use caller-given key names in it.
	 */
	enum SettingFamily {
		OUTPUT,
		COMPANY_DOCUMENTATION,
		GENERATION_OPTION,
		CONTENTS,
		FILTERS
	}
	
	/**
	 * The constant name is the stored key and its family picks the section. Renaming a constant or
	 * moving it to another family leaves earlier stored values unread.
	 */
	enum SettingKey {
		MODE(SettingFamily.OUTPUT),
		TARGET(SettingFamily.OUTPUT),
		TITLE(SettingFamily.OUTPUT),
		AUTHOR(SettingFamily.COMPANY_DOCUMENTATION),
		COMPANY(SettingFamily.COMPANY_DOCUMENTATION),
		LOGO(SettingFamily.COMPANY_DOCUMENTATION),
		MAX_DIAGRAM_WIDTH(SettingFamily.GENERATION_OPTION),
		DIAGRAM_FORMAT(SettingFamily.GENERATION_OPTION),
		DELETE_TEMP_DOC_XML_FOLDER(SettingFamily.GENERATION_OPTION),
		OPEN_GENERATED_FILE(SettingFamily.GENERATION_OPTION),
		SUMMARY_FILTER(SettingFamily.FILTERS),
		DETAILS_FILTER(SettingFamily.FILTERS);

		public final SettingFamily family;
		
		private SettingKey(SettingFamily family) {
			this.family = family;
		}
	}
	
	/**
	 * DialogSettings for ModelDocDialog
	 * @param settingFamily
	 * @param subSetName
	 */
	private static final IDialogSettings getModelDocDialogDialogSettings(SettingFamily settingFamily, String subSetName) {
		return doGetModelDocDialogDialogSettings(settingFamily.name(), subSetName);	
	}
	
	/**
	 * DialogSettings for ModelDocDialog
	 * @param settingFamily
	 * @param subSetName
	 */
	private static final IDialogSettings doGetModelDocDialogDialogSettings(String settingFamily, String subSetName) {
		IDialogSettings dialogSettings = MFUIPlugin.getDefault().retrieveDialogSettings("ModelDocDialog");
		// A null, empty or blank subSetName puts the family section directly under the root. The
		// views-to-skip section also sits there.
		if (!StringUtils.isBlank(subSetName)) {
			String subSettingsKey = subSetName;
			IDialogSettings subSliceDialogSettings = dialogSettings.getSection(subSettingsKey);// has it been already stored?
			// Sections are created on first access, so reads also add empty sections.
			if(subSliceDialogSettings==null) {// first time
				subSliceDialogSettings = dialogSettings.addNewSection(subSettingsKey); // create it
			}
			dialogSettings = subSliceDialogSettings;
		}
		IDialogSettings specificDialogSettings = dialogSettings.getSection(settingFamily);// has it been already stored?
		if(specificDialogSettings==null) {// first time
			specificDialogSettings = dialogSettings.addNewSection(settingFamily); // create it
		}
		
		return specificDialogSettings;	
	}
	
	/**
	 * the Mode.
	 * @param defaultMode
	 */
    public static final String getMode(String defaultMode, String subSetName) {
		return getStringProperty(SettingKey.MODE, defaultMode, subSetName);
	}
	
    /**
     * save the Mode.
     * @param mode
     */
	public static final void putMode(String mode, String subSetName) {
		putStringProperty(SettingKey.MODE, mode, subSetName);
	}
	
	/**
	 * get the TARGET.
	 * 
	 * @param defaultTarget
	 */
	public static final String getTarget(String defaultTarget, String subSetName) {
		return getStringProperty(SettingKey.TARGET, defaultTarget, subSetName);
	}
	
    /**
     * save the TARGET.
     * @param target
     */
	public static final void putTarget(String target, String subSetName) {
		putStringProperty(SettingKey.TARGET, target, subSetName);
	}
	
	/**
	 * get the TITLE.
	 * @param defaultTitle
	 */
	@Deprecated
	public static final String getTitle(String defaultTitle, String subSetName) {
		return getStringProperty(SettingKey.TITLE, defaultTitle,subSetName);
	}
	
    /**
     * save the TITLE.
     * @param title
     */
	@Deprecated
	public static final void putTitle(String title, String subSetName) {
		putStringProperty(SettingKey.TITLE, title, subSetName);
	}
	
	/**
	 * get the AUTHOR.
	 * @param defaultAuthor
	 */
	public static final String getAuthor(String defaultAuthor, String subSetName) {
		return getStringProperty(SettingKey.AUTHOR, defaultAuthor,subSetName);
	}
	
    /**
     * save the AUTHOR.
     * @param author
     */
	public static final void putAuthor(String author, String subSetName) {
		putStringProperty(SettingKey.AUTHOR, author, subSetName);
	}
	
	/**
	 * get the COMPANY.
	 * @param defaultCompany
	 */
	public static final String getCompany(String defaultCompany, String subSetName) {
		return getStringProperty(SettingKey.COMPANY, defaultCompany,subSetName);
	}
	
    /**
     * save the COMPANY.
     * @param company
     */
	public static final void putCompany(String company, String subSetName) {
		putStringProperty(SettingKey.COMPANY, company, subSetName);
	}
	
	/**
	 * get the logo file.
	 * @param defaultLogo
	 */
	public static final String getLogo(String defaultLogo, String subSetName) {
		return getStringProperty(SettingKey.LOGO, defaultLogo,subSetName);
	}
	
    /**
     * save the logo file.
     * @param logo
     */
	public static final void putLogo(String logo, String subSetName) {
		putStringProperty(SettingKey.LOGO, logo, subSetName);
	}
	
	/**
	 * get the maxDiagramWidth.
	 * @param defaultWidth
	 */
	public static final int getMaxDiagramWidth(int defaultWidth, String subSetName) {
		return getIntegerProperty(SettingKey.MAX_DIAGRAM_WIDTH, defaultWidth,subSetName);
	}
	
    /**
     * save the maxDiagramWidth.
     * @param width
     */
	public static final void putMaxDiagramWidth(int width, String subSetName) {
		putIntegerProperty(SettingKey.MAX_DIAGRAM_WIDTH, width, subSetName);
	}
	
	/**
	 * get the diagramFormat.
	 * @param defaultDiagramFormat
	 */
	public static final String getDiagramFormat(String defaultDiagramFormat, String subSetName) {
		return getStringProperty(SettingKey.DIAGRAM_FORMAT, defaultDiagramFormat, subSetName);
	}
	
    /**
     * save the diagramFormat.
     * @param diagramFormat
     */
	public static final void putDiagramFormat(String diagramFormat, String subSetName) {
		putStringProperty(SettingKey.DIAGRAM_FORMAT, diagramFormat,subSetName);
	}
	
	/**
	 * get the deleteTempFolder.
	 * @param defaultValue
	 */
	public static final boolean isDeleteTempFolder(boolean defaultValue, String subSetName) {
		return getBooleanProperty(SettingKey.DELETE_TEMP_DOC_XML_FOLDER, defaultValue,subSetName);
	}
	
    /**
     * save the deleteTempFolder.
     * @param deleteTempFolder
     */
	public static final void putDeleteTempFolder(boolean deleteTempFolder, String subSetName) {
		putBooleanProperty(SettingKey.DELETE_TEMP_DOC_XML_FOLDER, deleteTempFolder,subSetName);
	}
	
	/**
	 * get the openGeneratedFile.
	 * @param defaultValue
	 */
	public static final boolean isOpenGeneratedFile(boolean defaultValue, String subSetName) {
		return getBooleanProperty(SettingKey.OPEN_GENERATED_FILE, defaultValue,subSetName);
	}
	
    /**
     * save the openGeneratedFile.
     * @param openGeneratedFile
     */
	public static final void putOpenGeneratedFile(boolean openGeneratedFile, String subSetName) {
		putBooleanProperty(SettingKey.OPEN_GENERATED_FILE, openGeneratedFile, subSetName);
	}
	
	/**
	 * 
	 * @param keyName
	 * @param defaultValue
	 * @return the stored value, or defaultValue if none is stored
	 */
	public static boolean getContentsBooleanProperty(String keyName, boolean defaultValue, String subSetName) {
		SettingFamily settingFamily = SettingFamily.CONTENTS;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		boolean res = defaultValue;
		try {
			String v = settings.get(keyName);
			// Any stored text other than "true", ignoring case, reads as false, not as
			// defaultValue.
			if(v!=null) res = Boolean.parseBoolean(v);
		} catch (Throwable e) {
			// ignore
		}
		return res;
	}
	
	/**
	 * 
	 * @param keyName
	 * @param value
	 */
	public static void putContentsBooleanProperty(String keyName, boolean value, String subSetName) {
		SettingFamily settingFamily = SettingFamily.CONTENTS;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		settings.put(keyName, value);
	}
	
	/**
	 * get the DocumentationFilter to use in Diagram Summary pages.
	 * @param defaultFilter
	 */
	public static final String getSummaryFilter(String defaultFilter, String subSetName) {
		return getStringProperty(SettingKey.SUMMARY_FILTER, defaultFilter,subSetName);
	}
	
    /**
     * save the summaryFilter.
     * @param filter
     */
	public static final void putSummaryFilter(String filter, String subSetName) {
		putStringProperty(SettingKey.SUMMARY_FILTER, filter,subSetName);
	}
	
	/**
	 * get the DocumentationFilter to use in Diagram Details pages
	 * @param defaultFilter
	 */
	public static final String getDetailsFilter(String defaultFilter, String subSetName) {
		return getStringProperty(SettingKey.DETAILS_FILTER, defaultFilter,subSetName);
	}
	
    /**
     * save the detailsFilter.
     * @param filter
     */
	public static final void putDetailsFilter(String filter, String subSetName) {
		putStringProperty(SettingKey.DETAILS_FILTER, filter,subSetName);
	}
	
	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return the stored value, or defaultValue if none is stored; never null
	 */
	private static String getStringProperty(SettingKey key, String defaultValue , String subSetName) {
		SettingFamily settingFamily = key.family;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		String res = null;
		try {
			// An empty stored value yields defaultValue. A null or empty string saved by
			// putStringProperty therefore reads back as the default.
			res = StringUtils.defaultIfEmpty(settings.get(key.name()), defaultValue);
		} catch (Throwable e) {
			// ignore
		}
		if (res == null) res = defaultValue;
		// A null default gives "", so callers never get null.
		return StringUtils.defaultString(res);
	}
	
	/**
	 * 
	 * @param key
	 * @param value
	 */
	private static void putStringProperty(SettingKey key, String value , String subSetName) {
		SettingFamily settingFamily = key.family;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		settings.put(key.name(), StringUtils.defaultString(value));
	}
	
	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return the stored value, or defaultValue if none is stored
	 */
	private static boolean getBooleanProperty(SettingKey key, boolean defaultValue , String subSetName) {
		SettingFamily settingFamily = key.family;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		boolean res = defaultValue;
		try {
			String v = settings.get(key.name());
			// As in getContentsBooleanProperty, unrecognised text reads as false.
			if(v!=null) res = Boolean.parseBoolean(v);
		} catch (Throwable e) {
			// ignore
		}
		return res;
	}
	
	/**
	 * 
	 * @param key
	 * @param value
	 */
	private static void putBooleanProperty(SettingKey key, boolean value, String subSetName) {
		SettingFamily settingFamily = key.family;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		settings.put(key.name(), value);
	}
	
	/**
	 * 
	 * @param key
	 * @param defaultValue
	 * @return the stored value, or defaultValue if none is stored or it is not a number
	 */
	private static int getIntegerProperty(SettingKey key, int defaultValue, String subSetName) {
		SettingFamily settingFamily = key.family;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		int res = defaultValue;
		try {
			String v = settings.get(key.name());
			// Non-numeric text makes parseInt throw, so defaultValue is kept.
			if(v!=null) res = Integer.parseInt(v);
		} catch (Throwable e) {
			// ignore
		}
		return res;
	}
	
	/**
	 * 
	 * @param key
	 * @param value
	 */
	private static void putIntegerProperty(SettingKey key, int value, String subSetName) {
		SettingFamily settingFamily = key.family;
		IDialogSettings settings = getModelDocDialogDialogSettings(settingFamily,subSetName);
		settings.put(key.name(), value);
	}
	
	/**
	 * get the Project-XPaths to Skip.
	 * default is an empty {@link ViewsToSkipSettingsInfo}
	 */
    public static final ViewsToSkipSettingsInfo getViewsToSkipSettingsInfo() {
    	IDialogSettings settings = doGetModelDocDialogDialogSettings(ViewsToSkipSettingsInfo.KEY_ID, null);
		// When nothing is stored, get returns null and create falls back to EMPTY.
		return ViewsToSkipSettingsInfo.create(settings.get("value"));
	}
	
    /**
     * save the Project-XPaths to Skip.
     * if null, it will be saved an empty {@link ViewsToSkipSettingsInfo}
	 * @param viewsToSkipSettingsInfo
	 */
	public static final void putViewsToSkipSettingsInfo(ViewsToSkipSettingsInfo viewsToSkipSettingsInfo) {
		// Null is saved as EMPTY, whose value is "$".
		if (viewsToSkipSettingsInfo == null) viewsToSkipSettingsInfo = ViewsToSkipSettingsInfo.EMPTY;
		
		IDialogSettings settings = doGetModelDocDialogDialogSettings(ViewsToSkipSettingsInfo.KEY_ID, null);
		settings.put("value",viewsToSkipSettingsInfo.value);
	}
	
	/**
	 * The settings to store/retrieve info on views to skip
	 */
	public static final class ViewsToSkipSettingsInfo {

		/**
		 * Used as the section name directly under the root, with no subset.
		 */
		private static final String KEY_ID = ViewsToSkipSettingsInfo.class.getSimpleName();
		private static final ViewsToSkipSettingsInfo EMPTY = new ViewsToSkipSettingsInfo("", null);

		public final String fProjectName;
		public final Set<String> fXPathsToSkip;
		private final String value;
		
		/**
		 * Used to create a {@link ViewsToSkipSettingsInfo}  
		 * @param str:
		 * -) projectName
		 * -) a list of xpaths
		 * all separated by '$'. 
		 * Returns an empty {@link ViewsToSkipSettingsInfo} if it cannot be parsed.
		 */
	    private static ViewsToSkipSettingsInfo create(String str) {
	    	// not null strategy
	    	try {
				// Format: project name, then xpaths, all separated by '$'. Example: "p$/a$/b"
				// gives project "p" and xpaths {"/a", "/b"}.
				List<String> values = Lists.newArrayList(Splitter.on("$").split(str));
				String projectName = values.get(0);
				Set<String> xPathsToSkip = Sets.newHashSet();
				for (int i = 1; i < values.size(); i++) {
					xPathsToSkip.add(values.get(i));
				}
				return new ViewsToSkipSettingsInfo(projectName, xPathsToSkip);
			} catch (Throwable e) {
				// won't be skipped any view
				return EMPTY;
			}
		}
		
		
	    public ViewsToSkipSettingsInfo(String projectName, Set<String> xPathsToSkip) {
			this.fProjectName = Strings.nullToEmpty(projectName);
			// The set is wrapped, and value is computed once below. The caller should not change
			// the set afterwards.
			if (xPathsToSkip != null)
				this.fXPathsToSkip = Collections.unmodifiableSet(xPathsToSkip);
			else
				this.fXPathsToSkip = Collections.emptySet();
			
			List<String> list = Lists.newArrayList(fXPathsToSkip);
			// Sorting makes value canonical. Example: project "p" with {"/b", "/a"} always gives
			// "p$/a$/b", so equal sets give equal value whatever their iteration order.
			Collections.sort(list);
			this.value = fProjectName + "$" + Joiner.on("$").join(list);
		}

		@Override
		public int hashCode() {
			// equals and hashCode depend only on value, which is the stored string.
			return value.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ViewsToSkipSettingsInfo))
				return false;
			
			ViewsToSkipSettingsInfo other = (ViewsToSkipSettingsInfo) obj;
			return other.value.equals(value);
		}
		
		
	}
	
	
}
