/*
 * Holds the result of parsing a script: the final script text, the libraries it requires, its
 * declared inputs and outputs, the problems found and the relocation map between source and script
 * lines. Values are fixed at construction, and the collections are handed out as read-only views.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.RelocationMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;

class ScriptSource {

    private String scriptText;
    private Set requiredLibraries;
    private Map declaredInputs;
    private Map declaredOutputs;
    private GroovyProblemCollector collector;
    private RelocationMap relocMap;

    public ScriptSource(String scriptText) {
        this(scriptText, null, null, null, null, null);
    }

    /**
     * Null arguments are replaced by defaults, so no getter returns null: an empty text, an empty
     * set and maps, a new collector and RelocationMap.IDENTITY_MAP. Non-null collections are
     * stored as given, not copied.
     */
    public ScriptSource(String scriptText, Set requiredLibraries,
            Map declaredInputs, Map declaredOutputs,
            GroovyProblemCollector collector, RelocationMap relocMap) {
        this.scriptText = scriptText != null ? scriptText : "";
        this.requiredLibraries = requiredLibraries != null ? requiredLibraries
                : new HashSet(0);
        this.declaredInputs = declaredInputs != null ? declaredInputs
                : new HashMap(0);
        this.declaredOutputs = declaredOutputs != null ? declaredOutputs
                : new HashMap(0);
        this.collector = collector != null ? collector
                : new GroovyProblemCollector();
        this.relocMap = relocMap != null ? relocMap
                : RelocationMap.IDENTITY_MAP;
    }

    public String getScriptText() {
        return scriptText;
    }

    public Map getDeclaredInputs() {
        return MapUtils.unmodifiableMap(declaredInputs);
    }

    public Map getDeclaredOutputs() {
        return MapUtils.unmodifiableMap(declaredOutputs);
    }

    public Set getRequiredLibraries() {
        return SetUtils.unmodifiableSet(requiredLibraries);
    }

    public GroovyProblemCollector getCollector() {
        return collector;
    }

    public RelocationMap getRelocationMap() {
        return relocMap;
    }

}
