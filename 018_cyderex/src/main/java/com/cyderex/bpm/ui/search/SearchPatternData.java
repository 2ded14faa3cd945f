/*
 * Carries the search options from the page to the query, optionally backed by an IDialogSettings
 * section. The constructor that takes settings loads each value and falls back to a default when
 * an entry is missing or bad; storeSettings writes them back. The patterns array is a history with
 * the current pattern at index 0, which setCurrentPattern keeps in place. The static factories
 * build an exact, case-sensitive identifier search for references without any settings.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.SearchHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * The search pattern data is passed from the search page to the search query.
 */
public class SearchPatternData {

    /**
     * Pattern history, most recent first; index 0 is the current pattern.
     */
    private String[] patterns;
    private boolean exactMatch;
    private boolean caseSensitive;
    private boolean xPath;
    private String xPathSelectedElement;
    private SearchFor searchFor;
    private LimitTo limitTo;
    private Scope scope;
    /**
     * Files to search. These are never persisted.
     */
    private IFile[] files;
    private int selectedScope;
    private int selectedTab;
    /**
     * Null when the no-argument constructor is used, and storeSettings then does nothing.
     */
    private IDialogSettings settings;

    /**
     * The ordinals of these enums are what gets stored in settings, so reordering constants
     * changes what saved values mean.
     */
    public enum LimitTo {
        DECLARATIONS("Declarations"), ALL("All occurrences"), REFERENCES("References");
        private String label;

        LimitTo(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    };

    public enum Scope {
        PROJECT("Whole diagram"), SELECTION("Selected element");

        private String label;

        Scope(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    };

    public enum SearchFor {
        IDENTIFIER("Identifier"), NAME("Name"), ALL("All");

        private String label;

        SearchFor(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    };

    public SearchPatternData() {

    }

    public SearchPatternData(IDialogSettings settings) {
        this.settings = settings;
        // getArray returns null for a missing key, which gives one empty pattern. Otherwise the
        // first empty entry is removed, for example ["a", "", "b"] becomes ["a", "b"].
        this.patterns = settings.getArray("patterns");
        if (this.patterns == null) {
            this.patterns = new String[]{""};
        } else {
            this.patterns = (String[]) ArrayUtils.removeElement(patterns, "");
        }
        // A missing boolean key reads as false.
        this.caseSensitive = settings.getBoolean("caseSensitive");
        this.exactMatch = settings.getBoolean("exactMatch");
        this.xPath = settings.getBoolean("xPath");
        try {
            // getInt throws on a missing or non-numeric key, and a stored ordinal past the end of
            // values() throws an index error. Both are caught and replaced by the default, so a
            // stored 5 for searchFor gives ALL.
            this.searchFor = SearchFor.values()[settings.getInt("searchFor")];
        } catch (Throwable e) {
            this.searchFor = SearchFor.ALL;
        }
        try {
            this.limitTo = LimitTo.values()[settings.getInt("limitTo")];
        } catch (Throwable e) {
            this.limitTo = LimitTo.ALL;
        }
        try {
            this.scope = Scope.values()[settings.getInt("scope")];
        } catch (Throwable e) {
            this.scope = Scope.PROJECT;
        }
        try {
            this.selectedScope = settings.getInt("selectedScope");
        } catch (Throwable e) {
            this.selectedScope = 0;
        }
        try {
            this.selectedTab = settings.getInt("selectedTab");
        } catch (Throwable e) {
            this.selectedTab = 0;
        }
    }

    /**
     * Extra flags that are not persisted. For example, SearchResult reads "SearchReferencesAction"
     * to change its label.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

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
     * Returns an empty string when there is no history.
     */
    public String getCurrentPattern() {
        if (patterns != null && patterns.length > 0) {
            return patterns[0];
        }
        return "";
    }

    public SearchFor getSearchFor() {
        return searchFor;
    }

    public Scope getScope() {
        return scope;
    }

    public IFile[] getFiles() {
        return files;
    }

    /**
     * One empty entry is removed before writing. Enums are stored by ordinal, which the settings
     * constructor reads back.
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

    public void setFiles(IFile[] files) {
        this.files = files;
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
     * Null, empty or blank input is ignored and the pattern is trimmed. An existing copy is moved
     * to the front, so ["a", "b"] plus " b " becomes ["b", "a"]. On a null array, as after the
     * no-argument constructor, the result is just ["b"].
     */
    public void setCurrentPattern(String pattern) {
        pattern = StringUtils.defaultIfEmpty(pattern, "").trim();
        if (pattern.equals("")) {
            return;
        }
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

    public void setSelectedElement(IBPMElement selectedElement) {
        // Keeps only the element's XPath, or null, not the element itself.
        this.xPathSelectedElement = selectedElement != null ? selectedElement.getXPath() : null;
    }

    /**
     * The pattern is SearchHelper's references pattern, then "|", then the root's uuid, ".", and
     * the element's uuid. SearchResult's label cuts off everything after the last "|". The files
     * are the workspace diagrams as they are when this is called.
     */
    public static final SearchPatternData getReferencesSearchPatternData(IMFElement model) {
        String pattern = SearchHelper.getReferencesPattern(Collections.singletonList(model)) + "|"
                + model.getRootElement().valueOf("@uuid") + "." + model.valueOf("@uuid");
        IFile[] files = SearchPage.getWorkspaceScope();
        return getReferencesSearchPatternData(pattern, files);
    }

    /**
     * There are no dialog settings, so nothing is persisted. The scope and tab indices are fixed
     * at 0.
     */
    public static final SearchPatternData getReferencesSearchPatternData(String pattern, IFile[] files) {
        SearchPatternData patternData = new SearchPatternData();
        patternData.setCaseSensitive(true);
        patternData.setCurrentPattern(pattern);
        patternData.setExactMatch(true);
        patternData.setLimitTo(LimitTo.REFERENCES);
        patternData.setFiles(files);
        patternData.setSearchFor(SearchFor.IDENTIFIER);
        patternData.setSelectedScope(0);
        patternData.setSelectedTab(0);
        return patternData;
    }

}
