/*
 * Declares what every runtime service shares: its identity, its manager for reaching other
 * services, logging, and a dispose hook.
 */
package com.cyderex.rtx;

import org.apache.commons.logging.Log;

/**
 * A runtime service: a unit, page, link, operation or support service, created by the
 * {@link RTXManager} from its descriptor.
 */
public interface RTXService {

	String getId();

	String getName();

	RTXManager getManager();

	Log getLog();

	void logDebug(String message);

	void dispose();
}
