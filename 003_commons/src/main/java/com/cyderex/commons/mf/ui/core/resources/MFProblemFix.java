package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

/**
 * Standard model file problem fix.
 */
abstract public class MFProblemFix<E extends IMFElement> extends
		StandardValidator.AbstractValidatorProblemFix<E> {

	/**
	 * Empty commands list.
	 */
	private static final List<Command> EMPTY_COMMAND_LIST = new ArrayList<Command>();

	/**
	 * Returns the resolution commands for the fix.
	 * 
	 * @return the resolution commands.
	 */
	List<Command> getCommands() {
		// Default for fixes that yield no commands. Package-private so that only this package
		// collects the commands.
		return EMPTY_COMMAND_LIST;
	}

}
