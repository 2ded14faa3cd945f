/*
 * Turns a "base|language|country" string into WRPropertyMessageResources that load the base bundle
 * and use that language and country as the default locale.
 */
package com.cyderex.struts;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResources;
import org.apache.struts.util.PropertyMessageResourcesFactory;

/**
 * Resource bundle factory class to create the WRPropertyMessageResources
 * instances from a "base|language|country" configuration.
 */
public class WRPropertyMessageResourcesFactory extends PropertyMessageResourcesFactory {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public WRPropertyMessageResourcesFactory() {
        super();
    }

    /**
     * {@inheritDoc}
     * @see org.apache.struts.util.MessageResourcesFactory#createResources(java.lang.String)
     */
    public MessageResources createResources(String config) {
        // Empty tokens are kept, so "app|en|" splits into "app", "en" and an empty country,
        // keeping each position fixed.
        String[] locales = StringUtils.splitPreserveAllTokens(config, '|');
        Locale defaultLocale = new Locale(locales[1], locales[2]);
        // The factory's returnNull flag is passed on to every bundle it creates.
        return new WRPropertyMessageResources(this, locales[0], this.returnNull, defaultLocale);
    }
}
