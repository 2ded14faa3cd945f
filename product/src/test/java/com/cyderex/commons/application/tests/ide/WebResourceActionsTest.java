/*
 * Checks pop-up actions on a web project and its files, and which editors its script files open
 * in. The SQL test runs the action, answers its dialogs in order by telling each new shell from
 * the ones already open, and then waits on three things in turn: the result file the job leaves in
 * the project, the job's status and the text of the "Execute SQL" console. The validation test
 * flips the builder off and on through the same action, looked up again after each run. The @After
 * method closes dialogs after every test, passing or failing.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.mf.ui.editors.script.ScriptEditor;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.ide.core.resources.WRCoreBuilder;
import com.cyderex.ide.ui.jobs.ExecuteSQLJob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The pop-up actions and editors of a web project's files: Execute SQL... on a .sql file runs it on the project's
 * database (the README's PostgreSQL) and shows every line of the run in its console, Script Validation on the project switches the builder's script checks off and on,
 * and .groovy and .template files open in the script and template editors.
 */
public class WebResourceActionsTest {

	@After
	public void closeDialogs() throws Exception {
		Ui.closeDialogs();
	}

	@Test
	public void executeSQLRunsTheFileOnTheProjectsDatabase() throws Exception {
		IProject project = Ui.shop("SQLShop", "PostgreSQL");
		IFile sql = project.getFile("products.sql");
		// The table is dropped if it exists before being created, so repeated runs against the
		// same database succeed.
		sql.create(new ByteArrayInputStream(("DROP TABLE IF EXISTS sqlshop_product;\n"
				+ "CREATE TABLE sqlshop_product (oid INTEGER PRIMARY KEY);\n").getBytes(StandardCharsets.UTF_8)), true, null);
		IAction execute = ContextMenu.action(new StructuredSelection(sql), "com.cyderex.ide.ui.actions.ExecuteSQLFileAction");
		Ui.forgetJobs();
		Set<Shell> before = Ui.shells();
		Ui.async(execute::run);
		Shell dialog = Ui.newShell(before);
		// The first dialog joins the snapshot, so the next new shell found is the confirmation
		// that follows it.
		before.add(dialog);
		Ui.answer(dialog, "OK");
		Ui.answer(Ui.newShell(before), "OK"); // the confirmation
		// DBUtils' result, which the job leaves in the project; the UI busy until the script has ended (as while a
		// session's first console opens)
		File output = new File(project.getLocation().toFile(), ".Temp~/SQL.xml");
		ui(() -> {
			// Polls up to 600 times at 100 ms, about 60 seconds, for the result file, then pauses
			// 2 more seconds.
			for (int i = 0; i < 600 && !output.isFile(); i++) {
				Thread.sleep(100);
			}
			Thread.sleep(2000);
			return null;
		});
		if (!Ui.finished(ExecuteSQLJob.class).isOK()) {
			// On a failed job the newest shell is its error dialog, whose description becomes the
			// failure message.
			fail(Ui.describe(Ui.newShell(before))); // the job's error dialog
		}
		String result = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// The result file must contain the success marker the job writes.
		assertTrue(result, result.contains("OperationSucceded"));
		// the "Execute SQL" console shows the run to its last line
		String console = "";
		// Polls up to 20 times at 500 ms, about 10 seconds, until "Total time" appears; an absent
		// console yields "".
		for (int i = 0; i < 20 && !console.contains("Total time"); i++) {
			Thread.sleep(500);
			console = ui(() -> Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
					.filter(c -> "Execute SQL".equals(c.getName())).map(c -> ((TextConsole) c).getDocument().get()).findFirst().orElse(""));
		}
		assertTrue(console, console.contains("SQL SCRIPT SUCCESSFULLY EXECUTED"));
	}

	@Test
	public void scriptValidationTogglesAndScriptsOpenInTheirEditors() throws Exception {
		IProject project = Ui.shop("ScriptsShop", null);
		String toggle = "com.cyderex.ide.ui.actions.EnableScriptValidationAction";
		IAction action = ContextMenu.action(new StructuredSelection(project), toggle);
		// Validation starts on, so the action starts checked; running it must remove the builder
		// from the project description.
		assertTrue(action.isChecked());
		ui(() -> {
			action.run();
			return null;
		});
		assertFalse(WRCoreBuilder.isBuilderPresent(project.getDescription()));
		// The action is looked up again rather than reused, and its checked state must now be off.
		IAction again = ContextMenu.action(new StructuredSelection(project), toggle);
		assertFalse(again.isChecked());
		ui(() -> {
			again.run();
			return null;
		});
		assertTrue(WRCoreBuilder.isBuilderPresent(project.getDescription()));

		IFile script = project.getFile("Prices.groovy");
		script.create(new ByteArrayInputStream("def total = 1 + 2\n".getBytes(StandardCharsets.UTF_8)), true, null);
		IFile template = project.getFile("Page.html.template");
		template.create(new ByteArrayInputStream("<p><%= 1 + 2 %></p>\n".getBytes(StandardCharsets.UTF_8)), true, null);
		// Both editors are opened in the active page; String.valueOf in the messages shows the
		// actual editor, or "null".
		IEditorPart[] editors = ui(() -> new IEditorPart[] {
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), script),
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), template) });
		assertTrue(String.valueOf(editors[0]), editors[0] instanceof ScriptEditor);
		assertTrue(String.valueOf(editors[1]), editors[1] instanceof TemplateEditor);
	}
}
