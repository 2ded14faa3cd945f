package com.cyderex.commons.application.tests;

import com.cyderex.commons.application.tests.bpm.BPMPerspectiveTest;
import com.cyderex.commons.application.tests.bpm.BPMValidationTest;
import com.cyderex.commons.application.tests.bpm.XPDLExchangeTest;
import com.cyderex.commons.application.tests.doc.ModelDocContextTest;
import com.cyderex.commons.application.tests.ide.ScriptValidationTest;
import com.cyderex.commons.application.tests.ide.WebProjectTest;
import com.cyderex.commons.application.tests.mf.HTMLGenerationModesTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests that need the started product (the bundle of product/src/test, which only product/startcheck.groovy
 * adds; it never ships). When the system property cyderex.tests.report names a file, the workbench's early start-up
 * runs the test classes with JUnit and writes the result there, for the start check to read.
 */
public class ProductTestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		String report = System.getProperty("cyderex.tests.report");
		if (report == null) {
			return;
		}
		Result result = JUnitCore.runClasses(LicenceRulesTest.class, BPMValidationTest.class, XPDLExchangeTest.class,
				BPMPerspectiveTest.class, HTMLGenerationModesTest.class, WebProjectTest.class, ScriptValidationTest.class,
				ModelDocContextTest.class);
		StringBuilder out = new StringBuilder();
		out.append("tests run: ").append(result.getRunCount()).append(", failures: ").append(result.getFailureCount()).append('\n');
		for (Failure failure : result.getFailures()) {
			out.append(failure.getTestHeader()).append('\n').append(failure.getTrace()).append('\n');
		}
		try {
			Files.write(new File(report).toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
