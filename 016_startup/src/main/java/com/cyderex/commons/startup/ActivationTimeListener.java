/*
 * Accumulates the time the application spends in the foreground. install() polls every 100 ms
 * until the workbench is running, then registers on the UI thread one display filter for Activate
 * and Deactivate events. Activate starts a shared stopwatch; Deactivate stops it, adds the whole
 * elapsed seconds to the ACT_SECS usage statistic and resets it. The installed flag is set in a
 * finally block, so any later call only logs an error and returns.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Stopwatch;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

/**
 * <pre>
 * Measures the time elapsed between activation and deactivation
 * events and adds it to the usage statistics.
 * </pre>
 */
final class ActivationTimeListener {
	/**
	 * Set by a system property named after this class; when true, each event beeps and prints to
	 * standard error.
	 */
	private static final boolean DEBUG = "true"
			.equalsIgnoreCase(System
					.getProperty("com.cyderex.commons.startup.ActivationTimeListener"));
	private static boolean installed = false;

	/** Install the activation time listener */
	public static void install() {
		if (installed) {
			Logs.logError("Already installed", null);
			return;
		}
		try {
			if (DEBUG) {
				System.err.println(ActivationTimeListener.class
						.getSimpleName() + ".install");
			}
			// Blocks the calling thread until the workbench runs; an interrupt is re-flagged and
			// polling continues.
			while (true) {
				/* Is the workbench available */
				if (PlatformUI.isWorkbenchRunning() == true) {
					// Created already running, so the first Deactivate counts the time since
					// install, while an Activate before it is ignored.
					final Stopwatch stopwatch = Stopwatch.createStarted();
					final Listener listener = new Listener() {
						/** @see Listener#handleEvent(Event) */
						public void handleEvent(final Event event) {
							try {
								if (SWT.Activate == event.type) {
									notifyActivate(event);
								}
								if (SWT.Deactivate == event.type) {
									notifyDeactivate(event);
								}
							} catch (final Exception ex) {
								Logs.logError(ex, null);
							}
						}

						/**
						 * Start to count
						 * 
						 * @param event
						 */
						private void notifyActivate(final Event event) {
							// Ignores a second Activate while counting, so overlapping activations
							// are not double counted.
							if (stopwatch.isRunning()) {
								return;
							}
							if (DEBUG) {
								event.display.beep();
								System.err.println("Activate                     "
										+ event.display.getActiveShell()
										+ "   "
										+ event.toString());
							}
							stopwatch.start();
						}

						/**
						 * Reset and notify time
						 * 
						 * @param event
						 */
						private void notifyDeactivate(final Event event) {
							// A Deactivate with no running stopwatch adds nothing.
							if (!stopwatch.isRunning()) {
								return;
							}
							stopwatch.stop();
							// Truncated to whole seconds, so 2.9 seconds of use adds 2.
							final long elapsedTime = stopwatch
									.elapsed(TimeUnit.SECONDS);
							stopwatch.reset();
							UsageStatisticsManager.UsageStatisticsType.ACT_SECS.increment(elapsedTime);
							if (DEBUG) {
								event.display.beep();
								System.err.println("Deactivate used for "
										+ elapsedTime
										+ " [secs.]   Tot : "
										+ UsageStatisticsManager.UsageStatisticsType.ACT_SECS
												.getCountAsString()
										+ "           "
										+ event.display.getActiveShell()
										+ "   "
										+ event.toString());
							}
						}
					};
					final Display display = Displays.getDisplay();
					// SWT only allows adding display filters from the UI thread, so registration
					// is queued there with asyncExec instead of being done on the calling thread.
					display.asyncExec(new Runnable() {
						/** @see Runnable#run() */
						@Override
						public void run() {
							try {
								display.addFilter(SWT.Activate, listener);
								display.addFilter(SWT.Deactivate, listener);
							} catch (final Throwable ex) {
								Logs.logError(ex, null);
							}
						}
					});
					break;
				}
				try {
					Thread.sleep(100);
				} catch (final InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		} finally {
			// Marked installed even if an exception escaped the loop, so install never runs twice.
			ActivationTimeListener.installed = true;
		}
	}
}
