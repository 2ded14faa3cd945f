package com.cyderex.commons.transform.groovy;

import java.util.Set;

/**
 * 
 * Collects the names used by a compilation: required libraries, input names and output names
 *
 */
public class GroovyCompilationInfo {
    
    public Set requiredLibraries = null;	
    public Set inputNames = null;
    public Set outputNames = null;
    
    /**
     * A null argument gives a fresh instance whose sets are all still null.
     */
    public static GroovyCompilationInfo normalize(GroovyCompilationInfo info)  {
        if(info==null) {
            return new GroovyCompilationInfo();
        }
        return info;
    }
}
