package com.cyderex.bpm.ui.editors.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.model.BPMTestModels;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.Test;

/**
 * The roles editor's table of roles (job: add, remove and reorder roles of a roles file).
 */
public class RolesGeneralPageTableTest {

	@Test
	public void aRoleListTheModelRejectsIsNotShown() throws Exception {
		BPMTestModels.registerWithImages();
		final RolesRoot root = new RolesRoot("1.0.0", null, null);
		Role clerk = root.createRole("r1");
		root.addRole(clerk);
		Role stranger = new RolesRoot("1.0.0", null, null).createRole("r2");
		Shell shell = new Shell(Display.getDefault());
		try {
			RolesGeneralPage page = new RolesGeneralPage(null, false) {
				public void initialize(FormEditor editor) {
				}

				public RolesRoot getRolesRoot() {
					return root;
				}
			};
			RolesGeneralPageTable pageTable = new RolesGeneralPageTable(shell, new FormToolkit(shell.getDisplay()), page);
			pageTable.setInputElements(new ArrayList<Object>(root.getRoleList()));
			try {
				pageTable.setInputElements(Arrays.<Object> asList(clerk, stranger));
				fail("a role of another roles file was accepted");
			} catch (RuntimeException expected) {
			}
			assertEquals(Arrays.asList(clerk), root.getRoleList());
			assertEquals(1, ((Table) pageTable.client.getChildren()[0]).getItemCount());
		} finally {
			shell.dispose();
		}
	}
}
