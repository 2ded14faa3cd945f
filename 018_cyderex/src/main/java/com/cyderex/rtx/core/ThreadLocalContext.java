/*
 * Keeps per-thread state in two ThreadLocals, a name-to-value map and a list used as a stack, each
 * created empty on a thread's first access. getValue resolves DeferredValue entries at read time,
 * and the session id is stored as one such entry under a fixed key. Entries stay until resetValues
 * clears both, because a ThreadLocal lives as long as its thread.
 */
package com.cyderex.rtx.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Values bound to the thread that serves one request: named values (request, response,
 * module context), the session id (resolved when first asked for) and the stack of the
 * services being executed, used by the log qualifier.
 */
public class ThreadLocalContext {

	/** A value computed only when it is read. */
	public interface DeferredValue {
		Object get();
	}

	private static final ThreadLocal VALUES = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};

	private static final ThreadLocal SERVICES = new ThreadLocal() {
		protected Object initialValue() {
			return new LinkedList();
		}
	};

	private static final String SESSION_ID = "com.cyderex.rtx.SESSION_ID";

	public static void setValue(String name, Object value) {
		((Map) VALUES.get()).put(name, value);
	}

	public static Object getValue(String name) {
		Object value = ((Map) VALUES.get()).get(name);
		// A DeferredValue stays in the map, so its get() runs again on every read and the result
		// is never cached.
		if (value instanceof DeferredValue) {
			value = ((DeferredValue) value).get();
		}
		return value;
	}

	public static void setSessionId(DeferredValue sessionId) {
		setValue(SESSION_ID, sessionId);
	}

	public static void setSessionId(String sessionId) {
		setValue(SESSION_ID, sessionId);
	}

	public static String getSessionId() {
		Object id = getValue(SESSION_ID);
		// A String or the result of a DeferredValue is turned into text with toString; an unset id
		// gives null.
		return id == null ? null : id.toString();
	}

	public static void pushService(String serviceId) {
		((LinkedList) SERVICES.get()).addLast(serviceId);
	}

	public static String popService() {
		LinkedList l = (LinkedList) SERVICES.get();
		// addLast pushes and removeLast pops, so pop and currentService see the most recently
		// pushed service; an empty stack gives null rather than an exception.
		return l.isEmpty() ? null : (String) l.removeLast();
	}

	public static String currentService() {
		LinkedList l = (LinkedList) SERVICES.get();
		return l.isEmpty() ? null : (String) l.getLast();
	}

	public static void resetValues() {
		((Map) VALUES.get()).clear();
		((LinkedList) SERVICES.get()).clear();
	}
}
