/*
 * Edits the build spec of a project description as an array of commands. Each change copies the
 * spec into a new array and sets it back only when something changed, and the boolean results
 * report whether it did.
 */
package com.cyderex.commons.eclipse.core.resources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProjectDescription;

/**
 * Adds and removes builders in a project description (the caller writes the description back).
 */
public final class ProjectBuilders {

	private ProjectBuilders() {
	}

	/**
	 * Appends the builder unless the description already has it.
	 *
	 * @return {@code true} if the description changed
	 */
	public static boolean addBuilder(IProjectDescription description, String builderId) {
		ICommand[] commands = description.getBuildSpec();
		for (ICommand command : commands) {
			// Builders are matched by name only, so a command with the same builder but other
			// arguments still counts as present.
			if (builderId.equals(command.getBuilderName())) {
				return false;
			}
		}
		ICommand command = description.newCommand();
		command.setBuilderName(builderId);
		// The new command goes last, e.g. [x, y] becomes [x, y, b], so the added builder runs
		// after the existing ones.
		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, commands.length);
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		return true;
	}

	/**
	 * Removes every command of the builder.
	 *
	 * @return {@code true} if the description changed
	 */
	public static boolean removeBuilder(IProjectDescription description, String builderId) {
		ICommand[] commands = description.getBuildSpec();
		List<ICommand> kept = new ArrayList<ICommand>();
		for (ICommand command : commands) {
			if (!builderId.equals(command.getBuilderName())) {
				kept.add(command);
			}
		}
		// Every matching command is dropped, e.g. [a, b, a] without a keeps [b]; an unchanged
		// length means nothing matched, and the spec is left as it was.
		if (kept.size() == commands.length) {
			return false;
		}
		description.setBuildSpec(kept.toArray(new ICommand[kept.size()]));
		return true;
	}
}
