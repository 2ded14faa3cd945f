/*
 * Command handler that asks the user for a scrambled string in a blocking input dialog, passes it
 * to Scrambler.unscramble and shows the result in an information dialog. Failures from the
 * unscramble call are shown to the user in an error dialog. Any other failure, such as a missing
 * active workbench window, is printed and logged against the plugin bundle.
 */
package com.cyderex.commons.startup.handlers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.helpers.Scrambler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class UnscrambleHandler extends AbstractHandler {

	public UnscrambleHandler() {
		super();
	}

	/**
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			Shell shell = WRUIStartupPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
			InputDialog dialog = new InputDialog(shell, "Unscramble String", "Enter the string to Unscramble:", "", //$NON-NLS-1$ //$NON-NLS-2$
					null);
			dialog.setBlockOnOpen(true);
			int result = dialog.open();
			// Cancel or closing the dialog ends the command with no output.
			if (result != Dialog.OK) { return null; }

			String scrambled = dialog.getValue();

			String newStr = null;
			// This inner catch keeps unscramble failures apart from the outer one, so the user
			// sees the message in a dialog rather than only in the log.
			try {
				newStr = Scrambler.unscramble(scrambled);
			}
			catch (Throwable t) {
				MessageDialog.openError(shell, "Error", t.getLocalizedMessage());
				return null;
			}

			System.out.println(newStr);
			MessageDialog.openInformation(shell, "Unscrambled result", new StringBuilder("Result:\n").append(newStr).toString());
		}
		catch (Throwable t) {
			t.printStackTrace();
			Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
		}
		// Every path returns null, since the handler has no result value to report.
		return null;
	}

}
