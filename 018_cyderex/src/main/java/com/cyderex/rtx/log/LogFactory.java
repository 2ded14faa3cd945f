/*
 * Hands out commons-logging loggers by class or by name; the private constructor keeps the class
 * from being instantiated.
 */
package com.cyderex.rtx.log;

import org.apache.commons.logging.Log;

/**
 * The runtime's logger factory (commons-logging, configured by the web application's
 * log4j properties).
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class clazz) {
		return org.apache.commons.logging.LogFactory.getLog(clazz);
	}

	public static Log getLog(String name) {
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}
