/*
 * Wraps a URLCodec with a memo table, so a string encoded repeatedly, such as a parameter name or
 * a recurring value, is encoded only once per instance.
 */
package com.cyderex.struts;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * Helper class for URL encoding that caches the encoded values.
 */
public class FastURLEncoder {
    private URLCodec urlCodec;
    /**
     * Maps each input to its encoded form; entries are added for every distinct string, never
     * removed, and accessed without synchronization.
     */
    private Map cache;

    /**
     * Constructs a new instance of an encoder that uses the specified URLCodec instance to encode values, caching
     * the results in order to speed up encoding when repeatedly encoding the same values.
     * 
     * @param urlCodec The URLCodec used to do the actual encoding.
     */
    public FastURLEncoder(URLCodec urlCodec) {
        super();
        this.urlCodec = urlCodec;
        this.cache = new HashMap();
    }

    /**
     * Returns the encoded String formed encoding the input String. Use cached value if available.
     * 
     * @param string the String to encode.
     * @return the encoded input String.
     * @throws EncoderException if the underlying codec fails to encode the String.
     */
    public String encode(String string) throws EncoderException {
        if (string == null) {
            return null;
        }

        // A null input returns null without touching the codec or the cache, and a failed encoding
        // throws before anything is cached.
        if (cache.containsKey(string)) {
			return (String) cache.get(string);
		} else {
            String encodedValue = urlCodec.encode(string);
            cache.put(string, encodedValue);
            return encodedValue;
        }
    }

}
