/*
 * Checks, without a running platform, that builders are added once and removed, and that statuses
 * take their message and plugin id from the exception and the fallback. It also checks that logs
 * reach the Java logger and that storage read failures keep their message or cause.
 */
package com.cyderex.commons.eclipse.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.eclipse.core.CommonCore;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

/**
 * The rules of the core helpers that hold without a running platform.
 */
public class CoreHelpersTest {

	@Test
	public void builderIsAddedOnceAndRemoved() {
		// The description is created directly, so no workspace is needed.
		ProjectDescription description = new ProjectDescription();
		assertTrue(ProjectBuilders.addBuilder(description, "b.builder"));
		// The second add finds the builder by name and leaves a single command.
		assertFalse(ProjectBuilders.addBuilder(description, "b.builder"));
		assertEquals(1, description.getBuildSpec().length);
		assertTrue(ProjectBuilders.removeBuilder(description, "b.builder"));
		// Once the builder is gone, a second remove reports no change.
		assertFalse(ProjectBuilders.removeBuilder(description, "b.builder"));
		assertEquals(0, description.getBuildSpec().length);
	}

	@Test
	public void errorStatusTakesTheMessageOfTheException() {
		Exception e = new IllegalStateException("broken");
		// With no message and no bundle, the message comes from the exception and the plugin id
		// falls back to PLUGIN_ID.
		IStatus status = Statuses.getErrorStatus(e, null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("broken", status.getMessage());
		assertEquals(CommonCore.PLUGIN_ID, status.getPlugin());
		assertSame(e, status.getException());
		assertTrue(Statuses.toOkErrorStatus(true).isOK());
		assertEquals(IStatus.ERROR, Statuses.toOkErrorStatus(false).getSeverity());
	}

	@Test
	public void logsGoToTheJavaLoggerOutsideThePlatform() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// This is the logger name Logs uses, so the handler receives the entries Logs writes when
		// no platform log is reachable.
		Logger logger = Logger.getLogger(Logs.class.getName());
		logger.addHandler(handler);
		try {
			Exception e = new Exception("cause");
			// There is no bundle and no running platform, so both entries go to the Java logger,
			// in order.
			Logs.logError(e, "failed", null);
			Logs.logWarning("careful", null);
			assertEquals(2, records.size());
			assertEquals(Level.SEVERE, records.get(0).getLevel());
			// The message starts with the bracketed plugin id, hence endsWith rather than equals.
			assertTrue(records.get(0).getMessage().endsWith("failed"));
			assertSame(e, records.get(0).getThrown());
			assertEquals(Level.WARNING, records.get(1).getLevel());
		} finally {
			// The handler is removed in finally so it does not collect entries from later tests.
			logger.removeHandler(handler);
		}
	}

	@Test
	public void storageStreamFailureBecomesAnIOExceptionWithItsCause() throws Exception {
		final CoreException failure = new CoreException(Status.error("unreadable"));
		// The source fails on open, and the storage is expected to report this as a CoreException
		// carrying the IOException's message.
		IStorage storage = Storages.inputStreamStorage("a.txt", new ByteSource() {
			@Override
			public java.io.InputStream openStream() throws IOException {
				throw new IOException("gone");
			}
		});
		try {
			storage.getContents();
			fail();
		} catch (CoreException e) {
			assertEquals("gone", e.getStatus().getMessage());
		}
		// This storage always fails to give its contents, throwing the prepared CoreException.
		IStorage failing = new IStorage() {
			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}

			@Override
			public java.io.InputStream getContents() throws CoreException {
				throw failure;
			}

			@Override
			public org.eclipse.core.runtime.IPath getFullPath() {
				return null;
			}

			@Override
			public String getName() {
				return "b.txt";
			}

			@Override
			public boolean isReadOnly() {
				return true;
			}
		};
		try {
			Storages.newByteSource(failing).read();
			fail();
		} catch (IOException e) {
			// The CoreException must survive as the cause of the IOException, not just as its
			// text.
			assertSame(failure, e.getCause());
		}
	}
}
