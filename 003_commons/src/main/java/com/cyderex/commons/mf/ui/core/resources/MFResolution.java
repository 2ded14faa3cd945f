package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.commands.Commands;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Resolution for model file problem markers.
 * 
 * @param <E> the model file element type.
 */
final class MFResolution<E extends IMFElement> extends
		AbstractStandardResolution<E> {

	/**
	 * Command stack used to execute the resolutions.
	 */
	private CommandStack cmdStack;

	/**
	 * Compound command that includes all fix resolution commands.  
	 */
	private CompoundCommand compoundCommand;

	/**
	 * Constructor.
	 * 
	 * @param marker the marker associated with the resolution.
	 * @param fixClass the problem fix class to be used. 
	 * @param label the resolution label.
	 * @param params the fix parameters.
	 * @param generator the resolution generator.  
	 */
	public MFResolution(IMarker marker,
			Class<? extends StandardValidator.AbstractValidatorProblemFix<E>> fixClass,
			String label, Map<String, String> params,
			StandardResolutionGenerator<E> generator) {
		super(marker, fixClass, label, params, generator);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractStandardResolution#run(org.eclipse.core.resources.IMarker[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public final void run(IMarker[] markers, IProgressMonitor monitor) {
		try {
			// run(IMarker) appends to this command, so it must exist before super.run.
			compoundCommand = new CompoundCommand();
			super.run(markers, monitor);
			// Also covers every marker being skipped. In that case cmdStack may be null, and it is
			// never used.
			if (compoundCommand.isEmpty()) {
				return;
			}
			if (compoundCommand.size() == 1) {
				// A single command is executed on its own, so the undo history holds it directly
				// instead of a one-item compound.
				cmdStack.execute(Commands.getCommands(compoundCommand).get(0));
			} else {
				cmdStack.execute(compoundCommand);
			}
		} finally {
			// Cleared so that neither the commands nor a command stack outlive this run.
			compoundCommand = null;
			cmdStack = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractStandardResolution#run(org.eclipse.core.resources.IMarker)
	 */
	public final void run(IMarker marker) {
		if (compoundCommand == null) {
			// Called alone: run it as a batch of one so its command is collected and executed.
			run(new IMarker[] { marker }, new NullProgressMonitor());
			return;
		}
		List<E> elements = getGenerator().retrieveElements(marker);
		if (elements == null || elements.isEmpty()) {
			return;
		}
		// Taken from the first element's edit domain; a later marker overwrites it.
		cmdStack = MFUIPlugin.getDefault()
				.getEditDomain(elements.get(0)).getCommandStack();
		MFProblemFix<E> problemFix;
		try {
			// A new fix instance per marker, so fix classes need an accessible no-argument
			// constructor. Failure skips only this marker.
			problemFix = (MFProblemFix<E>) getFixClass().newInstance();
		} catch (Throwable e) {
			Logs.logError(
					e,
					"Error instantiating problem fix", MFUIPlugin.getDefault().getBundle());
			return;
		}
		try {
			problemFix.init(elements, getParams());
			problemFix.resolve();
			for (Command cmd : problemFix.getCommands()) {
				compoundCommand.add(cmd);
			}
			// Deleted after the commands are collected but before they run. If init or resolve
			// throws, the marker is kept.
			marker.delete();
		} catch (Throwable e) {
			Logs.logError(
					e,
					"Error occurred during problem resolution", MFUIPlugin.getDefault().getBundle());
		}
	}

}
