/*
 * Reads a roles file and checks duplicate names, notes and participants. It then edits the file
 * against a clone, as the roles editor's dirty check does, and writes it and reads it back to
 * compare.
 */
package com.cyderex.bpm.core.roles;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/**
 * Roles editor side: a roles file read, edited as the roles editor edits it (dirty check
 * against a clone), written and read back.
 */
public class RolesPersisterTest {

	/**
	 * Both roles are named Clerk, so getRolesByName must return every match, not only the first.
	 */
	static final String FILE = "<?xml version='1.0' encoding='UTF-8'?><?bpm version=\"2.1\"?>"
			+ "<Roles><Role uuid='r1' name='Clerk'><AnalystNotes><AnalystNote>front desk</AnalystNote></AnalystNotes>"
			+ "<Participant name='ann' password='pw' email='ann@example.com'/></Role>"
			+ "<Role uuid='r2' name='Clerk'/></Roles>";

	static RolesRoot read(byte[] content) throws Exception {
		return RolesPersister.readRoles(new ByteArrayInputStream(content), null).first;
	}

	@Test
	public void editAndRoundTrip() throws Exception {
		RolesRoot root = read(FILE.getBytes(StandardCharsets.UTF_8));
		assertEquals("2.1", root.getVersion());
		assertEquals(2, root.getRolesByName("Clerk").size());
		Role clerk = root.getRoleList().get(0);
		assertEquals("front desk", clerk.getAnalystNote());
		assertEquals("ann@example.com", clerk.getParticipantList().get(0).getEmail());

		RolesRoot saved = root.getClone();
		// A fresh clone must equal its source; otherwise the dirty check would report changes
		// before any edit.
		assertEquals(saved, root);
		Role manager = root.createRole("r3");
		manager.setName("Manager");
		manager.setParticipantList(Collections.singletonList(manager.createParticipant("bob", "", "", "", "docs")));
		root.addRole(manager);
		assertFalse(saved.equals(root));
		assertEquals(2, saved.getRoleList().size());
		// The new role was made by root.createRole, so adding it to the clone must throw
		// RolesException: a role belongs to the roles root that created it.
		try {
			saved.addRole(manager);
			fail("a role of another roles file was accepted");
		} catch (RolesException expected) {
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RolesPersister.writeRoles(root, out);
		RolesRoot reread = read(out.toByteArray());
		assertEquals(root, reread);
		assertEquals("docs", reread.getRoleList().get(2).getParticipantList().get(0).getProjectDocumentation());
		// The participant's location comes back as the role uuid and the participant name joined
		// by '/'.
		assertEquals("r3/bob", reread.getRoleList().get(2).getParticipantList().get(0).getLocation());
	}
}
