package com.cyderex.commons.transform.groovy;

import java.util.List;

/**
 * Checks one script body; callers treat an empty result as a valid script.
 */
public interface ScriptProblemFinder {

    /**
     * Finds script problems. The given script is valid if the result list is
     * empty, otherwise it represents a list of errors and/or warnings within
     * the script.
     * 
     * @param scriptText
     *            a string containing the script body
     * @return a (possibly empty) problem list
     */
    public List<GroovyProblem> findScriptProblems(String scriptText);

}
