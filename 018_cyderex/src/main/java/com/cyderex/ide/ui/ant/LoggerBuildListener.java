/*
 * Forwards Ant build messages to a log4j logger given at construction: registered on an Ant
 * project as a build listener, it receives each logged message in messageLogged. Only error,
 * warning and info messages are written, each with the event's exception. Every build, target and
 * task start or finish event is ignored.
 */
package com.cyderex.ide.ui.ant;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

public final class LoggerBuildListener implements BuildListener {

	private Logger logger;

	public LoggerBuildListener(Logger logger) {
		this.logger = logger;
	}

	public void buildStarted(BuildEvent buildEvent) {
		// Do nothing.
	}

	public void buildFinished(BuildEvent buildEvent) {
		// Do nothing
	}

	public void messageLogged(BuildEvent buildEvent) {
		// MSG_VERBOSE and MSG_DEBUG match no case, so those messages are dropped.
		switch (buildEvent.getPriority()) {
		case Project.MSG_ERR:
			logger.error(buildEvent.getMessage(), buildEvent.getException());
			break;
		case Project.MSG_WARN:
			logger.warn(buildEvent.getMessage(), buildEvent.getException());
			break;
		case Project.MSG_INFO:
			logger.info(buildEvent.getMessage(), buildEvent.getException());
			break;
		}
	}

	public void targetFinished(BuildEvent buildEvent) {
		// Do nothing.
	}

	public void targetStarted(BuildEvent buildEvent) {
		// Do nothing.
	}

	public void taskFinished(BuildEvent buildEvent) {
		// Do nothing.
	}

	public void taskStarted(BuildEvent buildEvent) {
		// Do nothing.
	}

}
