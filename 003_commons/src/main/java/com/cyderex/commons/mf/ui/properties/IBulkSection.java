/*
 * Section type whose ENABLED flag is read once, from the BulkProperties system property equal to
 * "true" in any case.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;

public interface IBulkSection extends ISection {
    boolean ENABLED = "true".equalsIgnoreCase(System.getProperty("BulkProperties"));
}
