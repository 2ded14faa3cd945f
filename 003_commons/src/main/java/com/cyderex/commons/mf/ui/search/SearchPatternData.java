/*
 * Holds the parameters of one search: a recent-pattern history (newest first), flags, the
 * SearchFor, LimitTo and Scope choices, target files, and per-project custom element selections.
 * The settings constructor restores these from dialog settings, and storeSettings() writes them
 * back. A lazily built cache key combines searchFor, the current pattern and the source project.
 * Every setter that changes one of those three parts clears the key so it is rebuilt. Split forms
 * of the current pattern are cached per separator string, and that cache is emptied whenever the
 * pattern history changes.
 */
package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Class storing search parameters.
 */
public class SearchPatternData {
	private IProject sourceProject;
	/**
	 * Recent patterns, with the current one at index 0. Only setPatterns assigns this array, so
	 * the caches stay consistent with it.
	 */
	private String[] patterns;
	private boolean exactMatch;
	private boolean caseSensitive;
	private boolean xPath;
	private String xPathSelectedElement;
	
	/**
	 * Defaults to true; getReferencesSearchPatternData overrides it with its argument.
	 */
	private boolean useFinalId = true;


	private boolean recursiveFlag;
	private final Map<IProject, ICustomElementSelectionsProvider> customElementSelectionsProviders = Maps.newHashMap();
	/**
	 * Maps a separator string to the current pattern split by it. StringUtils.split treats each
	 * character of the key as a separator and merges adjacent separators, so "a||b" split by "|"
	 * gives ["a", "b"].
	 */
	private final LoadingCache<String, String[]> currentSplittedPatterns = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, String[]>() {
				@Override
				public String[] load(String key) throws Exception {
					return StringUtils.split(SearchPatternData.this.getCurrentPattern(), key);
				}
			});

	public enum SearchFor {
		IDENTIFIER("Identifier"), NAME("Name"), ALL("All");

		private String label;

		private SearchFor(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public enum LimitTo {
		DECLARATIONS("Declarations"),
		ALL("All occurrences"),
		REFERENCES("References");

		private String label;

		private LimitTo(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public enum Scope {
		PROJECT("Whole project"),
		SELECTION("Selected element");

		private String label;

		private Scope(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * These three are restored by index into values() and saved as ordinal(). Reordering or
	 * inserting enum constants therefore changes what stored settings mean.
	 */
	private SearchFor searchFor;
	private LimitTo limitTo;
	private Scope scope;
	private IFile[] files;
	private int selectedScope;
	private int selectedTab;
	private IDialogSettings settings;

	private Map<String, Object> properties = new HashMap<String, Object>();

	public SearchPatternData() {
	}

	/**
	 * Restores saved state. Missing or unreadable values fall back to defaults: SearchFor.ALL,
	 * LimitTo.ALL, Scope.PROJECT, and 0 for both indexes.
	 */
	public SearchPatternData(IDialogSettings settings) {
		this.settings = settings;
		setPatterns(settings.getArray("patterns")); //$NON-NLS-1$
		// With no saved history, the history becomes [""] so that getCurrentPattern has an entry
		// to return.
		if(patterns == null) {
			setPatterns(new String[]{""}); //$NON-NLS-1$
		} else {
			// Removes the first empty entry from the saved history.
			setPatterns((String[])ArrayUtils.removeElement(patterns, "")); //$NON-NLS-1$
		}
		caseSensitive = settings.getBoolean("caseSensitive"); //$NON-NLS-1$
		exactMatch = settings.getBoolean("exactMatch"); //$NON-NLS-1$
		xPath = settings.getBoolean("xPath"); //$NON-NLS-1$
		try {
			// Catching Throwable covers both a missing setting and an index outside values().
			searchFor = SearchFor.values()[settings.getInt("searchFor")]; //$NON-NLS-1$
		}
		catch (Throwable e) {
			searchFor = SearchFor.ALL;
		}
		try {
			limitTo = LimitTo.values()[settings.getInt("limitTo")]; //$NON-NLS-1$
		}
		catch (Throwable e) {
			limitTo = LimitTo.ALL;
		}
		try {
			scope = Scope.values()[settings.getInt("scope")]; //$NON-NLS-1$
		}
		catch (Throwable e) {
			scope = Scope.PROJECT;
		}
		try {
			selectedScope  = settings.getInt("selectedScope"); //$NON-NLS-1$
		}
		catch (Throwable e) {
			selectedScope = 0;
		}
		try {
			selectedTab  = settings.getInt("selectedTab"); //$NON-NLS-1$
		}
		catch (Throwable e) {
			selectedTab = 0;
		}
	}

	public void setFiles(IFile[] files) {
		this.files = files;
	}

	public IFile[] getFiles() {
		return files;
	}
	
	/**
	 * Built lazily by getSearchCacheKey; null means the key must be recomputed.
	 */
	private String fSearchCacheKey;
	
	public final String getSearchCacheKey() {
		if(fSearchCacheKey == null) {
			fSearchCacheKey = computeSearchCacheKey();
			Preconditions.checkState(!Strings.isNullOrEmpty(fSearchCacheKey));
		}
		return fSearchCacheKey;
	}
	
	private String computeSearchCacheKey() {
		// Joins searchFor, the current pattern and the source project with SEP between them. A
		// change in any one of the three gives a different key.
		return new StringBuilder()
			.append(getSearchFor())
			.append(SEP)
			.append(getCurrentPattern())
			.append(SEP)
			.append(getSourceProject())
			.toString();
	}
	
	/**
	 * The char with value 0, placed between the parts of the cache key.
	 */
	private static final char SEP = 0;

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public boolean isExactMatch() {
		return exactMatch;
	}

	public LimitTo getLimitTo() {
		return limitTo;
	}

	public String[] getPatterns() {
		return patterns;
	}

	/**
	 * Returns the newest pattern, or "" when there is no history.
	 */
	public String getCurrentPattern() {
		if(patterns != null && patterns.length > 0) {
			return patterns[0];
		} 
		return "";
	}

	private void setPatterns(String[] patterns) {
		// Returns early on an unchanged array, so an equal array neither empties the split cache
		// nor clears the key.
		if(Arrays.equals(this.patterns, patterns)) {
			return;
		}
		this.patterns = patterns;
		currentSplittedPatterns.invalidateAll();
		fSearchCacheKey = null;
	}
	/**
	 * The first call for a given separator splits the current pattern; later calls return the
	 * cached array until the history changes.
	 */
	public String[] getCurrentPatternSplittedBy(String key) {
		return currentSplittedPatterns.getUnchecked(key);
	}

	public SearchFor getSearchFor() {
		return searchFor;
	}
	
	public Scope getScope() {
		return scope;
	}

	/**
	 * Does nothing for instances built without settings. Before saving, it removes one empty entry
	 * from the history, which also updates the in-memory history.
	 */
	public void storeSettings() {
		if(settings != null) {
			setPatterns((String[])ArrayUtils.removeElement(patterns, "")); //$NON-NLS-1$
			settings.put("patterns", patterns); //$NON-NLS-1$
			settings.put("caseSensitive", caseSensitive); //$NON-NLS-1$
			settings.put("exactMatch", exactMatch); //$NON-NLS-1$
			settings.put("xPath", xPath); //$NON-NLS-1$
			settings.put("searchFor", searchFor.ordinal()); //$NON-NLS-1$
			settings.put("limitTo", limitTo.ordinal()); //$NON-NLS-1$
			settings.put("scope", scope.ordinal()); //$NON-NLS-1$
			settings.put("selectedScope", selectedScope); //$NON-NLS-1$
			settings.put("selectedTab", selectedTab); //$NON-NLS-1$
		}
	}

	public void setCaseSensitive(boolean b) {
		caseSensitive = b;
		
	}

	public void setExactMatch(boolean b) {
		exactMatch = b;
	}

	public void setLimitTo(LimitTo declarations) {
		limitTo = declarations;
	}

	public void setUseFinalId(boolean selected) {
		useFinalId = selected;
	}
	
	public boolean useFinalId() {
		return useFinalId;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	/**
	 * Records the project even when the text is empty; the key is cleared only if the project
	 * really changed. Non-empty text moves to the front of the history. For example, ["b", "a"]
	 * with query " a " becomes ["a", "b"].
	 */
	public void setCurrentPattern(String queryText, IProject sourceProject) {
		if(!Objects.equal(this.sourceProject, sourceProject)) {
			fSearchCacheKey = null;
		}
		this.sourceProject = sourceProject;
		queryText = StringUtils.defaultIfEmpty(queryText, "").trim(); //$NON-NLS-1$
		if(queryText.equals("")) { //$NON-NLS-1$
			return;
		}
		// Removing an existing copy first keeps each pattern only once in the history.
		if(ArrayUtils.contains(patterns, queryText)) {
			setPatterns((String[])ArrayUtils.removeElement(patterns, queryText));
		}
		setPatterns((String[])ArrayUtils.add(patterns, 0, queryText));
	}

	public IProject getSourceProject() {
		return sourceProject;
	}

	/**
	 * Clears the cache key only when the value actually changes, since searchFor is part of the
	 * key.
	 */
	public void setSearchFor(SearchFor identifier) {
		if(searchFor == identifier) {
			return;
		}
		searchFor = identifier;
		fSearchCacheKey = null;
	}

	public int getSelectedScope() {
		return selectedScope;
	}

	public void setSelectedScope(int selectedScope) {
		this.selectedScope = selectedScope;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	public boolean isXPath() {
		return xPath;
	}
	
	public void setXPath(boolean path) {
		this.xPath = path;
	}
	
	public String getXPathSelectedElement() {
		return xPathSelectedElement;
	}
	
	public void setSelectedElement(IMFElement selectedElement) {
		// Stores only the element's XPath, or null when there is no element.
		xPathSelectedElement = selectedElement != null ? selectedElement.getXPath() : null;
	}
	
	/**
	 * Returns null for a null project or for a project with no registered provider.
	 */
	public ICustomElementSelectionsProvider getCustomElementSelectionsProvider(IProject project) {
		if(project == null) {
			return null;
		}
		return customElementSelectionsProviders.get(project);
	}
	
	/**
	 * A null provider unregisters the project; otherwise it replaces any previous provider for
	 * that project.
	 */
	public void setCustomElementSelectionsProvider(IProject project, ICustomElementSelectionsProvider customElementSelectionsProvider) {
		Preconditions.checkNotNull(project);
		if(customElementSelectionsProvider == null) {
			customElementSelectionsProviders.remove(project);
		} else {
			customElementSelectionsProviders.put(project, customElementSelectionsProvider);
		}
	}
	
	public void setRecursive(boolean recursiveFlag) {
		this.recursiveFlag = recursiveFlag;
	}
	
	public boolean isRecursive() {
		return recursiveFlag;
	}
	
	/**
	 * Builds a ready-made exact, case-sensitive identifier search limited to references in the
	 * given files. The selected scope index and tab index are stored as given.
	 */
	public static final SearchPatternData getReferencesSearchPatternData(final String pattern, final IFile[] files, boolean useFinalId, IProject p) {
		SearchPatternData patternData = new SearchPatternData();
		patternData.setCaseSensitive(true);
		patternData.setCurrentPattern(pattern, p);
		patternData.setExactMatch(true);
		patternData.setLimitTo(LimitTo.REFERENCES);
		patternData.setFiles(files);
		patternData.setSearchFor(SearchFor.IDENTIFIER);
		patternData.setSelectedScope(3);
		patternData.setSelectedTab(0);
		patternData.setUseFinalId(useFinalId);
		return patternData;
	}
	
	public static interface ICustomElementSelectionsProvider {
		ICustomElementSelections getCustomElementSelections(IMFRootElement project);
	}

	public static interface ICustomElementSelections {
		Collection<IMFElement> getTargetSearchingElements();
	}

	/**
	 * Computes the elements to search on first request and reuses them afterwards.
	 */
	public static abstract class AbstractCustomElementSelections implements ICustomElementSelections {
		private final IMFRootElement rootElement;
		private Collection<IMFElement> elements;
		public AbstractCustomElementSelections(IMFRootElement rootElement) {
			this.rootElement = Preconditions.checkNotNull(rootElement);
		}
		@Override
		public final Collection<IMFElement> getTargetSearchingElements() {
			if(elements == null) {
				elements = computeElementsWhereSearching(rootElement);
				// A null result from the subclass fails here, and the next call computes again
				// because elements is still null.
				Preconditions.checkNotNull(elements);
			}
			return elements;
		}
		public abstract Collection<IMFElement> computeElementsWhereSearching(IMFRootElement rootElement);
	}

	/**
	 * Same history update as the two-argument form, but it leaves sourceProject unchanged.
	 */
	public void setCurrentPattern(String queryText) {
		queryText = StringUtils.defaultIfEmpty(queryText, "").trim(); //$NON-NLS-1$
		if(queryText.equals("")) { //$NON-NLS-1$
			return;
		}
		if(ArrayUtils.contains(patterns, queryText)) {
			setPatterns((String[])ArrayUtils.removeElement(patterns, queryText));
		}
		setPatterns((String[])ArrayUtils.add(patterns, 0, queryText));
		
	}
}
