/*
 * Adds gzip request-body decoding only to resource methods whose resource class is exactly
 * RepositoryResource; JAX-RS calls configure once per resource method, and the equals check
 * excludes subclasses.
 */
package com.cyderex.commons.server;

import com.cyderex.commons.jersey.GzipReaderInterceptor;
import com.cyderex.commons.server.repository.RepositoryResource;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

public final class GzipDynamicFeature implements DynamicFeature {

	@Override
	public void configure(final ResourceInfo resourceInfo, final FeatureContext context) {
		if (RepositoryResource.class.equals(resourceInfo.getResourceClass())) {
			context.register(GzipReaderInterceptor.class);
		}
	}
}
