/*
 * Answers whether the IDE runs from sources, in tests mode or in UI tests mode. It decides from
 * the launcher path, the command-line arguments and two system properties. The setters write those
 * properties so that later checks in the same JVM see them. The from-sources answer is computed
 * once and kept in a static field.
 */
package com.cyderex.commons.startup;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.Platform;

public final class RunningMode {

    @Deprecated
    private static final String TESTS_RUNNING_SYSTEM_PROPERTY = "tests.running";
    private static final String UI_TESTS_RUNNING_SYSTEM_PROPERTY = "ui.tests.running";

    private static Boolean runningFromSources;

    public static final boolean isRunningFromSources() {
        if (runningFromSources == null) {
            try {
                String eclipseLauncher = System.getProperty("eclipse.launcher");
                if (eclipseLauncher == null || "".equals(eclipseLauncher)) {
                    runningFromSources = false;
                } else {
                    // Only the launcher's file name is checked, ignoring case. Example:
                    // /opt/tools/Eclipse.exe gives "eclipse.exe", so true; /opt/app/ide gives
                    // false.
                    String fileName = new File(eclipseLauncher).getName().toLowerCase();
                    if (! fileName.contains("eclipse")) {
                        runningFromSources = false;
                    } else {
                        runningFromSources = true;
                    }
                }
            } catch (Exception exc) {
                Logs.logError(exc, WRUIStartupPlugin.getDefault().getBundle());
            }
            // When the check threw, the cache falls back to false, so it is always set after the
            // first call.
            if (runningFromSources == null) {
                runningFromSources = false;
            }
        }
        return runningFromSources;
    }

    private RunningMode() {
    }

    public static boolean isTestsMode() {
        // Either test-runner argument alone means tests mode; the system property is the last
        // resort.
        if (ArrayUtils.indexOf(Platform.getCommandLineArgs(), "-testLoaderClass") >= 0) {
            return true;
        }
        if (ArrayUtils.indexOf(Platform.getCommandLineArgs(), "-junitReportOutput") >= 0) {
            return true;
        }
        return "true".equalsIgnoreCase(System.getProperty(TESTS_RUNNING_SYSTEM_PROPERTY));
    }

    @Deprecated
    public static void setTestsMode() {
        System.setProperty(TESTS_RUNNING_SYSTEM_PROPERTY, "true");
    }

    public static boolean isUITestsMode() {
        return "true".equalsIgnoreCase(System.getProperty(UI_TESTS_RUNNING_SYSTEM_PROPERTY));
    }

    public static void setUITestsMode() {
        System.setProperty(UI_TESTS_RUNNING_SYSTEM_PROPERTY, "true");
    }
}
