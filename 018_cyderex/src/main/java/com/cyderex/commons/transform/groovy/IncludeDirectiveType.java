/*
 * Handles the include directive, which pulls a named library's script text into the script or
 * template being parsed. The name is normalized, recorded in the context's required libraries,
 * fetched from the context's library provider and parsed by a fresh GroovyScriptParser. For
 * scripts, nested parses get a proxy provider that refuses every name already on the include
 * chain, and cycle messages are chained on the way back up. For templates, the parsed text is
 * added as a node. Problems go to the collector, not straight out as exceptions.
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

/**
 * A directive for script inclusion.
 */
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

	void process(String[] params, GroovyScriptParser.Context ctx, GroovyProblemCollector collector) throws TemplateException {
		// Normalized before any use, so "a/b.groovy" and "a.b" name the same library.
		String name = this.normalizeQualifiedName(params[0]);
        if (ctx.libraryProvider == null) {
        	collector.addError("Script inclusion not allowed here.");
        	return;
        }
		// Recorded before the lookup, so a library that turns out missing is still listed as
		// required.
		ctx.requiredLibraries.add(name);
    	Set excluded = new HashSet();
    	// Only a proxy carries an include chain; at the top level the provider is not a proxy, so
    	// the chain starts empty.
    	if (ctx.libraryProvider instanceof ProxyGroovyLibraryProvider) {
    		excluded.addAll(((ProxyGroovyLibraryProvider)ctx.libraryProvider).getExcluded());
    	}
    	// No return follows, so the lookup below still runs; the proxy then yields null for this
    	// name.
    	if (excluded.contains(name)) {
    		collector.addFatalError(new StringBuffer("Include cycle detected: ").append(name).toString());
    	}
    	InputStream in = ctx.libraryProvider.getLibrarySource(name);
    	if (in == null) {
    		collector.addError(new StringBuffer("Library not found: ").append(name).toString());
    		return;
    	}
    	// Import library
    	try {
	    	// Chain example: the top level includes A, A includes B, B includes A. B's check fails
	    	// on A ("Include cycle detected: A"), A's level prefixes B and the top level prefixes
	    	// A, giving "A, B, A".
	    	excluded.add(name);
	    	// The proxy copies the chain, so additions made at deeper levels never leak back into
	    	// this one.
	    	IGroovyLibraryProvider proxyProvider = new ProxyGroovyLibraryProvider(ctx.libraryProvider,excluded);
    		ScriptSource libsource = new GroovyScriptParser().parseToScriptSource(new InputStreamReader(in), proxyProvider,null);
	    	ctx.writer.write(libsource.getScriptText());
    	}
    	catch (TransformException e) {
    		GroovyProblem error = e.getLastError();
    		// Only a cycle message is chained; any other failure is wrapped with this library's
    		// name and the original exception.
    		if (error != null && error.getDescription().startsWith("Include cycle detected: ")) {
    			collector.addFatalError(new StringBuffer("Include cycle detected: ").append(name).append(", ").append(error.getDescription().substring("Include cycle detected: ".length())).toString());
    		}
    		else {
    			collector.addFatalError(new StringBuffer("Error importing library '").append(name).append("'").toString(),e);
    		}
    	}
    	catch (IOException e) {
    		collector.addFatalError(new StringBuffer("Error importing library '").append(name).append("'").toString(),e);
    	}
    	finally {
			IOUtils.closeQuietly(in);
    	}
	}

	void process(String[] params, GroovyTemplateParser.Context ctx, GroovyProblemCollector collector) throws TemplateException {
		String name = this.normalizeQualifiedName(params[0]);
        if (ctx.libraryProvider == null) {
        	collector.addError("Script inclusion not allowed here.");
        	return;
        }
		ctx.requiredLibraries.add(name);
    	InputStream in = ctx.libraryProvider.getLibrarySource(name);
    	if (in == null) {
    		collector.addError(new StringBuffer("Library not found: ").append(name).toString());
    		return;
    	}
    	// Import library
    	try {
    		// The provider is passed unwrapped, so includes inside the library start a fresh,
    		// empty chain.
    		ScriptSource libsource = new GroovyScriptParser().parseToScriptSource(new InputStreamReader(in), ctx.libraryProvider,null);
	    	// Nodes are appended, so included text lands in directive order among the other
	    	// template nodes.
	    	GroovyTemplateNode node = new GroovyTemplateNode(1,libsource.getScriptText(),null,null);
	    	ctx.nodes.add(node);
    	}
    	catch (TransformException e) {
    		collector.addFatalError(new StringBuffer("Error importing library '").append(name).append("'").toString(),e);
    	}
    	catch (IOException e) {
    		collector.addFatalError(new StringBuffer("Error importing library '").append(name).append("'").toString(),e);
    	}
    	finally {
			IOUtils.closeQuietly(in);
    	}
	}

	/*
	 * Replaces directory separators and removes ".groovy" suffix.
	 * 
	 * PRECONDITION: qualifiedName is not null
	 */
	private String normalizeQualifiedName(String qualifiedName) {
		// The suffix is stripped before slashes are replaced, e.g. "lib/util.groovy" becomes
		// "lib.util"; a name without that exact ending keeps its text.
		return StringUtils.removeEnd(qualifiedName,".groovy").replace('/','.');
	}
	
    /**
     * Filters a delegate provider by a fixed set of excluded names; it is used only for script
     * includes.
     */
    private static class ProxyGroovyLibraryProvider implements IGroovyLibraryProvider {
    	
    	private IGroovyLibraryProvider delegate;
    	private Set excluded;
    	
    	public ProxyGroovyLibraryProvider(IGroovyLibraryProvider delegate, Set excluded) {
    		this.delegate = delegate;
    		this.excluded = new HashSet(excluded);
    	}
    	
    	public Set getExcluded() {
    		return SetUtils.unmodifiableSet(this.excluded); 
    	}
    	
    	/**
    	 * An excluded name reads as absent, which the caller reports as "Library not found".
    	 */
    	public InputStream getLibrarySource(String qualifiedName) {
    		if (!this.excluded.contains(qualifiedName)) {
    			return this.delegate.getLibrarySource(qualifiedName);
    		}
    		else {
    			return null;
    		}
    	}
    }

	/**
	 * Only the libraries flag yields entries; keys are the raw parameter names, not normalized,
	 * and values are null. An empty string gives an empty map.
	 */
	public Map extractIdentifiers(String paramsString, boolean variables, boolean functions, boolean libraries) {
		Map result = new HashMap();
		if (libraries) {
			String[] params = paramsString.length() > 0 ? PARAMS_PATTERN.split(paramsString.trim()) : new String[0];
			for (int i = 0; i < params.length; i++) {
				result.put(params[i].trim(),null);
			}
			return result;
		}
		else {
			return result;
		}
	}
}
