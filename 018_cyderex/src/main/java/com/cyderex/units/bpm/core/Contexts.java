package com.cyderex.units.bpm.core;

import com.cyderex.rtx.core.ContextFactory;

import java.util.Map;

/**
 * Helper class wrapping the RTX ContextFactory.
 */
public final class Contexts {
	
	/**
	 * Create a new session context flagged as a service session.
	 */
	public static Map newServiceSessionContext() {
		// This flag marks the context as belonging to a service session rather than a user
		// session.
		Map context = ContextFactory.createNewSessionContext();
		context.put("com.cyderex.bpm.SERVICE_SESSION", Boolean.TRUE);
		return context;
	}
	
	/**
	 * Create a new empty local context.
	 */
	public static Map newLocalContext() {
		return ContextFactory.createNewLocalContext();
	}

	/**
	 * Create a new local context with the passed values.
	 * @param values
	 *            the initial values of the context
	 */
	public static Map newLocalContext(Map values) {
		return ContextFactory.createNewLocalContext(values);
	}

}
