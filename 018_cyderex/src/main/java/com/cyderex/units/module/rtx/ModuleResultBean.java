/*
 * Carries a module result plus a collector code that joins the collector's result code and its id
 * with a dot, so a module instance can match it to an outgoing link.
 */
package com.cyderex.units.module.rtx;

import com.cyderex.rtx.beans.ExtendedOperationUnitBean;

import org.apache.commons.lang.StringUtils;

/**
 * Extended bean containing the result of a module use.
 *
 */
public final class ModuleResultBean extends ExtendedOperationUnitBean { 
    /**
     * Default serial version ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Appended to a module instance id to form the local context key where a collector leaves this
     * bean.
     */
    public static final String RESULT_BEAN_KEY_SUFFIX = ".RESULT_BEAN";
    
    private String collectorCode;
    
    public void setResultCollectorCode(String resultCode, String collectorId ) {
        // A null or empty result code becomes "success", e.g. (null, "c1") gives "success.c1".
        this.collectorCode = StringUtils.defaultIfEmpty(resultCode, "success")
        + "." + collectorId;
    }
    
    public String getResultCollectorCode() {
        return collectorCode;
    }
    
    public String toString(){
        return collectorCode + ":" + super.toString();
    }
}
