/*
 * Implementations do all their registry setup in init, which takes no arguments and returns
 * nothing.
 */
package com.cyderex.commons.mf;

/**
 * Registers a model with {@link MFRegistry} (factory, namespaces, functions, keys, converter,
 * operation manager). Contributed through the initializer extension point and run once at start.
 */
public interface IMFInitializer {

	void init();
}
