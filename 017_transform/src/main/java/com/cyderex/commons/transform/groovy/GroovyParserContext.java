/*
 * Holds the state shared by one parse: the library provider, an initially empty set of required
 * libraries and map of directive uses, and a top flag that starts as true.
 */
package com.cyderex.commons.transform.groovy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class GroovyParserContext {
	public boolean top = true;

	public final IGroovyLibraryProvider libraryProvider;

	public final Set requiredLibraries;

	public final Map directiveUses;

	protected GroovyParserContext(IGroovyLibraryProvider libraryProvider) {
		this.libraryProvider = libraryProvider;
		requiredLibraries = new HashSet();
		directiveUses = new HashMap();
	}
}
