/*
 * Runs an EventSocketServer and an EventSocketClient over loopback sockets. One test sends task
 * events and checks the server's callbacks in order; the other plays the job side by hand and
 * answers Canceled.
 */
package com.cyderex.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventSocketTest {

	@Test
	public void serverReceivesTheClientsTaskEventsAndMessages() throws Exception {
		// The callbacks write to the list and the test reads it, so a concurrent list is used; the
		// latch opens once taskDone has run.
		final List<String> events = new CopyOnWriteArrayList<String>();
		final CountDownLatch done = new CountDownLatch(1);
		EventSocketServer server = new EventSocketServer() {
			public void beginTask(String taskName, int totalWork) {
				events.add("begin " + taskName + " " + totalWork);
			}

			public void taskWorked(String taskName, int work) {
				events.add("worked " + taskName + " " + work);
			}

			public void infoMessage(String message) {
				events.add("info " + message);
			}

			public void taskDone(String taskName) {
				events.add("done " + taskName);
				done.countDown();
			}
		};
		server.start();
		try {
			EventSocketClient client = new EventSocketClient(server.getPort());
			client.connect("localhost");
			client.sendBeginTask("build", 10);
			client.sendTaskWorked("build", 3);
			client.sendInfoMessage("first\nsecond");
			client.sendTaskDone("build");
			// taskDone is the last event sent, so once the latch opens all the earlier events are
			// recorded. The wait is capped at ten seconds.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			client.disconnect();
			// The two-line info message arrives as two info events, one per line.
			assertEquals("[begin build 10, worked build 3, info first, info second, done build]", events.toString());
		} finally {
			server.stopServerSocket();
		}
	}

	@Test
	public void aCanceledAnswerStopsTheClient() throws Exception {
		// Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only.
		ServerSocket jobSide = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			EventSocketClient client = new EventSocketClient(jobSide.getLocalPort());
			client.connect("localhost");
			Socket socket = jobSide.accept();
			OutputStream out = socket.getOutputStream();
			out.write("Canceled\n".getBytes("UTF-8"));
			out.flush();
			long end = System.currentTimeMillis() + 10000;
			try {
				// Sending goes on until the client has read the Canceled line and throws; if ten
				// seconds pass without that, the test fails.
				while (System.currentTimeMillis() < end) {
					client.sendDebugMessage("working");
				}
				fail("the cancel was not seen");
			} catch (JobCanceledException e) {
				assertTrue(client.isJobCanceled());
			}
			client.disconnect();
			socket.close();
		} finally {
			jobSide.close();
		}
	}
}
