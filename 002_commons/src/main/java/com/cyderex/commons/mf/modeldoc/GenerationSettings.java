package com.cyderex.commons.mf.modeldoc;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

/**
 * The user settings for the module documentation generation.
 *
 */
public abstract class GenerationSettings {

	// constants ----------------------------------------------------------------------------------------
	
	public static enum SectionFilter {
		
		SHOW_ALL("Show all"),
		SHOW_ONLY_COMMENTED_ELEMENTS("Show only commented elements"),
		SHOW_NONE("Show none");
			
		/** label can differ from id (leading to nice names on GUI) */
		public final String label;
		
		SectionFilter(String label) {
			// A null label becomes an empty string.
			this.label = StringUtils.defaultString(label);
		}
	}
	
	/** a special inner class to allow customization of the generation (i.e. overriding classes) of generic items */
	public static final class CustomBooleanPref {

		public final String key;
		public final String label;
		public final boolean defaultValue;

		public CustomBooleanPref(String key, String label, boolean defaultValue) {
			super();
			this.key = key;
			this.label = label;
			this.defaultValue = defaultValue;
		}
		
		public final CustomBooleanValue createValue() {
			return new CustomBooleanValue(this);
		}
	}

	/** a "simple pair" (related to Pref)*/
	public static final class CustomBooleanValue {

		public final CustomBooleanPref pref;
		
		private boolean value;

		private CustomBooleanValue(CustomBooleanPref pref) {
			super();
			this.pref = pref;
			// A new value always starts at the pref's default.
			setValue(pref.defaultValue);
		}

		public boolean getValue() {
			return value;
		}

		public void setValue(boolean value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			// Key plus quoted label is padded with dots to 30 characters. For example, key "a" and
			// label "b" give "a 'b'" followed by 25 dots. Longer text is not cut.
			return CustomBooleanValue.class.getSimpleName() + " " +
			
					// label space padding
					StringUtils.rightPad(
							pref.key + " '" + pref.label + "'", 
							rightPadSize, '.')
					
					+ " = " + getValue(); 
			
		}
		
	}

	/** which task is to be done */
	private IGenerationModeKindFactory.Kind kind = IGenerationModeKindFactory.Kind.MULTI_HTML;	// default is selected/checked in GUI

	/** where to put the generated Documentation */
	private String targetPath;

	/** should the generated file be opened at the end of the generation */
	private boolean openCreatedFile;

	/** should the XML folder (the generation support files) be physically deleted at the end of the generation */
	private boolean deleteXMLFolder;

	/** We have a few specific values (e.g. Boolean) */
	private final Map<String, CustomBooleanValue> customBooleanValueMap = new HashMap<String, CustomBooleanValue>();

	/** max and default value */
	protected final int defaultMaxDiagramWidth;
	
	/** if any, it is used when >0, max is 1200 (100% zoom => 100%). MinValue = 1 must be used */
	private int maxDiagramWidth;

	/** filter on summary */
	private SectionFilter summaryFilter;
	
	/** filter on details */
	private SectionFilter detailsFilter;

	private final GenerationDocInfo generationDocInfo;
	
	/** This IGenerationModeKindFactory instance is used to resolve GenerationModeKind preference of the current document to be generated */
	private final IGenerationModeKindFactory generationModeKindFactory;
	
	/** if true (and if supported/implemented) the log file will be generated even if JUnit is active */
	private boolean testLogFile; 
	
	/** containment XPaths (and their subtrees) to skip in review tasks 
	 * 1) May be null (not set)
	 * */
	private Set<String> xPathsToSkip; 
	
	/**
	 * Width of the dot-padded label column in both toString methods. For example, "Output " (7
	 * chars) gets 23 dots before " = ".
	 */
	private static final int rightPadSize = 30;
	
	// constructor ----------------------------------------------------------------------------------------
	
	public GenerationSettings(
			IGenerationModeKindFactory generationModeKindFactory,
			int defaultMaxDiagramWidth,
			List<CustomBooleanPref> customBooleanPrefList,
			String modelId, String styleFolderName, boolean bulk) {
		super();
		generationDocInfo = new GenerationDocInfo(modelId, styleFolderName, bulk);
		this.generationModeKindFactory = generationModeKindFactory;
		this.defaultMaxDiagramWidth = defaultMaxDiagramWidth;
		// The current width starts at the default. setMaxDiagramWidth changes only this field.
		this.maxDiagramWidth = defaultMaxDiagramWidth;
		
		// A null list means there are no custom prefs. If a key repeats, the later pref replaces
		// the earlier one. Prefs cannot be added after construction.
		if (customBooleanPrefList != null) {
			for (CustomBooleanPref cbp : customBooleanPrefList) {
				customBooleanValueMap.put(cbp.key, cbp.createValue());
			}
		}		
		
		// This runs before subclass constructors and field initializers, so an override must not
		// depend on subclass fields.
		init();
	}
	
	/** Init method: by default does nothing */
	protected void init() {
	}

	// kind ----------------------------------------------------------------------------------------------------

	public final GenerationSettings setKind(IGenerationModeKindFactory.Kind kind) {
		// Null is accepted here, and getErrorMessage then reports "Missing mode". Returns this so
		// calls can be chained.
		this.kind = kind;
		return this;
	}

	public final IGenerationModeKindFactory.Kind getKind() {
		return kind;
	}

	// targetPath ----------------------------------------------------------------------------------------------------

	public final void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public final String getTargetPath() {
		// Never null: an unset path reads as an empty string.
		return StringUtils.defaultString(targetPath);
	}

	// openCreatedFile ----------------------------------------------------------------------------------------------------

	public final void setOpenCreatedFile(boolean openCreatedFile) {
		this.openCreatedFile = openCreatedFile;
	}

	public final boolean isOpenCreatedFile() {
		return openCreatedFile;
	}

	// deleteXMLFolder ----------------------------------------------------------------------------------------------------

	public final void setDeleteXMLFolder(boolean deleteXMLFolder) {
		this.deleteXMLFolder = deleteXMLFolder;
	}

	public final boolean isDeleteXMLFolder() {
		return deleteXMLFolder;
	}

	// customWidth ----------------------------------------------------------------------------------------------------

	public final void setMaxDiagramWidth(int maxDiagramWidth) {
		this.maxDiagramWidth = maxDiagramWidth;
	}

	/**
	 * if pdf or rtf => 900
	 * otherwise =>  the GUI chosen option 
	 */
	public final int getMaxDiagramWidth() {
		// PDF and RTF always use 900 and ignore the stored width, so for them the width check in
		// getErrorMessage always passes.
		if (this.kind == IGenerationModeKindFactory.Kind.PDF || this.kind == IGenerationModeKindFactory.Kind.RTF ) {
			final int largeValue = 900;
			return largeValue;
		} else {
			return maxDiagramWidth;
		}
	}

	// test ----------------------------------------------------------------------------------------------------

	/**
	 * @return null if valid (and error message otherwise)
	 */
	public final String getErrorMessage() {

		// Checks run in the order kind, path, width, logo, and only the first failure is reported.
		if (getKind() == null) {
			return "Missing mode";
		}
		
		// targetPath
		String targetPath = getTargetPath().trim();
		File targetFolder = null;
		// A blank path fails the assert, and a path that cannot be resolved makes getCanonicalFile
		// throw. Both end in the catch. The folder does not have to exist.
		try {
			Assert.isTrue(!StringUtils.isBlank(targetPath));
			targetFolder = new File(targetPath).getCanonicalFile();
		} catch (Throwable e) {
			targetFolder = null;
		}
		if (targetFolder == null) {
			return "Invalid target path";
		}

		
		Integer maxDiagramWidth = getMaxDiagramWidth();
		
		// The accepted range is 1 to 1200 inclusive. It applies to the width getMaxDiagramWidth
		// reports for the current kind.
		if (maxDiagramWidth <1 || maxDiagramWidth >1200) {
			return "Invalid diagram width: the allowed range is 1-"+defaultMaxDiagramWidth;
		}
		
		String logoFilePath = getLogoFilePath();
		// A blank logo path means no logo. A non-blank path must name an existing regular file.
		if (StringUtils.isNotBlank(logoFilePath)) {
			try {
				File f = new File(logoFilePath);
				Assert.isTrue(f.isFile());
			} catch (Throwable e) {
				return "Logo not found";
			}
		}
		
		return null; // fine
	}
	
	// summaryFilter ----------------------------------------------------------------------------------------------------

	public final SectionFilter getSummaryFilter() {
		// Null until set.
		return summaryFilter;
	}

	public final void setSummaryFilter(SectionFilter summaryFilter) {
		this.summaryFilter = summaryFilter;
	}

	// detailsFilter ----------------------------------------------------------------------------------------------------

	/**
	 * not applicable to some modes  
	 */
	public final SectionFilter getDetailsFilter() {
		// RTF always reports SHOW_NONE, whatever was set. Other kinds return the stored filter,
		// which is null until set.
		if (kind == IGenerationModeKindFactory.Kind.RTF) {
			return SectionFilter.SHOW_NONE;
		} 
		
		return detailsFilter;
	}

	public final void setDetailsFilter(SectionFilter detailsFilter) {
		this.detailsFilter = detailsFilter;
	}

	// generationDocInfo ----------------------------------------------------------------------------------------------------
	
	public final String getAuthor() {
			return generationDocInfo.getAuthor();
	}
	
	public final void setAuthor(String author) {
		generationDocInfo.setAuthor(author);
	}
	public void setTitle(String title) {
		generationDocInfo.setTitle(title);
	}
	
	public String getTitle() {
		return generationDocInfo.getTitle();
	}
	
	public final void setCompanyName(String companyName) {
		generationDocInfo.setCompanyName(companyName);
	}

	public final String getCompanyName() {
		return generationDocInfo.getCompanyName();
	}

	public final void setLogoFilePath(String logoFilePath) {
		generationDocInfo.setLogoFilePath(logoFilePath);
	}

	public final String getLogoFilePath() {
		return generationDocInfo.getLogoFilePath();
	}
	public final GenerationDocInfo getGenerationDocInfo() {
		return generationDocInfo;
	}

	// generationModeKindFactory ----------------------------------------------------------------------------------------------
	
	public final IGenerationModeKindFactory getGenerationModeKindFactory() {
		return generationModeKindFactory;
	}

	// customBooleanPrefMap ----------------------------------------------------------------------------------------------------

	/**
	 * @param key may be null or not-existing, in which case an ignore is performed
	 */
	public final void setCustomPref(String key, boolean value) {
		// Null or unregistered keys are silently ignored.
		if (key == null) return;
		final CustomBooleanValue customBooleanValue = customBooleanValueMap.get(key);
		if (customBooleanValue != null) customBooleanValue.setValue(value);
	}

	protected final void setAllCustromPref(boolean value) {
		// This works because getCustomBooleanValues returns the live value objects, so setting
		// them changes this instance.
		for (CustomBooleanValue custromBooleanValue : getCustomBooleanValues()) {
			custromBooleanValue.setValue(value);
		}
	}
	
	/**
	 * @param pref may be null (false is returned) or not-existing (its default value is returned)
	 */
	public final boolean getCustomBooleanValue(CustomBooleanPref pref) {
		if (pref == null) return false;
		final CustomBooleanValue customBooleanValue = customBooleanValueMap.get(pref.key);
		if (customBooleanValue != null) return customBooleanValue.getValue();
		
		return pref.defaultValue;
	}

	/** simple clone (it is not detached all the references) */
	public final Set<CustomBooleanValue> getCustomBooleanValues() {
		// A new unmodifiable set is built on each call. Its elements are the live
		// CustomBooleanValue objects, so setValue on them changes these settings.
		return Collections.unmodifiableSet(new HashSet<GenerationSettings.CustomBooleanValue>(customBooleanValueMap.values()));
	}
		
	// testLogFile ----------------------------------------------------------------------------------------------------

	/** 
	 * if true (and if supported/implemented) the log file will be generated even if JUnit is active 
	 * false by default
	 */
	public void setTestLogFile(boolean testLogFile) {
		this.testLogFile = testLogFile;
	}
	public boolean isTestLogFile() {
		return testLogFile;
	}
	
	// XPathsToSkip ------------------------------------------------------------------------------------------------
	
	/** Set (clone) FULL XPaths to skip. May be null (that's it), empty set (skip nothing) .*/
	public void setXPathsToSkip(Set<String> xPathsToSkip) {
		if (xPathsToSkip != null) {
			// The set is copied, so later changes to the caller's set have no effect. Empty and
			// null entries are dropped, and the stored set is read-only.
			this.xPathsToSkip = Sets.newHashSet(xPathsToSkip);
			this.xPathsToSkip.remove("");
			this.xPathsToSkip.remove(null);
			this.xPathsToSkip = Collections.unmodifiableSet(this.xPathsToSkip);
		} else {
			this.xPathsToSkip = null;
		}
	}
	/** May be null (that's it), empty set (skip nothing) or no-empty set. 
	 * No null or empty strings are admitted */
	public Set<String> getXPathsToSkip() {
		return this.xPathsToSkip;
	}
	
	// toString ----------------------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(this.getClass().getSimpleName() + "\n");
		
		sb.append(StringUtils.rightPad("Output ", rightPadSize, '.') + " = " + getKind() + "\n");
		sb.append(StringUtils.rightPad("TargetPath ", rightPadSize, '.') + " = " + getTargetPath() + "\n");
		sb.append(StringUtils.rightPad("DeleteXMLFolder ", rightPadSize, '.') + " = " + isDeleteXMLFolder() + "\n");
		sb.append(StringUtils.rightPad("OpenCreatedFile ", rightPadSize, '.') + " = " + isOpenCreatedFile() + "\n");
		
		sb.append(StringUtils.rightPad("SummaryFilter ", rightPadSize, '.') + " = " + getSummaryFilter() + "\n");
		// Effective values are printed. The detail filter and width follow the kind overrides, not
		// the stored fields.
		sb.append(StringUtils.rightPad("DetailsFilter ", rightPadSize, '.') + " = " + getDetailsFilter() + "\n");
		
		sb.append(StringUtils.rightPad("MaxDiagramWidth ", rightPadSize, '.') + " = " + getMaxDiagramWidth() + "\n");
		
		sb.append(StringUtils.rightPad("XPathsToSkip ", rightPadSize, '.') + " = " + getXPathsToSkip() + "\n");

		sb.append("Custom Boolean Prefs \n");
		
		// Keys are sorted so the listing order does not depend on HashMap iteration order.
		final List<String> keys = new ArrayList<String>(customBooleanValueMap.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			sb.append(customBooleanValueMap.get(key) + "\n");
		}

		return sb.toString();
	}
}
