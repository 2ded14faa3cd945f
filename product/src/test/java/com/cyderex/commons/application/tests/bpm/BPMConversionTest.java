/*
 * Converts an older roles file: a project is created holding Roles.xml, the conversion action is
 * taken from the Project menu and run with its confirmation answered OK, and the test waits for
 * Roles.rl. The BPMPerspective rule provides the workbench page, and menuAction, run and press
 * come from BPMWorkbench.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.bpm.BPMWorkbench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyderex.bpm.core.roles.RolesPersister;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.junit.Rule;
import org.junit.Test;

/**
 * Project > Convert All BPM Resources (the perspective's conversion action set): once confirmed, a project's roles
 * file of the older format (Roles.xml) becomes the current Roles.rl, which the roles persister reads.
 */
public class BPMConversionTest {

	@Rule
	public final BPMPerspective perspective = new BPMPerspective();

	@Test
	public void olderRolesFileIsConverted() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmConversion");
		IFile older = BPMWorkspace.write(project, "Roles.xml", "<?xml version='1.0' encoding='UTF-8'?><Roles><Role uuid='rclerk' name='Clerk'/></Roles>");
		// The path is the menu id, then the action id.
		IAction convert = menuAction("project/com.cyderex.bpm.ui.actions.ConvertAllBPMResourcesAction");
		// press("OK") is the answer for the dialog the action opens.
		run(() -> convert.run(), press("OK"));
		IFile current = project.getFile("Roles.rl");
		// The new file may appear after the action returns, so the test polls up to 100 × 200 ms,
		// 20 seconds. If it never appears, loadRoles fails below.
		for (int i = 0; i < 100 && !current.exists(); i++) {
			Thread.sleep(200);
		}
		assertFalse(older.exists());
		// The roles are in the first element of what loadRoles returns; the one converted role
		// keeps the name Clerk.
		assertEquals("Clerk", RolesPersister.loadRoles(current).first.getRoleList().get(0).getName());
	}
}
