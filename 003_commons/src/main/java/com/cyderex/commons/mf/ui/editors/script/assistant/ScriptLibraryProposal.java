/*
 * Proposes a script library's qualified name as the parameter of the script and template include
 * directives. A typed prefix is matched fragment by fragment, with '.' and '/' treated as the same
 * separator.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.transform.groovy.GroovyScriptParser;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;

import java.util.regex.Pattern;

/**
 * Completion proposal for a script library parameter.
 *
 */
public class ScriptLibraryProposal extends DirectiveParameterProposal {
    private static final String[] DIRECTIVE_NAMES = new String[] {
        GroovyScriptParser.getIncludeDirectiveType().getPrefixedName(),
        GroovyTemplateParser.getIncludeDirectiveType().getPrefixedName() };
    private static final Pattern SPLIT_PATTERN = Pattern.compile("[./]");
    private String[] fragments;

    public ScriptLibraryProposal(ICodeUnit library) {
        super(DIRECTIVE_NAMES, library.getQualifiedName());
        // The name is split once here, and every prefix check compares against these fragments.
        fragments = SPLIT_PATTERN.split(library.getQualifiedName());
        this.image = MFImages.GROOVY_SCRIPT.get();
    }

    @Override
    protected boolean isValuePrefix(String prefix) {
        // Every prefix fragment before the last must equal the library's fragment at the same
        // position; the last need only start it. So "a/b/ut" matches "a.b.util", but "a.c" does
        // not.
        String[] prefixFragments = SPLIT_PATTERN.split(prefix);
        // A prefix made only of separators splits into no fragments and matches every library.
        if (prefixFragments.length == 0) {
            return true;
        }
        // A prefix with more fragments than the name can never match.
        if (fragments.length < prefixFragments.length) {
            return false;
        }
        for (int i = 0; i < prefixFragments.length - 1; i++) {
            if (!fragments[i].equals(prefixFragments[i])) {
                return false;
            }
        }
        return fragments[prefixFragments.length - 1].startsWith(prefixFragments[prefixFragments.length - 1]);
    }
}
