/*
 * Gives concrete services the shared parts of RTXService: the id, the manager and the XML
 * descriptor, all set once in the constructor, and a logger. Log lines carry LogHelper's qualifier
 * followed by the service id, so messages from many services can be told apart. It also formats
 * values for the log with a length limit.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.log.LogFactory;

import java.lang.reflect.Array;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.dom4j.Element;

/**
 * Base of the runtime services: the id, the manager, the descriptor the service was built
 * from, and logging with the service's qualifier.
 */
public abstract class AbstractService implements RTXService {

	private final String id;

	private final RTXManager manager;

	private final Element descriptor;

	private final Log log;

	public AbstractService(String id, RTXManager mgr, Element descr) {
		this.id = id;
		this.manager = mgr;
		this.descriptor = descr;
		// The logger is taken for getClass(), so each subclass logs under its own class name.
		this.log = LogFactory.getLog(getClass());
	}

	public String getId() {
		return id;
	}

	public RTXManager getManager() {
		return manager;
	}

	public Element getDescriptor() {
		return descriptor;
	}

	/**
	 * @return the "name" attribute of the descriptor, else the id
	 */
	public String getName() {
		// A null descriptor or a missing attribute falls back to the id.
		String name = descriptor == null ? null : descriptor.attributeValue("name");
		return name == null ? id : name;
	}

	public Log getLog() {
		return log;
	}

	protected String getLogQualifier() {
		// Example: with qualifier "Q" and id "page1" the prefix is "Q[page1]".
		return new StringBuffer(LogHelper.getQualifier()).append('[').append(getId()).append(']').toString();
	}

	public void logDebug(String message) {
		// The check avoids building the prefixed string when debug is off.
		if (log.isDebugEnabled()) {
			log.debug(getLogQualifier() + message);
		}
	}

	public void logWarning(String message) {
		log.warn(getLogQualifier() + message);
	}

	public void logError(String message, Throwable t) {
		log.error(getLogQualifier() + message, t);
	}

	public void dispose() {
	}

	/**
	 * Renders a value for the log: arrays and collections element by element, the whole cut
	 * to maxLength characters.
	 */
	public static String computeLogMessage(Object value, int maxLength) {
		String s;
		// Primitive arrays are handled too, through java.lang.reflect.Array.
		if (value != null && value.getClass().isArray()) {
			StringBuffer sb = new StringBuffer("[");
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) sb.append(", ");
				sb.append(Array.get(value, i));
			}
			s = sb.append(']').toString();
		} else if (value instanceof Collection) {
			s = value.toString();
		} else {
			// String.valueOf turns null into "null".
			s = String.valueOf(value);
		}
		// Example: "abcdef" with maxLength 3 gives "abc..."; the suffix makes the result longer
		// than maxLength.
		return s.length() > maxLength ? s.substring(0, maxLength) + "..." : s;
	}

	public String toString() {
		return getClass().getName() + "[" + id + "]";
	}
}
