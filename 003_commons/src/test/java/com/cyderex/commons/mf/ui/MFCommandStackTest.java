/*
 * Checks that MFCommandStack turns dirty when a command merged through executeAndMerge follows the
 * save location.
 */
package com.cyderex.commons.mf.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.gef.commands.Command;
import org.junit.Test;

/**
 * The editor's command stack reports unsaved changes after the last save.
 */
public class MFCommandStackTest {

	@Test
	public void aChangeMergedAfterTheSaveMakesTheStackDirty() {
		MFCommandStack stack = new MFCommandStack();
		// Empty commands do nothing, so only the stack's save and dirty bookkeeping is exercised.
		stack.execute(new Command() {
		});
		stack.markSaveLocation();
		assertFalse(stack.isDirty());

		stack.executeAndMerge(new Command() {
		});
		assertTrue(stack.isDirty());
	}
}
