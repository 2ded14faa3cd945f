/*
 * Common base type for the server's JAX-RS resources, adding nothing to AbstractResource.
 */
package com.cyderex.commons.server;

import com.cyderex.commons.jersey.AbstractResource;

public abstract class AbstractServerResource extends AbstractResource {
}
