/*
 * Runs an external process with Eclipse progress reporting. run opens a loopback server socket in
 * a background thread, passes its port to the subclass's runExternal, and closes the socket when
 * runExternal returns or throws. Each line received on the socket is a pipe-separated message that
 * drives progress monitors kept in a map keyed by task name. The subclass registers the root
 * monitor under 'Main' through initMainMonitor, and subTask messages add child monitors under new
 * keys.
 */
package com.cyderex.commons.mf.jobs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public abstract class ExternalJob extends Job {
	/**
	 * Monitors by task name, which is the first token of each message; the socket thread reads and
	 * extends this map while runExternal runs.
	 */
	private Map<String, IProgressMonitor> monitors;
	/**
	 * Task names whose label currently carries details text, so the per-message reset to the bare
	 * name is skipped for them.
	 */
	private Set<String> tasksWithDetails = new HashSet<String>();
	private Map<Object, Object> properties;
	
	
	public ExternalJob(String name) {
		super(name);
		this.monitors = new HashMap<String, IProgressMonitor>();
	}
	
	protected Map<Object, Object> getProperties() {
		return properties;
	}
	

	public void setProperties(Map<Object, Object> properties) {
		this.properties = properties;
	}



	public final IStatus run(IProgressMonitor monitor) {
		ServerSocketThread serverSocketThread = null;
		try {
			serverSocketThread = new ServerSocketThread(0);
			serverSocketThread.start();
			return runExternal(monitor, serverSocketThread.getPort());
		} finally {
			if (serverSocketThread != null) {
				serverSocketThread.stopServerSocket();
			}
		}
	}

	protected abstract IStatus runExternal(IProgressMonitor monitor,
			int serverSocketPort);

	/**
	 * Matches only a family equal to this job's exact runtime class, so a superclass such as
	 * ExternalJob never matches.
	 */
	public boolean belongsTo(Object family) {
		return this.getClass().equals(family);
	}

	/**
	 * Until this is called, 'Main' messages are logged as unbound and cancellation is never
	 * reported back.
	 */
	protected void initMainMonitor(IProgressMonitor monitor) {
		this.monitors.put("Main", monitor);
	}
	

	/**
	 * Returns the main monitor's cancel flag as read before this message is applied. For example,
	 * 'Main|begin|100' calls beginTask('Main', 100) on the root monitor.
	 */
	protected boolean incomingSocketMessage(String msg) {
		IProgressMonitor mainMonitor = monitors != null ? monitors
				.get("Main") : null; //$NON-NLS-1$
		boolean canceled = mainMonitor != null ? mainMonitor
				.isCanceled() : false;
		// Adjacent separators count as one and no empty tokens are kept, so 'Load||worked|5'
		// yields Load, worked, 5.
		String[] tokens = StringUtils.split(msg, '|'); 
		if (tokens.length < 2) {
			System.err
					.println("Invalid event message: "
							+ msg);
		} else {
			IProgressMonitor monitor = this.monitors.get(tokens[0]);
			
			// Any message for a known key resets its label to the bare name unless a details label
			// is pinned.
			if (monitor != null && !this.tasksWithDetails.contains(tokens[0])) {
				monitor.subTask(tokens[0]);				
			}
			
			
			// 'Load|worked|5' adds 5 units to Load's monitor; a missing or non-numeric amount is
			// only logged.
			if (tokens[1].equals("worked")) //$NON-NLS-1$
			{
				if (monitor == null) {
					System.err
							.println("The key ' "
									+ tokens[0] + "' is not bound to a progress monitor");
				} else if (tokens.length == 2) {
					System.err
							.println("Invalid event message: "
									+ msg
									+ ". The correct syntax is: "
									+ "<TaskName>|worked|<workAmount>"); //$NON-NLS-1$
				} else {
					try {
						monitor.worked(Integer.parseInt(tokens[2]));
					} catch (NumberFormatException e) {
						System.err
								.println("Invalid event message: "
										+ msg
										+ ". The correct syntax is: "
										+ "<TaskName>|worked|<workAmount>"); //$NON-NLS-1$
					}
				}
			} else if (tokens[1].equals("details")) { //$NON-NLS-1$
				if (monitor == null) {
					System.err
							.println("The key ' "
									+ tokens[0] + "' is not bound to a progress monitor");
				} else {
					try {
						// 'Load|details|file.txt' shows 'Load: file.txt' and pins it;
						// 'Load|details' alone restores the bare name and unpins it.
						if (tokens.length > 2) {
							monitor.subTask(new StringBuilder(tokens[0]).append(": ").append(tokens[2]).toString()); //$NON-NLS-1$
							this.tasksWithDetails.add(tokens[0]);
						}
						else {
							monitor.subTask(tokens[0]);
							this.tasksWithDetails.remove(tokens[0]);
						}
					} catch (NumberFormatException e) {
						System.err
								.println("Invalid event message: "
										+ msg
										+ ". The correct syntax is: "
										+ "<TaskName>|details|<detailsLabel>"); //$NON-NLS-1$
					}
				}
			} else if (tokens[1].equals("begin")) //$NON-NLS-1$
			{
				if (monitor == null) {
					System.err
							.println("The key ' "
									+ tokens[0] + "' is not bound to a progress monitor");
				} else if (tokens.length == 2) {
					System.err
							.println("Invalid event message: "
									+ msg
									+ ". The correct syntax is: "
									+ "<TaskName>|begin|<totalWork>"); //$NON-NLS-1$
				} else {
					try {
						monitor.beginTask(tokens[0], Integer
								.parseInt(tokens[2]));
					} catch (NumberFormatException e) {
						System.err
								.println("Invalid event message: "
										+ msg
										+ ". The correct syntax is: "
										+ "<TaskName>|begin|<totalWork>"); //$NON-NLS-1$
					}
				}
			} else if (tokens[1].equals("done")) //$NON-NLS-1$
			{
				if (monitor == null) {
					System.err
							.println("The key ' "
									+ tokens[0] + "' is not bound to a progress monitor");
				} else {
					monitor.done();
					this.tasksWithDetails.remove(tokens[0]);
				}
			} else if (tokens[1].equals("subTask")) //$NON-NLS-1$
			{
				if (monitor == null) {
					System.err
							.println("The key ' "
									+ tokens[0] + "' is not bound to a progress monitor");
				} else if (tokens.length < 4) {
					System.err
							.println("Invalid event message: "
									+ msg
									+ ". The correct syntax is: "
									+ "<ParentTaskName>|subTask|<SubTaskName>|<ticks>"); //$NON-NLS-1$
				} else {
					// 'Main|subTask|Parse|30' binds a child monitor that owns 30 of Main's units
					// to 'Parse'; a monitor already under 'Parse' gets done() first, even if the
					// tick count then fails to parse.
					IProgressMonitor subMonitor = this.monitors
							.get(tokens[2]);
					if (subMonitor != null) {
						subMonitor.done();
					}
					try {
						subMonitor = new SubProgressMonitor(monitor, Integer
								.parseInt(tokens[3]));
						this.monitors.put(tokens[2], subMonitor);
					} catch (NumberFormatException e) {
						System.err
								.println("Invalid event message: "
										+ msg
										+ ". The correct syntax is: "
										+ "<ParentTaskName>|subTask|<SubTaskName>|<ticks>"); //$NON-NLS-1$
					}
				}
			} else {
				System.err
						.println("Invalid event message: "
								+ msg);
			}
		}
		return canceled;
	}
	
	/**
	 * Serves one client connection at a time, passes each line to incomingSocketMessage, and
	 * replies 'Canceled' when that call returns true.
	 */
	protected final class ServerSocketThread extends Thread {
		private int port;
		private boolean stopped;
		private ServerSocket server = null;

		public ServerSocketThread(int port) {
			this.port = port;
		}

		@Override
		public void start() {
			try {
				// A null host resolves to the loopback address; backlog 0 selects the default
				// queue length.
				this.server = new ServerSocket(this.port, 0, InetAddress.getByName(null));
				this.port = this.server.getLocalPort();
			} catch (IOException e) {
			}
			// On failure the port becomes -1 and the thread still starts, but run returns at once.
			if (this.server == null) {
				this.port = -1;
			}
			super.start();
		}

		@Override
		public void run() {
			if (this.server != null) {
				// Once stopped is set, the loop exits after the pending accept fails because
				// stopServerSocket closed the socket.
				while (!this.stopped) {
					Socket client = null;
					try {
						client = this.server.accept();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(client.getInputStream(),
										"UTF-8"));
						String line = null;
						while ((line = reader.readLine()) != null) {
							boolean canceled = incomingSocketMessage(line);
							if (canceled) {
								OutputStream outStream = client
										.getOutputStream();
								outStream.write("Canceled".getBytes("UTF-8")); //$NON-NLS-1$
								outStream.write(SystemUtils.LINE_SEPARATOR
										.getBytes("UTF-8"));
								outStream.flush();
							}
						}
					} catch (IOException e) {
					} finally {
						if (client != null) {
							try {
								client.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}

		public int getPort() {
			return this.port;
		}

		public void stopServerSocket() {
			// The flag is set before closing so that the accept failure caused by closing ends the
			// loop instead of retrying.
			this.stopped = true;
			try {
				if (this.server != null) {
					this.server.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
