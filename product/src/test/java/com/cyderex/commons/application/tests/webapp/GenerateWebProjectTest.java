/*
 * Checks that the web project editor refuses an unregistered model, and that once it is registered
 * behind the licence check, generate writes a web application that checkApplication accepts. A
 * second case opens a placeholder shop model and checks that every item of both Generate
 * drop-downs is disabled. It also runs New Site View and saves, then checks that the model file's
 * bytes are unchanged and that no Model folder was written.
 */
package com.cyderex.commons.application.tests.webapp;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyderex.commons.application.tests.ide.Contributions;
import com.cyderex.commons.application.tests.ide.Ui;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.UnsupportedProjectNatureExceptionHandler;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web project editor's "Generate Selection" drop-down, item "Generate Full Web Project" (GenerateWebProjectAction,
 * which runs GenerateWebAppJob): without a licence the editor refuses the model (the licence's unsupported nature
 * panel), so nothing can be generated; behind the licence check the action writes the web application into the
 * project's output folder. The placeholder is read-only: the toolbar's Generate drop-downs offer nothing, New Site View
 * opens nothing, and no save writes it over the model.
 */
public class GenerateWebProjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generateFullWebProjectWritesTheApplicationBehindTheLicenceCheck() throws Exception {
		WebApplicationProject web = WebApplicationProject.create("genAction", tmp.newFolder("local"));
		try {
			MFMultiEditor editor = web.openEditor();
			// The attribute marks that the converter refused the model.
			assertEquals(UnsupportedProjectNatureExceptionHandler.class.getName(), editor.getInputModel().valueOf("@wrModelConverterExceptionHandler"));
			// Closes what openEditor opened before generate registers and reads the model.
			web.close();

			web.generate();
			web.checkApplication(web.output);
		} finally {
			web.close();
		}
	}

	@Test
	public void placeholderIsNeitherGeneratedNorSavedOverTheModel() throws Exception {
		// The shop project's Model.wr is the placeholder; its bytes are read before anything is
		// opened, to compare after the save.
		IProject project = Ui.shop("PlaceholderShop", null);
		IFile file = project.getFile("Model.wr");
		byte[] model = Files.readAllBytes(file.getLocation().toFile().toPath());
		MFMultiEditor editor = ui(() -> (MFMultiEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file));
		try {
			assertEquals(UnsupportedProjectNatureExceptionHandler.class.getName(), editor.getInputModel().valueOf("@wrModelConverterExceptionHandler"));
			for (String id : new String[] { "GenerateSelectionDropDownAction", "GenerateSelectiveDropDownAction" }) {
				// Both drop-downs are window actions of the same action set, looked up by id under
				// com.cyderex.ide.ui.actions.
				IWorkbenchWindowPulldownDelegate generate = (IWorkbenchWindowPulldownDelegate) Contributions.windowAction("com.cyderex.ide.ui.actionSet",
						"com.cyderex.ide.ui.actions." + id);
				ui(() -> {
					// The editor's current selection decides what the menu offers; each item's
					// text is used as the failure message.
					generate.selectionChanged(Contributions.proxy(), editor.getSite().getSelectionProvider().getSelection());
					for (MenuItem item : generate.getMenu(editor.getSite().getShell()).getItems()) {
						assertFalse(item.getText(), item.isEnabled());
					}
					return null;
				});
			}
			ui(() -> {
				// Quick Access New Site View: no wizard (it failed on the placeholder's missing id provider)
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.cyderex.ide.ui.newSiteView", null);
				assertFalse(editor.isDirty());
				// Saving even though the editor is not dirty shows that no save path writes the
				// placeholder over the file.
				editor.doSave(new NullProgressMonitor());
				return null;
			});
			assertArrayEquals(model, Files.readAllBytes(file.getLocation().toFile().toPath()));
			assertFalse(new File(project.getLocation().toFile(), "Model").exists());
		} finally {
			// false closes without prompting or saving, so cleanup writes nothing either.
			ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		}
	}
}
