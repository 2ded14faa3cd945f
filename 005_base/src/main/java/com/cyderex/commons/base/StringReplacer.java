package com.cyderex.commons.base;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * <p>
 * A string replacer that can easily replace substrings within a string pattern
 * by means of {@link #withDefaultDelimiters()} and {@link #withDelimiters(String, String)} static methods, associate variables with
 * values through the {@link #var(String, String)} method, and finally do the
 * replacement by invoking the {@link #replace(String)} method.
 * </p>
 * <p>
 * Usage:
 * </p>
 * <p>
 * 
 * <pre>
 * StringReplacer.withDefaultDelimiters().var(&quot;firstName&quot;, &quot;Joe&quot;)
 *         .replace(&quot;${firstName} Doe&quot;);
 * 
 * StringReplacer.withDelimiters(&quot;&lt;$&quot;, &quot;$&gt;&quot;).var(&quot;firstName&quot;, &quot;Joe&quot;)
 *         .replace(&quot;&lt;$firstName$&gt; Doe&quot;);
 * </pre>
 * 
 * </p>
 * 
 */
public final class StringReplacer {

    private String prefix;
    private String suffix;
    /**
     * Variables persist across replace calls and are not synchronized, so one instance should not
     * be shared between threads.
     */
    private Map<String, String> vars = Maps.newHashMap();

    /**
     * Private, so instances come only from the two factories.
     */
    private StringReplacer(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Create a {@link StringReplacer} by using default delimiters "${"
     * and "}".
     * 
     * @return The {@link StringReplacer} object.
     */
    public static StringReplacer withDefaultDelimiters() {
        return withDelimiters("${", "}");
    }

    /**
     * Initialize a {@link StringReplacer} with custom prefix and suffix.
     * 
     * @param prefix The prefix.
     * @param suffix The suffix.
     * @return The {@link StringReplacer} object.
     */
    public static StringReplacer withDelimiters(String prefix, String suffix) {
        return new StringReplacer(prefix, suffix);
    }

    /**
     * Associate an identifier with a value.
     * 
     * @param key The identifier.
     * @param value The value to associate.
     * @return The {@link StringReplacer} itself.
     */
    public StringReplacer var(String key, String value) {
        // A repeated key overwrites the earlier value; returning this allows chaining.
        this.vars.put(key, value);
        return this;
    }

    /**
     * Replace variables within a string.
     * 
     * @param s the string where replacement takes place.
     * @return the substituted string.
     */
    public String replace(String s) {
        // Built on every call from the current variables. Unknown variables stay as written, a
        // value holding a variable is resolved in turn, "$" before the prefix escapes it, and a
        // null s returns null.
        final StrSubstitutor subst = new StrSubstitutor(vars, prefix, suffix);
        return subst.replace(s);
    }

}
