/*
 * Returns a CompoundCommand's child commands typed as a List of Command by forwarding to
 * getCommands.
 */
package com.cyderex.commons.eclipse.gef.commands;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public final class Commands {
	
	private Commands() {
	}
	
	public static List<Command> getCommands(CompoundCommand command) {
		return command.getCommands();
	}
	
}
