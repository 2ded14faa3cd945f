/*
 * Prepares license activation for headless test runs and supplies a per-version suffix for test
 * project names. prepareActivationForTests prints diagnostics and returns false in UI tests mode
 * or outside tests mode. Otherwise it marks the workspace in the plug-in's preferences and
 * reflectively calls the static prepareActivation of TestEnvironment in the tests bundle.
 * getProjectTestSuffix returns null until a workspace has been marked.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.lang.reflect.Method;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public final class TestRunnerHelper {
    private static final String WR_IS_JUNIT_WORKSPACE = "wrIsJUnitWorkspace";

    private TestRunnerHelper() {
    }

    public static boolean prepareActivationForTests() {
        try {
            boolean hasTestLoaderClass = ArrayUtils.indexOf(Platform.getCommandLineArgs(), "-testLoaderClass") >= 0;
            boolean hasJunitReportOutput = ArrayUtils.indexOf(Platform.getCommandLineArgs(), "-junitReportOutput") >= 0;
            if ("".equals("")) {
                // These diagnostics go to standard output on each call.
                System.out.println("TestRunnerHelper.prepareActivationForTests:");
                System.out.println("hasTestLoaderClass="+hasTestLoaderClass);
                System.out.println("hasJunitReportOutput="+hasJunitReportOutput);
                System.out.println("RunningMode.isUITestsMode()="+RunningMode.isUITestsMode());
                System.out.println("RunningMode.isTestsMode()="+RunningMode.isTestsMode());
                System.out.println("RunningMode.isRunningFromSources()="+RunningMode.isRunningFromSources());
                System.out.println("CommandLineArgs="+Joiner.on('\n').join(Platform.getCommandLineArgs()));
            }
        // UI tests mode is checked first, so it wins even when test-runner arguments are present.
        if (RunningMode.isUITestsMode()) 
            return false;

        if (!RunningMode.isTestsMode())
            return false;

        // in so doing, project will have the suffix "ab", where:
        // - a is a char constructed from the major version number of the startup plug-in bundle
        // - b is a char constructed from the minor version number of the startup plug-in bundle
        markCurrentWorkspaceAsJUnit();

        final Bundle bundle = Platform.getBundle("com.cyderex.commons.application.tests");
        if (bundle == null) 
            return false;

        final Class<?> testEnvironmentClass;
        testEnvironmentClass = bundle.loadClass("com.cyderex.commons.application.tests.TestEnvironment");

        // invoke with a null target works only because prepareActivation is expected to be static
        // and to take no parameters.
        Method prepareActivationMethod = testEnvironmentClass.getMethod("prepareActivation");
        prepareActivationMethod.invoke(null);

        return true;

        } catch (Exception e) {
            // Reflection failures are checked exceptions; Throwables.propagate rethrows them
            // wrapped in a RuntimeException.
            Throwables.propagate(e);
            return false;
        }
    }

    private static void markCurrentWorkspaceAsJUnit() {
        WRUIStartupPlugin.getDefault().getPreferenceStore().setValue(WR_IS_JUNIT_WORKSPACE, true);
    }

    public static String getProjectTestSuffix() {
        if (!WRUIStartupPlugin.getDefault().getPreferenceStore().getBoolean(WR_IS_JUNIT_WORKSPACE))
            return null;

        Version version = WRUIStartupPlugin.getDefault().getBundle().getVersion();
        // 0x61 is 'a', and taking the number modulo 26 keeps the result within a to z. Example:
        // bundle version 8.2 gives 'i' and 'c', so "ic"; a major of 27 gives 'b'.
        char cMajor = (char) (0x61 + (version.getMajor() % 26));
        char cMinor = (char) (0x61 + (version.getMinor() % 26));
        String suffix = Character.toString(cMajor) + Character.toString(cMinor);
        // The suffix is also written under the key "wrIsJUnitWorkspace.suffix" on each call.
        WRUIStartupPlugin.getDefault().getPreferenceStore().setValue(WR_IS_JUNIT_WORKSPACE + ".suffix", suffix);
        return suffix;
    }
}
