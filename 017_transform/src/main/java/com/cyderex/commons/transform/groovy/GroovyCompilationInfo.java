/*
 * Carries the library, input and output name sets that a compile pass reports; normalize turns
 * null into an empty instance.
 */
package com.cyderex.commons.transform.groovy;

import java.util.Set;

public class GroovyCompilationInfo {
	public Set<String> requiredLibraries = null;

	public Set<String> inputNames = null;

	public Set<String> outputNames = null;

	public static GroovyCompilationInfo normalize(GroovyCompilationInfo info) {
		return info != null ? info : new GroovyCompilationInfo();
	}
}
