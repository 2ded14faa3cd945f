package com.cyderex.commons.server.repository;

public final class Repositories {

	/**
	 * Returns the shared DefaultRepositoryResolver, which maps ids through system properties.
	 */
	public static IRepositoryResolver newIdentityResolver() {
		return DefaultRepositoryResolver.INSTANCE;
	}

}
