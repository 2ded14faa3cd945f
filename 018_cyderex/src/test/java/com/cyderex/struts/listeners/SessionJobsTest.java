/*
 * Runs the session listener outside a container. A real DefaultRTXManager reads the Quartz
 * descriptor from a temporary folder, while mocked session, servlet context and request helper
 * give the listener that manager, a session context map and the session's virtual files. Jobs
 * report through a static blocking queue, so the test waits on poll with a timeout, because Quartz
 * runs them on its own thread.
 */
package com.cyderex.struts.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.struts.HttpRequestHelper;

/**
 * A session that starts or ends runs the jobs the model ties to those events (Quartz), with the values of the
 * session; an ending session also deletes its temporary files.
 */
public class SessionJobsTest {

	/** A job of the model: it reports its name and the user of the session. */
	public static class RecordingJob implements Job {
		/**
		 * Static because Quartz's default job factory creates a new job instance for every run, so
		 * per-instance state would be lost.
		 */
		static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();

		public void execute(JobExecutionContext context) {
			// The job name is cut at its first underscore, leaving the descriptor id such as
			// welcome; UserCtxParam comes from the merged data map, which the test fills from the
			// session context.
			RUNS.add(context.getJobDetail().getName().replaceAll("_.*", "") + ":" + context.getMergedJobDataMap().get("UserCtxParam"));
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DefaultRTXManager rtx;

	@After
	public void tearDown() {
		// Stops the manager even when the test fails; rtx is null if the constructor threw.
		if (rtx != null) rtx.stop();
	}

	@Test
	public void sessionStartAndEndRunTheirJobsAndEndDeletesTemporaryFiles() throws Exception {
		File descr = new File(tmp.getRoot(), "WEB-INF/descr/_quartz.xml");
		descr.getParentFile().mkdirs();
		// threadCount 1 gives the scheduler a single worker thread; each job id is bound to one
		// session event.
		Files.write(descr.toPath(), ("<Quartz><Property name='org.quartz.threadPool.threadCount'>1</Property>"
			+ "<Job id='welcome' class='" + RecordingJob.class.getName() + "' event='sessionCreate'/>"
			+ "<Job id='farewell' class='" + RecordingJob.class.getName() + "' event='sessionDestroy'/></Quartz>")
			.getBytes(StandardCharsets.UTF_8));
		// The loader opens a path relative to the temporary folder and returns null when no such
		// file exists.
		rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
		// Copied into a HashMap because Map.of gives an immutable map.
		Map sessionContext = new HashMap(Map.of("UserCtxParam", "9"));
		HttpRequestHelper helper = mock(HttpRequestHelper.class);
		HttpSession session = mock(HttpSession.class);
		ServletContext servletContext = mock(ServletContext.class);
		when(session.getServletContext()).thenReturn(servletContext);
		// The listener finds the manager and the helper under these context attribute names.
		when(servletContext.getAttribute("com.cyderex.struts.RTX")).thenReturn(rtx);
		when(servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER")).thenReturn(helper);
		when(helper.locateSessionContext(session)).thenReturn(sessionContext);
		File temp = tmp.newFile("upload.tmp");
		// The temporary file is offered as the session's virtual files, which the ending session
		// must delete.
		when(session.getAttribute("com.cyderex.rtx.VIRTUAL_FILES")).thenReturn(Collections.singleton(temp));

		WRSessionListener listener = new WRSessionListener();
		listener.sessionCreated(new HttpSessionEvent(session));
		// poll waits up to ten seconds and gives null on timeout, which then fails the comparison.
		assertEquals("welcome:9", RecordingJob.RUNS.poll(10, TimeUnit.SECONDS));
		listener.sessionDestroyed(new HttpSessionEvent(session));
		assertEquals("farewell:9", RecordingJob.RUNS.poll(10, TimeUnit.SECONDS));
		assertFalse(temp.exists());
	}
}
