package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.I18NBundle;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResourcesFactory;
import org.apache.struts.util.PropertyMessageResources;

/**
 * Additional message resource bundle, on top of the Struts message resources.
 * It mantains a reference to the RTXManager, in order to fetch dynamic
 * application messages. This bundle can be also modified at runtime, thus
 * pushing messages and keys directly in the bundle.
 */
public class WRPropertyMessageResources extends PropertyMessageResources implements I18NBundle {

	private static final long serialVersionUID = 1L;
    
    private static final String VALIDATION_PATTERN_PREFIX = "validation.pattern.";

    /**
     * Related RTXManager
     */
    private RTXManager mgr;

    /**
     * @param rtxManager the runtime manager used to fetch type patterns
     */
    public void setRuntimeManager(RTXManager rtxManager) {
        this.mgr = rtxManager;
    }

    /**
     * @param factory
     * @param config
     * @param returnNull
     * @param defaultLocale 
     */
    public WRPropertyMessageResources(MessageResourcesFactory factory, String config, boolean returnNull, Locale defaultLocale) {
        super(factory, config, returnNull);
        // Stored in the inherited MessageResources field used as the fallback locale.
        this.defaultLocale = defaultLocale;
    }

    /**
     * {@inheritDoc}
     * @see org.apache.struts.util.PropertyMessageResources#getMessage(java.util.Locale, java.lang.String)
     */
    public String getMessage(Locale locale, String key) {
        // Keys "validation.pattern.<type>" are answered by the localization service first, e.g.
        // "validation.pattern.date" asks for type "date". Without a manager, or on a null result,
        // the properties bundle is used.
        if (key != null && key.startsWith(VALIDATION_PATTERN_PREFIX)) {
            String value = getTypePattern(locale, StringUtils.removeStart(key, VALIDATION_PATTERN_PREFIX));
            if (value != null) {
                return value;
            }
        }
        return super.getMessage(locale, key);
    }

    /**
     * @param locale the locale
     * @param type the type name
     * @return the localized pattern of the type, or null if not available
     */
    private String getTypePattern(Locale locale, String type) {
        if (mgr != null) {
            try {
        		// An RTXException is swallowed so the lookup falls back to the properties bundle.
        		return mgr.getLocalizationService().getPattern(type, locale);
            } catch (RTXException e) {
            	// ignore exception
            }
        }
        return null;
    }

    /**
     * synchronized
     * @param newMessages the mapping of messages to be added
     * @throws RTXException if something goes wrong
     */
    public synchronized void setMessages(Map newMessages) throws RTXException {
        if (newMessages == null) {
            return;
        }
        // NOTE: Updating the Properties object in place will not do anything,
        // because this does not force the reloading of the cached data.
        
        Iterator iterator = newMessages.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = (String) iterator.next();
        	// The text before the first dot is taken as a locale key and loaded first. Otherwise a
        	// later lazy load of that locale would overwrite the added messages. Keys without a
        	// dot, or starting with one, are added without loading.
        	if (key != null && key.indexOf(".") > 0) {
				if (locales.get(key) == null) {
					loadLocale(StringUtils.substringBefore(key, "."));
				}
        	}
        }
        
        this.messages.putAll(newMessages);
        // Cached formats are dropped so the changed texts take effect.
        this.formats.clear();
    }
    
}
