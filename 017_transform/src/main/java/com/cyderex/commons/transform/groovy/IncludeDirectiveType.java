/*
 * Handles the include directive, which pulls a library script's text into the script or template
 * being parsed. Both process overloads turn the parameter into a dotted name and record it as
 * required. They then fetch its source from the context's library provider, parse it with a fresh
 * GroovyScriptParser and emit the resulting text. The script path wraps the provider in a
 * ProxyGroovyLibraryProvider that carries the names already on the include chain, so nested parses
 * can report a repeat as a cycle.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

class IncludeDirectiveType extends DirectiveType {

    public String getName() {
        return "include";
    }

    public String getDescription() {
        return "Includes the contents of a script file into this file.";
    }

    public int getMinParameters() {
        return 1;
    }

    public int getMaxParameters() {
        return 1;
    }

    public String getSampleParameter() {
        return "script";
    }

    void process(String[] params, GroovyScriptParser.Context ctx,
            GroovyProblemCollector collector) throws TemplateException {
        String name = normalizeQualifiedName(params[0]);
        // A null provider means inclusion is not allowed in this context; this is a plain error,
        // and nothing is recorded as required.
        if (ctx.libraryProvider == null) {
            collector.addError("Script inclusion not allowed here.");
            return;
        }
        ctx.requiredLibraries.add(name);
        // At the top level this set starts empty; inside a nested parse, ctx.libraryProvider is
        // the proxy built below, and the set holds every library name on the current include
        // chain.
        Set excluded = new HashSet();
        if (ctx.libraryProvider instanceof ProxyGroovyLibraryProvider) {
            excluded.addAll(((ProxyGroovyLibraryProvider) ctx.libraryProvider)
                    .getExcluded());
        }
        // After the fatal error the call carries on. The proxy's own excluded set also holds this
        // name, so getLibrarySource below returns null and the not-found branch ends the call.
        if (excluded.contains(name)) {
            collector.addFatalError(new StringBuilder(
                    "Include cycle detected: ").append(name).toString());
        }
        InputStream in = ctx.libraryProvider.getLibrarySource(name);
        if (in == null) {
            collector.addError(new StringBuilder("Library not found: ").append(
                    name).toString());
            return;
        }
        try {
            // Each call builds its own set, so sibling includes in one file do not see each
            // other's names; only ancestors on the chain count as a cycle.
            excluded.add(name);
            IGroovyLibraryProvider proxyProvider = new ProxyGroovyLibraryProvider(
                    ctx.libraryProvider, excluded);
            // Only the library's script text is kept. Its declared inputs, outputs and required
            // libraries in the returned ScriptSource are not merged here.
            ScriptSource libsource = new GroovyScriptParser()
                    .parseToScriptSource(new InputStreamReader(in),
                            proxyProvider, null);
            ctx.writer.write(libsource.getScriptText());
        } catch (TransformException e) {
            // Cycle messages are chained as the nested parses unwind. Take a top-level script that
            // includes b, where b includes a and a includes b. The parse of a reports 'b'. The
            // directive in b that included a turns this into 'a, b', and the top-level directive
            // that included b gives 'b, a, b'.
            GroovyProblem error = e.getLastError();
            if (error != null
                    && error.getDescription().startsWith(
                            "Include cycle detected: ")) {
                collector
                        .addFatalError(new StringBuilder(
                                "Include cycle detected: ").append(name)
                                .append(
                                        ", ")
                                .append(
                                        error
                                                .getDescription()
                                                .substring(
                                                        "Include cycle detected: "
                                                                .length()))
                                .toString());
            } else {
                collector.addFatalError(new StringBuilder(
                        "Error importing library '").append(name).append("'")
                        .toString(), e);
            }
            return;
        } catch (IOException e) {
            collector.addFatalError(new StringBuilder(
                    "Error importing library '").append(name).append("'")
                    .toString(), e);
            return;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Template variant: the parsed text becomes a new node in ctx.nodes. It uses
     * ctx.libraryProvider directly, without a proxy or excluded set, so no cycle check is made on
     * this path.
     */
    void process(String[] params, GroovyTemplateParser.Context ctx, GroovyProblemCollector collector)
            throws TemplateException {
        String name = normalizeQualifiedName(params[0]);
        if (ctx.libraryProvider == null) {
            collector.addError("Script inclusion not allowed here.");
            return;
        }
        ctx.requiredLibraries.add(name);
        InputStream in = ctx.libraryProvider.getLibrarySource(name);
        if (in == null) {
            collector.addError(new StringBuilder("Library not found: ").append(
                    name).toString());
            return;
        }
        try {
            ScriptSource libsource = new GroovyScriptParser()
                    .parseToScriptSource(new InputStreamReader(in),
                            ctx.libraryProvider, null);
            ctx.nodes.add(new GroovyTemplateNode(1,
                    libsource.getScriptText(), null, null));
        } catch (TransformException e) {
            collector.addFatalError(new StringBuilder(
                    "Error importing library '").append(name).append("'")
                    .toString(), e);
            return;
        } catch (IOException e) {
            collector.addFatalError(new StringBuilder(
                    "Error importing library '").append(name).append("'")
                    .toString(), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Drops one trailing .groovy and turns slashes into dots, so 'lib/util.groovy' becomes
     * 'lib.util' and 'lib.util' stays as it is.
     */
    private String normalizeQualifiedName(String qualifiedName) {
        return StringUtils.removeEnd(qualifiedName, ".groovy").replace('/',
                '.');
    }

    /**
     * Provider wrapper that hides the names on the current include chain: lookups for those names
     * return null, and all others go to the wrapped provider.
     */
    private static class ProxyGroovyLibraryProvider implements
            IGroovyLibraryProvider {

        private IGroovyLibraryProvider delegate;
        private Set excluded;

        public ProxyGroovyLibraryProvider(IGroovyLibraryProvider delegate,
                Set excluded) {
            this.delegate = delegate;
            this.excluded = new HashSet(excluded);
        }

        public Set getExcluded() {
            return SetUtils.unmodifiableSet(excluded);
        }

        public InputStream getLibrarySource(String qualifiedName) {
            if (!excluded.contains(qualifiedName)) {
                return delegate.getLibrarySource(qualifiedName);
            } else {
                return null;
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    public Map extractIdentifiers(String paramsString, boolean variables,
            boolean functions, boolean libraries) {
        // Only included library names are exposed, as keys with null values. With libraries false
        // or an empty parameter string the map is empty, and duplicate names collapse into one
        // key.
        Map result = new HashMap();
        if (libraries) {
            String[] params = (paramsString.length() > 0 ? PARAMS_PATTERN
                    .split(paramsString.trim()) : new String[0]);
            for (int i = 0; i < params.length; i++) {
                result.put(params[i].trim(), null);
            }
            return result;
        } else {
            return result;
        }
    }
}
