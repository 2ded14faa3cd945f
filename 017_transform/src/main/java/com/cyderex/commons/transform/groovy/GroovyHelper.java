package com.cyderex.commons.transform.groovy;

/**
 * Shared Groovy registry, class loader and compiler instances.
 */
public class GroovyHelper {
	public static final GroovyRegistry REGISTRY = new GroovyRegistry();

	/**
	 * These are process-wide singletons. The class loader's parent is the loader that loaded this
	 * class.
	 */
	public static final GroovyClassLoader2 CLASS_LOADER = new GroovyClassLoader2(
			GroovyHelper.class.getClassLoader());

	public static final GroovyCompiler COMPILER = new GroovyCompiler();

	private GroovyHelper() {
	}
}
