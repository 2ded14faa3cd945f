/*
 * Runs the product's test classes at workbench start and writes their result, but only when the
 * system property cyderex.tests.report is set. testClasses scans the test bundle for entries named
 * *Test.class, turns their paths into class names, sorts them and loads them. earlyStartup runs
 * them with JUnitCore and prints each test's name as it starts. It then writes a report: a line of
 * counts, followed by each failure's header and stack trace.
 */
package com.cyderex.commons.application.tests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs the tests that need the started product (the bundle of product/src/test, which only product/startcheck.groovy
 * adds; it never ships). When the system property cyderex.tests.report names a file, the workbench's early start-up
 * runs the bundle's test classes (every class whose name ends in "Test", in the order of their names) with JUnit and
 * writes the result there, for the start check to read.
 */
public class ProductTestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		String report = System.getProperty("cyderex.tests.report");
		// Without the property nothing runs, so an ordinary start is unaffected.
		if (report == null) {
			return;
		}
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			@Override
			public void testStarted(Description description) {
				// for the start check, which names the test that was running when the tests end in no report
				System.out.println("product test: " + description.getDisplayName());
			}
		});
		// earlyStartup is called off the UI thread, which is why the tests reach widgets through
		// Display.syncExec.
		Result result = core.run(testClasses());
		StringBuilder out = new StringBuilder();
		// For example "tests run: 12, failures: 1", followed by one header and one trace per
		// failure.
		out.append("tests run: ").append(result.getRunCount()).append(", failures: ").append(result.getFailureCount()).append('\n');
		for (Failure failure : result.getFailures()) {
			out.append(failure.getTestHeader()).append('\n').append(failure.getTrace()).append('\n');
		}
		try {
			Files.write(new File(report).toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A write failure is only printed, and the start check then finds no report.
			e.printStackTrace();
		}
	}

	private static Class<?>[] testClasses() {
		List<String> names = new ArrayList<String>();
		// Recursive search below the package folder, so sub-packages such as bpm are included.
		Enumeration<URL> entries = Platform.getBundle("com.cyderex.commons.application.tests")
				.findEntries("com/cyderex/commons/application/tests", "*Test.class", true);
		// findEntries gives null when nothing matches; the loop then adds nothing, and JUnit runs
		// no classes.
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// The name starts at the first "com/" and drops ".class", so
			// "/com/cyderex/commons/application/tests/bpm/BPMConversionTest.class" becomes
			// "com.cyderex.commons.application.tests.bpm.BPMConversionTest".
			names.add(path.substring(path.indexOf("com/"), path.length() - ".class".length()).replace('/', '.'));
		}
		// Sorting gives a fixed order. Upper case sorts before lower case, so
		// "tests.LicenceRulesTest" comes before "tests.bpm.BPMConversionTest".
		Collections.sort(names);
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : names) {
			try {
				classes.add(Class.forName(name));
			} catch (ClassNotFoundException e) {
				// A listed class that can't be loaded aborts the whole run before JUnit starts, so
				// no report is written.
				throw new IllegalStateException(e);
			}
		}
		return classes.toArray(new Class<?>[0]);
	}
}
