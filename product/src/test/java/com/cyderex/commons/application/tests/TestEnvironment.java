/*
 * Gives the start-up test preparation an entry point that leaves the product unlicensed: its only
 * method has an empty body, so tests start with no key, configuration or activation file.
 */
package com.cyderex.commons.application.tests;

/**
 * The test environment of the IDE, in the bundle com.cyderex.commons.application.tests that only the test start of
 * the product (product/startcheck.groovy) adds; it never ships.
 * <p>
 * com.cyderex.commons.startup.TestRunnerHelper.prepareActivationForTests() calls {@link #prepareActivation()} in
 * tests mode (command line flag -testLoaderClass or -junitReportOutput, or the system property tests.running=true).
 * It activates nothing: no key, no configuration, no activation file. The tests start behind the licence check,
 * that is without a licence.
 */
public final class TestEnvironment {

	/**
	 * No instances; the class is reached only through its static method.
	 */
	private TestEnvironment() {
	}

	/** Called by TestRunnerHelper.prepareActivationForTests() through reflection; activates nothing. */
	public static void prepareActivation() {
	}
}
