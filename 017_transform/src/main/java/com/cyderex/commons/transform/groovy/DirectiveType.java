package com.cyderex.commons.transform.groovy;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;

/**
 * A directive to declare, when compiling a template.
 * Directives can be used in groovy templates/scripts, using the prefixed
 * directive name followed by its parameters, separated by commas.
 * Directives are instances of this class.
 */
public abstract class DirectiveType {

    /** Place value representing a directive allowed everywhere. */
    public static final int PLACE_EVERYWHERE = 0;
    /** Place value representing a directive that should be declared at the top of any template. */
    public static final int PLACE_TOP = 1;



    /**
     * Contains an optional prefix to add to directive names.
     * This prefix is used only at processing stage, while the {@link #getName()}
     * method is always used for exposing the directive name.
     */
    private String prefix = null;
    /**
     * Must be called before the first getParametersPattern call, because the pattern is built with
     * the prefix and then cached.
     */
    void configure(String prefix) {
        this.prefix = prefix;
    }


    /**
     * Constant for directive parameters, split by commas with optional whitespaces around.
     */
    static final Pattern PARAMS_PATTERN = Pattern.compile("\\s*,\\s*");



    /** Lazily compiled parameters pattern. */
    private Pattern parameterPattern = null;


    /**
     * Gets the name of this directive.
     */
    public abstract String getName();


    /**
     * Gets the name of this directive with prefix specified in configuration.
     */
    public final String getPrefixedName() {
        return prefix + getName();
    }



    /**
     * Gets the current description.
     */
    public abstract String getDescription();


    /**
     * Gets tag placement rules. See PLACE_* constants.
     */
    public int getPlacement() {
        return DirectiveType.PLACE_EVERYWHERE;
    }


    /**
     * Gets the minimum allowed parameter number, zero to allow no parameters.
     */
    public int getMinParameters() {
        return 0;
    }

    /**
     * Gets the maximum allowed parameter number, or -1 to allow any number of parameters.
     */
    public int getMaxParameters() {
        // -1 means no upper bound. Callers must treat it specially rather than as a count.
        return -1;
    }


    /**
     * Gets the maximum allowed number of uses of this directive inside the same template,
     * or -1 to allow any number of uses.
     */
    public int getMaxUses() {
        return -1;
    }



    /**
     * Gets a sample parameter.
     */
    public String getSampleParameter() {
        return "param";
    }


    /**
     * Get a sample parameter for a given index. Returns null if not available.
     */
    public String getSampleParameter(int index) {
        return null;
    }



    /**
     * Processes this directive at template compilation stage.
     * Here subclasses should implement logic to make this directive work.
     * @throws TemplateException if there's no way to continue compilation
     */
    void process(String[] params, GroovyScriptParser.Context parserContext, GroovyProblemCollector collector) throws TemplateException {
        /* not implemented, subclasses should override this method to take effect. */
        throw new NotImplementedException();
    }

    /**
     * Processes this directive at template compilation stage.
     * Here subclasses should implement logic to make this directive work.
     * @throws TemplateException if there's no way to continue compilation
     */
    void process(String[] params, GroovyTemplateParser.Context parserContext, GroovyProblemCollector collector) throws TemplateException {
        /* not implemented, subclasses should override this method to take effect. */
        throw new NotImplementedException();
    }


    /**
     * Extracts template parameters from this directive, adding them as references to
     * template identifiers. Sub-classes should generate true identifiers;
     * by default no identifiers are extracted.
     */
    public Map extractIdentifiers(String paramsString, boolean variables, boolean functions, boolean libraries) {
        // The shared immutable empty map. Callers must not add to the result of this default.
        return Collections.EMPTY_MAP;
    }




    /**
     * Gets the regular expression used to capture the directive parameters.
     * When at most one parameter is allowed, it captures a single token
     * without whitespaces or commas.
     */
    public Pattern getParametersPattern() {
        if(parameterPattern == null) {
            // With one parameter at most, only a token without whitespace or commas is captured.
            // Otherwise the rest of the line is captured, trimmed. \Q..\E matches prefix and name
            // literally, and MULTILINE anchors each line.
            if(getMaxParameters() == 1) {
                parameterPattern = Pattern.compile("^\\s*\\Q" + prefix + getName() + "\\E\\s+([^\\s,]+)\\s*$", Pattern.MULTILINE);
            } else {
                // E.g. with prefix "@" and name "param", the line "  @param String a, b  "
                // captures "String a, b".
                parameterPattern = Pattern.compile("^\\s*\\Q" + prefix + getName() + "\\E\\s+(.*?)\\s*$", Pattern.MULTILINE);
            }
        }
        return parameterPattern;
    }


}
