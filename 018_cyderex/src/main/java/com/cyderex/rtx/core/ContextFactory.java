/*
 * Hands out new maps for the runtime's contexts: plain HashMaps for local ones and synchronized
 * wrappers for session and application ones, so each caller gets its own instance to fill.
 */
package com.cyderex.rtx.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the maps the runtime passes around: the local (page or operation) context, the
 * session context and the application context. Session and application contexts are shared
 * between threads and so synchronized.
 */
public final class ContextFactory {

	private ContextFactory() {
	}

	public static Map createNewLocalContext() {
		return new HashMap();
	}

	/**
	 * Copies the given entries into a new map, so later puts never reach the caller's map; null
	 * gives an empty map.
	 */
	public static Map createNewLocalContext(Map values) {
		Map m = new HashMap();
		if (values != null) {
			m.putAll(values);
		}
		return m;
	}

	public static Map createNewSessionContext() {
		return Collections.synchronizedMap(new HashMap());
	}

	public static Map createNewApplicationContext() {
		return Collections.synchronizedMap(new HashMap());
	}
}
