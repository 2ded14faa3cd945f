/*
 * Receives the event lines that EventSocketClient writes, on a background thread, and passes each
 * one to an overridable hook method; every hook here does nothing. start binds a loopback socket
 * before it launches the thread, and run then serves one client at a time, reading that client's
 * lines until its stream ends. A log message stays open across lines until a line ends with
 * MESSAGE_END, so every line in between goes to the same hook. stopServerSocket ends the loop by
 * closing the socket.
 */
package com.cyderex.commons.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;

public class EventSocketServer extends Thread {

	private int port;

	private boolean stopped;

	private ServerSocket server = null;

	@Override
	public void start() {
		try {
			// Port 0 lets the system pick any free port. Clients learn it through getPort(). Only
			// loopback is served: the clients connect to "localhost".
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			port = server.getLocalPort();
		} catch (Throwable t) {
		}
		// If binding fails for any reason the port becomes -1, which makes a client built with
		// getPort() skip all I/O, and run does nothing.
		if (server == null) {
			port = -1;
		}
		super.start();
	}

	@Override
	public void run() {
		if (server != null) {
			while (!stopped) {
				Socket client = null;
				try {
					client = server.accept();
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					String line = null;
					// type persists across the lines of one connection and holds the kind of the
					// open message, or null between messages.
					String type = null;
					do {
						line = reader.readLine();
						if (line == null) {
							break;
						}
						boolean endFound = false;
						if (line.startsWith(EventSocketClient.DEBUG_MESSAGE)) {
							type = EventSocketClient.DEBUG_MESSAGE;
							line = line.substring(EventSocketClient.DEBUG_MESSAGE.length());
						} else if (line.startsWith(EventSocketClient.ERROR_MESSAGE)) {
							type = EventSocketClient.ERROR_MESSAGE;
							line = line.substring(EventSocketClient.ERROR_MESSAGE.length());
						} else if (line.startsWith(EventSocketClient.INFO_MESSAGE)) {
							type = EventSocketClient.INFO_MESSAGE;
							line = line.substring(EventSocketClient.INFO_MESSAGE.length());
						} else if (line.startsWith(EventSocketClient.WARNING_MESSAGE)) {
							type = EventSocketClient.WARNING_MESSAGE;
							line = line.substring(EventSocketClient.WARNING_MESSAGE.length());
						}
						// Example: "_$$IMSG$$_done_$$MSG_END$$_" loses its prefix and then its end
						// marker, so infoMessage receives "done" and type is cleared.
						if (type != null && line.endsWith(EventSocketClient.MESSAGE_END)) {
							endFound = true;
							line = line.substring(0, line.length() - EventSocketClient.MESSAGE_END.length());
						}
						if (!"".equals(line) && type != null) {
							if (type.equals(EventSocketClient.DEBUG_MESSAGE)) {
								debugMessage(line);
							} else if (type.equals(EventSocketClient.ERROR_MESSAGE)) {
								errorMessage(line);
							} else if (type.equals(EventSocketClient.INFO_MESSAGE)) {
								infoMessage(line);
							} else if (type.equals(EventSocketClient.WARNING_MESSAGE)) {
								warningMessage(line);
							}
						}
						if (endFound) {
							type = null;
						}
						if (type == null) {
							// A task line such as "Import|begin|100" leads to beginTask("Import",
							// 100). StringUtils.split drops empty tokens, and a short line or a
							// bad number throws, which the catch below handles by closing this
							// client before accepting the next.
							String[] parts = StringUtils.split(line, "|");
							if (parts.length > 1) {
								if (parts[1].equals(EventSocketClient.BEGIN_TASK)) {
									beginTask(parts[0], Integer.parseInt(parts[2]));
								} else if (parts[1].equals(EventSocketClient.TASK_DONE)) {
									taskDone(parts[0]);
								} else if (parts[1].equals(EventSocketClient.CREATE_SUB_TASK)) {
									createSubTask(parts[0], parts[2], Integer.parseInt(parts[3]));
								} else if (parts[1].equals(EventSocketClient.TASK_WORKED)) {
									taskWorked(parts[0], Integer.parseInt(parts[2]));
								}
							}
						}
					} while (line != null);
				} catch (Throwable t) {
				} finally {
					if (client != null) {
						try {
							client.close();
						} catch (Throwable t) {
						}
					}
				}
			}
		}
	}

	public void beginTask(String taskName, int totalWork) {
	}

	public void taskDone(String taskName) {
	}

	public void createSubTask(String taskName, String subTaskName, int ticks) {
	}

	public void taskWorked(String taskName, int work) {
	}

	public void debugMessage(String message) {
	}

	public void errorMessage(String message) {
	}

	public void infoMessage(String message) {
	}

	public void warningMessage(String message) {
	}

	public int getPort() {
		return port;
	}

	public void stopServerSocket() {
		// Closing the socket makes the blocked accept throw, and the loop then sees stopped and
		// exits.
		stopped = true;
		try {
			if (server != null) {
				server.close();
			}
		} catch (Throwable t) {
		}
	}
}
