/*
 * Holds the options of one search (the pattern history, matching flags, the three enum choices,
 * scope and tab indexes, target projects and free-form properties) and can load them from and save
 * them to an IDialogSettings section. The settings constructor reads every value with a fallback.
 * The setters and getters let the dialog and the search code edit those values, and storeSettings
 * writes them back under the same keys, but only when the object was built from settings. The
 * static factories build a preset for a case-sensitive, exact reference search on identifiers
 * without any dialog settings.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.search.SearchHelper;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * The data model representing the configuration of a search dialog
 */
public class SearchPatternData {
	
	/**
	 * Constants of these enums are saved by ordinal in storeSettings and read back by index in the
	 * settings constructor, so reordering or inserting constants changes what already stored
	 * settings mean.
	 */
	public enum LimitTo {
		DECLARATIONS("Declarations"),
		ALL("All occurrences"),
		REFERENCES("References");
		private String label;
		private LimitTo(String label) { this.label = label; }
		public String getLabel() { return label; }
	}
	
	public enum Scope {
		PROJECT("Whole project"),
		SELECTION("Selected element");
		private String label;
		private Scope(String label) { this.label = label; }
		public String getLabel() { return label; }
	}
	
	public enum SearchFor { 
		IDENTIFIER("Identifier"), 
		NAME("Name"), 
		ALL("All");
		private String label;
		private SearchFor(String label) { this.label = label; }
		public String getLabel() { return label; }
	}

    /**
     * The strings that can be selected
     */
    private String[] patterns;

    /**
     * The exact match flag
     */
    private boolean exactMatch;

    /**
     * The case sensitive flag
     */
    private boolean caseSensitive;

    /**
     * The xpath flag
     */
    private boolean xPath;

    /**
     * The properties map for the client side specific properties
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * The projects
     */
    private IProject[] projects;

    /**
     * The search for enum value
     */
    private SearchFor searchFor;

    /**
     * The limit to enum value
     */
    private LimitTo limitTo;

    /**
     * The scope of the search
     */
    private Scope scope;

    /**
     * The selected scope
     */
    private int selectedScope;

    /**
     * The selected tab
     */
    private int selectedTab;

    /**
     * The settings to store/load from
     */
    private IDialogSettings settings;

	/**
     * The XPath of the selected element in scope
     */
    private String xPathSelectedElement;

    /**
     * Default constructor
     */
    public SearchPatternData() { /* Empty body */ }

    /**
     * Constructor from dialog settings
     */
    public SearchPatternData(IDialogSettings settings) {
        this.settings = settings;
        // getArray gives null when the key was never stored, which yields a one-element array
        // holding an empty string; otherwise the first empty entry is dropped so it does not count
        // as history.
        patterns = settings.getArray("patterns");
        if (patterns == null) patterns = new String[]{""};
        else patterns = (String[]) ArrayUtils.removeElement(patterns, "");
        // A missing boolean key reads as false.
        caseSensitive = settings.getBoolean("caseSensitive");
        exactMatch = settings.getBoolean("exactMatch");
        xPath = settings.getBoolean("xPath");
        // getInt throws when the key is missing or not a number, and an ordinal outside the enum's
        // range throws on indexing; catching Throwable turns both into the default, so a stored
        // searchFor of 7 falls back to ALL.
        try {
            searchFor = SearchFor.values()[settings.getInt("searchFor")];
        } catch (Throwable t) {
            searchFor = SearchFor.ALL;
        }
        try {
            limitTo = LimitTo.values()[settings.getInt("limitTo")];
        } catch (Throwable t) {
            limitTo = LimitTo.ALL;
        }
        try {
            scope = Scope.values()[settings.getInt("scope")];
        } catch (Throwable t) {
            scope = Scope.PROJECT;
        }
        // Indexes are taken without range checks; an absent or unparsable value becomes 0.
        try {
            selectedScope = settings.getInt("selectedScope");
        } catch (Throwable t) {
            selectedScope = 0;
        }
        try {
            selectedTab = settings.getInt("selectedTab");
        } catch (Throwable t) {
            selectedTab = 0;
        }
    }

    /**
     * Properties live only as long as this object and are never written by storeSettings;
     * SearchResult reads the "SearchReferencesAction" key from here.
     */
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
     * The current pattern is the head of the history; with a null or empty array, as after the
     * default constructor, it is the empty string.
     */
    public String getCurrentPattern() {
        if (this.patterns != null && this.patterns.length > 0) return this.patterns[0];
        return "";
    }

    public SearchFor getSearchFor() {
        return searchFor;
    }

    public Scope getScope() {
        return scope;
    }

    public IProject[] getProjects() {
        return this.projects;
    }

    /**
     * Without settings (default constructor or factories) nothing is saved. Empty entries are
     * removed first, then each value is written under the key the settings constructor reads,
     * enums as ordinals.
     */
    public void storeSettings() {
        if (settings != null) {
            patterns = (String[]) ArrayUtils.removeElement(patterns, "");
            settings.put("patterns", patterns);
            settings.put("caseSensitive", caseSensitive);
            settings.put("exactMatch", exactMatch);
            settings.put("xPath", xPath);
            settings.put("searchFor", searchFor.ordinal());
            settings.put("limitTo", limitTo.ordinal());
            settings.put("scope", scope.ordinal());
            settings.put("selectedScope", selectedScope);
            settings.put("selectedTab", selectedTab);
        }
    }

    public void setProjects(IProject[] projects) {
        this.projects = projects; 
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public void setLimitTo(LimitTo limitTo) {
        this.limitTo = limitTo;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    /**
     * Null, empty or blank input is ignored after trimming. An equal entry is removed before the
     * pattern is inserted at index 0, so the history holds no duplicates and runs most recent
     * first; {"a","b"} with " b " becomes {"b","a"}. The array has no length cap.
     */
    public void setCurrentPattern(String pattern) {
        pattern = StringUtils.defaultIfEmpty(pattern, "").trim();
        if (pattern.equals("")) return;
        if (ArrayUtils.contains(patterns, pattern)) {
            patterns = (String[]) ArrayUtils.removeElement(patterns, pattern);
        }
        patterns = (String[]) ArrayUtils.add(patterns, 0, pattern);
    }

    public void setSearchFor(SearchFor searchFor) {
        this.searchFor = searchFor;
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
	
	/**
	 * Only the element's XPath is kept; a null element clears it.
	 */
	public void setSelectedElement(IWebMLElement selectedElement) {
		this.xPathSelectedElement = selectedElement != null ? selectedElement.getXPath() : null;
	}
    
    /**
     * The list holds the model and, for a relationship, both of its roles, so the references
     * pattern covers uses of each. The search is limited to the one project whose file holds the
     * model's root element.
     */
    public static final SearchPatternData getReferencesSearchPatternData(IMFElement model) {
    	List<IMFElement> elements = new ArrayList<IMFElement>();
        elements.add(model);
        if (model instanceof IRelationship) {
                IRelationship rel = (IRelationship) model;
                elements.add(rel.getRelationshipRole1());
                elements.add(rel.getRelationshipRole2());
        }
        String pattern = SearchHelper.getReferencesPattern(elements);
        IProject[] projects = new IProject[] {MFPlugin.getDefault().getFile(model.getRootElement()).getProject()};
        return getReferencesSearchPatternData(pattern, projects);
    }
    
    /**
     * The pattern goes through setCurrentPattern, so a blank pattern leaves the history unset and
     * getCurrentPattern returns "". The result carries no dialog settings, so storeSettings does
     * nothing for it.
     */
    public static final SearchPatternData getReferencesSearchPatternData(String pattern, IProject[] projects) {
        SearchPatternData patternData = new SearchPatternData();
        patternData.setCaseSensitive(true);
        patternData.setCurrentPattern(pattern);
        patternData.setExactMatch(true);
        patternData.setLimitTo(LimitTo.REFERENCES);
        patternData.setProjects(projects);
        patternData.setSearchFor(SearchPatternData.SearchFor.IDENTIFIER);
        patternData.setSelectedScope(3);
        patternData.setSelectedTab(0);
        return patternData;
    }
}
