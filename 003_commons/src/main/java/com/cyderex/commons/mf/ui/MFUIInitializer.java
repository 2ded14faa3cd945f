/*
 * Creates the UI image registry and registers the outline and overview navigation icons, from the
 * com.cyderex.commons.mf.ui plug-in, under the keys outline and overview.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.IMFInitializer;

public class MFUIInitializer implements IMFInitializer {

    public final void init() {
        MFUIRegistry.createImageRegistry("");
        MFUIRegistry.registerImage("com.cyderex.commons.mf.ui",
                "icons/full/clcl16/outline_nav.gif", "outline", "");
        MFUIRegistry.registerImage("com.cyderex.commons.mf.ui",
                "icons/full/clcl16/overview_nav.gif", "overview", "");
    }

}
