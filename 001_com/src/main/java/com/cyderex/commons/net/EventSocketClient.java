/*
 * Sends a job's progress and log events as UTF-8 text lines over a plain socket to a listening
 * EventSocketServer, one line per event. Call connect first, because _connectAction_ builds the
 * reader on the socket input. After each write the client checks that reader without blocking; if
 * the peer has sent a "Canceled" line, it throws JobCanceledException once and records this in
 * jobCanceled. A default port of -1 turns connect, disconnect and every write into no-ops, so a
 * job can run with no listener. The send methods swallow IOException, so cancellation is the only
 * failure they report.
 */
package com.cyderex.commons.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.net.SocketClient;

public class EventSocketClient extends SocketClient {

	public static final String BEGIN_TASK = "begin";

	public static final String TASK_DONE = "done";

	public static final String CREATE_SUB_TASK = "subTask";

	public static final String TASK_WORKED = "worked";

	public static final String TASK_DETAILS = "details";

	/**
	 * Each log message starts with one of these four prefixes and ends with MESSAGE_END, so text
	 * with line breaks can span several lines and still be read as one message.
	 */
	public static final String DEBUG_MESSAGE = "_$$DMSG$$_";

	public static final String ERROR_MESSAGE = "_$$EMSG$$_";

	public static final String INFO_MESSAGE = "_$$IMSG$$_";

	public static final String WARNING_MESSAGE = "_$$WMSG$$_";

	public static final String MESSAGE_END = "_$$MSG_END$$_";

	private byte[] lineSep;

	private BufferedReader reader;

	/**
	 * Set when the peer asks to cancel; after that no more cancel checks are made, so the
	 * exception is thrown only once.
	 */
	private boolean jobCanceled;

	public EventSocketClient(int port) {
		setDefaultPort(port);
		try {
			lineSep = SystemUtils.LINE_SEPARATOR.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The platform always supports UTF-8, so this branch exists only to satisfy the
			// checked exception; if taken, lines would be written with no terminator.
			lineSep = new byte[0];
		}
	}

	@Override
	public void connect(String hostname) throws SocketException, IOException {
		if (getDefaultPort() != -1) {
			super.connect(hostname);
		}
	}

	@Override
	protected void _connectAction_() throws IOException {
		super._connectAction_();
		reader = new BufferedReader(new InputStreamReader(_input_, "UTF-8"));
	}

	@Override
	public void disconnect() throws IOException {
		if (getDefaultPort() != -1) {
			super.disconnect();
		}
	}

	public void write(String line) throws IOException, JobCanceledException {
		if (getDefaultPort() != -1) {
			_output_.write(line.getBytes("UTF-8"));
			_output_.write(lineSep);

			// ready() keeps the write from blocking when the peer has sent nothing, and only a
			// whole line equal to "Canceled" counts.
			if (!jobCanceled && reader.ready() && "Canceled".equals(reader.readLine())) {
				jobCanceled = true;
				throw new JobCanceledException();
			}
		}
	}

	/**
	 * Works like write but adds no line separator, so a caller can build one line from several
	 * pieces.
	 */
	public void writeMultilineMessage(String line) throws IOException, JobCanceledException {
		if (getDefaultPort() != -1) {
			_output_.write(line.getBytes("UTF-8"));

			if (!jobCanceled && reader.ready() && "Canceled".equals(reader.readLine())) {
				jobCanceled = true;
				throw new JobCanceledException();
			}
		}
	}

	public void sendBeginTask(String taskName, int totalWork) throws JobCanceledException {
		try {
			// Example: sendBeginTask("Import", 100) sends "Import|begin|100"; String.valueOf turns
			// a null task name into "null".
			write(new StringBuffer(String.valueOf(taskName)).append("|").append(BEGIN_TASK).append("|").append(totalWork).toString());
		} catch (IOException e) {
		}
	}

	public void sendTaskDone(String taskName) throws JobCanceledException {
		try {
			write(new StringBuffer(String.valueOf(taskName)).append("|").append(TASK_DONE).toString());
		} catch (IOException e) {
		}
	}

	public void sendCreateSubTask(String taskName, String subTaskName, int ticks) throws JobCanceledException {
		try {
			write(new StringBuffer(String.valueOf(taskName)).append("|").append(CREATE_SUB_TASK).append("|").append(subTaskName)
					.append('|').append(ticks).toString());
		} catch (IOException e) {
		}
	}

	public void sendTaskWorked(String taskName, int work) throws JobCanceledException {
		try {
			write(new StringBuffer(String.valueOf(taskName)).append("|").append(TASK_WORKED).append("|").append(work).toString());
		} catch (IOException e) {
		}
	}

	public void sendTaskDetails(String taskName, String text) throws JobCanceledException {
		try {
			write(new StringBuffer(String.valueOf(taskName)).append("|").append(TASK_DETAILS).append("|").append(text).toString());
		} catch (IOException e) {
		}
	}

	public void sendDebugMessage(String message) throws JobCanceledException {
		try {
			// Example: sendDebugMessage("x") sends "_$$DMSG$$_x_$$MSG_END$$_" followed by the line
			// separator.
			write(new StringBuffer(DEBUG_MESSAGE).append(message).append(MESSAGE_END).toString());
		} catch (IOException e) {
		}
	}

	public void sendErrorMessage(String message) throws JobCanceledException {
		try {
			write(new StringBuffer(ERROR_MESSAGE).append(message).append(MESSAGE_END).toString());
		} catch (IOException e) {
		}
	}

	public void sendInfoMessage(String message) throws JobCanceledException {
		try {
			write(new StringBuffer(INFO_MESSAGE).append(message).append(MESSAGE_END).toString());
		} catch (IOException e) {
		}
	}

	public void sendWarningMessage(String message) throws JobCanceledException {
		try {
			write(new StringBuffer(WARNING_MESSAGE).append(message).append(MESSAGE_END).toString());
		} catch (IOException e) {
		}
	}

	public boolean isJobCanceled() {
		return jobCanceled;
	}
}
