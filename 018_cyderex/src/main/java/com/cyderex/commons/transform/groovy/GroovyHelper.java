/*
 * Holds process-wide shared instances of the registry, the compiler and a class loader parented on
 * this class's own loader.
 */
package com.cyderex.commons.transform.groovy;

/**
 * Convenience class to access GROOVY services
 *
 *
 */
public class GroovyHelper {
	public static final GroovyRegistry REGISTRY = new GroovyRegistry();
	public static final GroovyClassLoader2 CLASS_LOADER = new GroovyClassLoader2(GroovyHelper.class.getClassLoader());
	public static final GroovyCompiler COMPILER = new GroovyCompiler();

	private GroovyHelper() {
	}
}
