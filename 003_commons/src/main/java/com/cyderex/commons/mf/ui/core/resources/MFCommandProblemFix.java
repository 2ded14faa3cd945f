package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Standard model file problem fix based on GEF commands.
 *
 * @param <E> the model file element type.
 */
abstract public class MFCommandProblemFix<E extends IMFElement> extends
		MFProblemFix<E> {

	/**
	 * Cached commands
	 */
	private List<Command> commands = null;

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.MFProblemFix#init(java.util.Collection, java.util.Map)
	 */
	@Override
	public void init(Collection<E> elements, Map<String, String> params) {
		// A fresh list on each init, so a reused fix does not carry commands over from earlier
		// elements.
		super.init(elements, params);
		commands = new ArrayList<Command>();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.StandardValidator.AbstractValidatorProblemFix#resolve()
	 */
	@Override
	public final void resolve() {
		// Subclasses can rely on getResolveCommands being called here only with at least one
		// element.
		if (getElements().isEmpty()) {
			return;
		}
		Command[] cmds = getResolveCommands();
		if (cmds != null && cmds.length > 0) {
			for (Command cmd : cmds) {
				// Appended, not replaced: calling resolve twice queues the commands twice.
				commands.add(cmd);
			}
		}
	}
	
	/**
	 * Abstract method.
	 * 
	 * @return the resolution commands.
	 */
	abstract public Command[] getResolveCommands();

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.MFProblemFix#getCommands()
	 */
	@Override
	List<Command> getCommands() {
		// Before init there is no list, so the empty default from MFProblemFix is used.
		if (commands != null) {
			return commands;
		}
		return super.getCommands();
	}

}
