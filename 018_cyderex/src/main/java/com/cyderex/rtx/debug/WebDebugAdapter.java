/*
 * Keeps one debug adapter per runtime manager. When that runtime's configuration names a debug
 * profile, the adapter also tracks the HTTP requests in progress with their start times.
 * getInstance creates or returns the shared adapter, the two request hooks fill and empty its map,
 * and the static profile offers every LocationType as a place to stop.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IDebugProfile;
import com.cyderex.rtx.RTXManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The runtime end of the model-level debugger, one per application: the debug profile of the
 * application (configuration property "debugProfile", none when the application is not being
 * debugged) and the HTTP requests in progress, which the debugger follows.
 */
public class WebDebugAdapter {

	/**
	 * The locations a web application of this runtime can be stopped at: every location type.
	 */
	private static final IDebugProfile PROFILE = new IDebugProfile() {
		public List<LocationType> getLocationTypes() {
			return Arrays.asList(LocationType.values());
		}
	};

	/**
	 * Weak keys let an adapter disappear together with its manager. The synchronized map locks on
	 * itself, which is the same lock getInstance holds.
	 */
	private static final Map ADAPTERS = Collections.synchronizedMap(new WeakHashMap());

	private final String profile;

	/**
	 * Keys are held weakly, so a request that never reaches finishedHttpRequest still drops out
	 * once it is garbage-collected.
	 */
	private final Map requests = Collections.synchronizedMap(new WeakHashMap());

	private WebDebugAdapter(RTXManager manager) {
		Object p = manager == null ? null : manager.getConfigurationProperties().get("debugProfile");
		this.profile = p == null ? null : p.toString();
	}

	public static WebDebugAdapter getInstance(RTXManager manager) {
		// Lookup and insertion happen under one lock, so two threads never build two adapters for
		// the same manager.
		synchronized (ADAPTERS) {
			WebDebugAdapter a = (WebDebugAdapter) ADAPTERS.get(manager);
			if (a == null) {
				a = new WebDebugAdapter(manager);
				ADAPTERS.put(manager, a);
			}
			return a;
		}
	}

	/** What the debugger can stop at in an application of this runtime. */
	public static IDebugProfile getProfile() {
		return PROFILE;
	}

	/** The name of the application's debug profile, null when the application is not debugged. */
	public String getProfileName() {
		return profile;
	}

	public void startedHttpRequest(HttpServletRequest request) {
		// Without a profile nothing is recorded, and getActiveRequestCount stays 0.
		if (profile != null) {
			requests.put(request, Long.valueOf(System.currentTimeMillis()));
		}
	}

	public void finishedHttpRequest(HttpServletRequest request) {
		requests.remove(request);
	}

	/** The number of requests being served while debugging. */
	public int getActiveRequestCount() {
		return requests.size();
	}
}
