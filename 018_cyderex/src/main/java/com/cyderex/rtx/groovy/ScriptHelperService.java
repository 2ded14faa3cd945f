/*
 * A runtime service that builds two objects once, at construction. The first is a Groovy library
 * provider that reads sources from the application's resources; the second is a parameter adapter
 * bound to the same manager. The service hands out both unchanged.
 */
package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;

/**
 * What the runtime's Groovy scripts share (service "_scriptHelper"): the libraries they
 * include, read from "WEB-INF/groovy/&lt;name&gt;", and the adapter of their parameters.
 */
public class ScriptHelperService extends AbstractService {

	private final IGroovyLibraryProvider libraryProvider;

	private final RuntimeGroovyParameterAdapter parameterAdapter;

	public ScriptHelperService(String id, final RTXManager mgr, Element descr) {
		super(id, mgr, descr);
		libraryProvider = new IGroovyLibraryProvider() {
			public InputStream getLibrarySource(String name) {
				try {
					// A library that cannot be read is logged and reported as null, so script
					// setup does not fail on it.
					return mgr.getResourceStream("WEB-INF/groovy/" + name);
				} catch (IOException e) {
					logError("Could not read library " + name, e);
					return null;
				}
			}
		};
		parameterAdapter = new RuntimeGroovyParameterAdapter(mgr);
	}

	public IGroovyLibraryProvider getLibraryProvider() {
		return libraryProvider;
	}

	public RuntimeGroovyParameterAdapter getParameterAdapter() {
		return parameterAdapter;
	}
}
