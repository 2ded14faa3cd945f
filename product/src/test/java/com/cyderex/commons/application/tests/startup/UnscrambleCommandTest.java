/*
 * Runs the unscramble command on a string that Scrambler.scramble produced, types that string into
 * the input dialog, and checks that the result dialog shows the plain text again.
 */
package com.cyderex.commons.application.tests.startup;

import static com.cyderex.commons.application.tests.startup.Dialogs.*;
import static org.junit.Assert.*;

import com.cyderex.commons.startup.internal.helpers.Scrambler;

import java.util.concurrent.FutureTask;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The unscramble command (Quick Access) on a string that the start-up plug-in's Scrambler scrambled. */
public class UnscrambleCommandTest {

	@Test
	public void unscrambleCommandShowsThePlainText() throws Exception {
		String plain = "CydeRex support: the plain text of a scrambled string";
		FutureTask<Object> command = execute("com.cyderex.commons.startup.unscramble");
		Shell input = shell("Unscramble String");
		type(field(input, "Enter the string to Unscramble:"), Scrambler.scramble(plain));
		ok(input);
		Shell result = shell("Unscrambled result");
		// The result is one label text, the caption and the plain text separated by a newline.
		assertTrue(texts(result).contains("Result:\n" + plain));
		ok(result);
		ended(command);
	}
}
