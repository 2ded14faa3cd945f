/*
 * Subclasses WRWorkbenchMarkerResolution so that running it for a marker adds one command to the
 * compound command. It then runs the resolution on a single mocked marker and checks that the
 * command was executed through the given command stack.
 */
package com.cyderex.ide.ui.resources;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.junit.Test;

/**
 * A web project's quick fix run on one marker, as a text editor's quick fix runs it.
 */
public class WRWorkbenchMarkerResolutionTest {

	@Test
	public void aResolutionRunOnOneMarkerExecutesItsCommand() {
		final List<String> executed = new ArrayList<String>();
		// A real CommandStack, so canUndo shows that the compound command was executed on this
		// stack rather than beside it.
		CommandStack stack = new CommandStack();
		IMarker marker = mock(IMarker.class);
		WRWorkbenchMarkerResolution resolution = new WRWorkbenchMarkerResolution(marker, "fix", "1", stack) {
			@Override
			protected void run(IMarker m, CompoundCommand compoundCommand) {
				compoundCommand.add(new Command("Remove the unit") {
					@Override
					public void execute() {
						executed.add(getLabel());
					}
				});
			}
		};

		// This is the single-marker entry point; it has to call the overridden run with a compound
		// command and execute that command on the stack.
		resolution.run(marker);

		assertEquals("[Remove the unit]", executed.toString());
		// canUndo is true only once the stack holds an executed command.
		assertEquals(true, stack.canUndo());
	}
}
