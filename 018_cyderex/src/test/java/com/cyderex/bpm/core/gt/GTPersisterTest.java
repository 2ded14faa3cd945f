/*
 * Reads a global task file and checks its attributes, then changes them by attribute name against
 * an untouched clone, and writes and rereads the file to compare.
 */
package com.cyderex.bpm.core.gt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Global task side: a global task file read, its task attributes set as "extract as
 * global task" sets them, written and read back.
 */
public class GTPersisterTest {

	@Test
	public void attributesRoundTrip() throws Exception {
		GTRoot root = GTPersister.readGT(new ByteArrayInputStream(
				"<?bpm version=\"2.1\"?><GlobalTask uuid='g1' code='T1' nextActivityNote='true'/>".getBytes(StandardCharsets.UTF_8)),
				null).first;
		assertEquals("T1", root.getCode());
		assertTrue(root.isNextActivityNote());

		GTRoot saved = root.getClone();
		root.setValue("execution", "manualExecution");
		// An empty code is a distinct value here: the reread must give "" back, not a missing
		// attribute.
		root.setValue("code", "");
		root.setComment("by hand");
		// The clone taken before the edits must now differ, which shows the edits change the root
		// in place.
		assertFalse(saved.equals(root));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GTPersister.writeGT(root, out);
		GTRoot reread = GTPersister.readGT(new ByteArrayInputStream(out.toByteArray()), null).first;
		assertEquals(root, reread);
		assertEquals("manualExecution", reread.getExecution());
		assertEquals("", reread.getCode());
		assertEquals("by hand", reread.getComment());
	}
}
