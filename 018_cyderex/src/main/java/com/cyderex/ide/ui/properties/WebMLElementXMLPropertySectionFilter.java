/*
 * Layout XML section filter whose parent constructor receives false.
 */
package com.cyderex.ide.ui.properties;

public final class WebMLElementXMLPropertySectionFilter extends 
WebMLElementLayoutXMLPropertySectionFilter {
    
    public WebMLElementXMLPropertySectionFilter() {
        super(false);
    }
}
