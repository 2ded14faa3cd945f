/*
 * Drives window actions and commands against fresh shop projects, each opened in its web project
 * editor. The Generate drop-down is handed the diagram's selection and run, and must end in a
 * generation job whose status is OK. The documentation and diagram image actions answer a path
 * prompt and must leave files behind. Each New View command runs through the handler service, and
 * its wizard must add exactly one view with the typed name. Every test takes its own project name,
 * so no two tests share a model.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.jobs.GenerateWebAppJob;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web project editor's window actions and commands, started as a user starts them on the project opened in its
 * editor (behind the licence check): the CydeRex perspective's Generate drop-down (the generation job), Generate
 * Documentation and Export Diagram Image (the model documentation job and the diagram's image), and the New
 * Site/Module/Service View commands (Quick Access).
 */
public class WebActionsTest {

	/**
	 * Gives each test its own output folders, which JUnit removes after the test, so generated
	 * webapp and documentation files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeDialogs() throws Exception {
		Ui.closeDialogs();
	}

	@Test
	public void generateReachesTheGenerationJob() throws Exception {
		IProject project = Ui.shop("GeneratedShop", null);
		IWebProject model = Ui.model(project);
		((MFElement) model).setAttribute("outputPath", tmp.newFolder("webapp").getPath());
		ISelection selection = select(Ui.openWebProject(project));
		IWorkbenchWindowActionDelegate generate = Contributions.windowAction("com.cyderex.ide.ui.actionSet",
				"com.cyderex.ide.ui.actions.GenerateSelectionDropDownAction");
		Ui.forgetJobs();
		// selectionChanged comes before run because the delegate acts on the selection it was last
		// given, here the diagram's top element.
		ui(() -> {
			generate.selectionChanged(Contributions.proxy(), selection);
			generate.run(Contributions.proxy());
			return null;
		});
		IStatus result = Ui.finished(GenerateWebAppJob.class);
		// The status is the failure message, so a failed generation reports the job's own error
		// text.
		assertTrue(result.toString(), result.isOK());
	}

	@Test
	public void documentationAndDiagramImageOfTheEditedModel() throws Exception {
		IProject project = Ui.shop("DocumentedShop", null);
		ISelection selection = select(Ui.openWebProject(project));
		File doc = tmp.newFolder("doc");
		Ui.forgetJobs();
		IWorkbenchWindowActionDelegate documentation = windowAction("com.cyderex.commons.mf.ui.actions.GenerateDocumentationAction", selection);
		answered(documentation, doc.getPath());
		IStatus result = Ui.finished(AbstractGenerateModelDocJob.class);
		assertTrue(result.toString(), result.isOK());
		// Files.walk also lists the folder itself and its subfolders; a file ending in .html, .pdf
		// or .rtf at any depth is enough to pass.
		assertTrue(Files.walk(doc.toPath()).anyMatch(path -> path.toString().matches(".*\\.(html|pdf|rtf)")));

		// A missing file also has length 0, so a length above zero shows the export created the
		// file and wrote into it.
		File image = new File(tmp.getRoot(), "project.png");
		answered(windowAction("com.cyderex.commons.mf.ui.actions.GenerateDiagramImageAction", selection), image.getPath());
		assertTrue(image.length() > 0);
	}

	@Test
	public void newViewCommandsAddTheirViews() throws Exception {
		IProject project = Ui.shop("ViewsShop", null);
		IWebProject model = Ui.model(project);
		Ui.openWebProject(project);
		// Each row holds a command id, the element the command's wizard creates, and the name
		// typed into that wizard. The last two build the XPath below, e.g.
		// //SiteView[@name='Admin'].
		String[][] commands = { { "com.cyderex.ide.ui.newSiteView", "SiteView", "Admin" },
				{ "com.cyderex.ide.ui.newModuleView", "ModuleView", "Modules" },
				{ "com.cyderex.ide.ui.newServiceView", "ServiceView", "Services" } };
		for (String[] command : commands) {
			// The open shells are taken anew for each command, so the wizard answered next is the
			// one this command opened, not an earlier one.
			Set<Shell> before = Ui.shells();
			Ui.async(() -> {
				try {
					Command definition = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(command[0]);
					assertTrue(command[0], definition.isDefined());
					PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command[0], null);
				} catch (Exception e) {
					// executeCommand declares checked exceptions, which the runnable cannot throw,
					// so they are wrapped.
					throw new RuntimeException(e);
				}
			});
			Ui.answer(Ui.newShell(before), "Finish", command[2]);
			// read in the display thread, where the wizard's Finish changes the model
			String view = "//" + command[1] + "[@name='" + command[2] + "']";
			// Polls up to 50 times at 100 ms, about five seconds, for the view to appear. The
			// exact count is checked afterwards, so a second matching view also fails.
			for (int i = 0; i < 50 && ui(() -> model.selectElements(view).isEmpty()); i++) {
				Thread.sleep(100);
			}
			assertEquals(command[0], 1, (int) ui(() -> model.selectElements(view).size()));
		}
	}

	/** Selects the diagram's top element in the editor's diagram, as a click on it does. */
	private static ISelection select(WebProjectEditor editor) throws Exception {
		return ui(() -> {
			// The contents edit part of the diagram viewer is the diagram's top element, the one a
			// click on the background would select.
			EditPartViewer viewer = (EditPartViewer) editor.getAdapter(EditPartViewer.class);
			viewer.setSelection(new StructuredSelection(viewer.getContents()));
			// The selection is read back from the site's provider rather than built here, so the
			// actions get the same object a real click would produce.
			return editor.getSite().getSelectionProvider().getSelection();
		});
	}

	private static IWorkbenchWindowActionDelegate windowAction(String id, ISelection selection) throws Exception {
		// The action is handed the selection before it is returned, so callers only have to run
		// it.
		IWorkbenchWindowActionDelegate action = Contributions.windowAction("com.cyderex.commons.mf.ui.actionSet", id);
		ui(() -> {
			action.selectionChanged(Contributions.proxy(), selection);
			return null;
		});
		return action;
	}

	/**
	 * Runs the action, which asks for its target first: the path typed in, then OK; returns when the action's run has
	 * returned (the image export has written and closed its file; the documentation action has scheduled its job).
	 */
	private static void answered(IWorkbenchWindowActionDelegate action, String path) throws Exception {
		Set<Shell> before = Ui.shells();
		// The latch counts down in finally, so a run that throws still releases the wait below.
		CountDownLatch ended = new CountDownLatch(1);
		Ui.async(() -> {
			try {
				action.run(Contributions.proxy());
			} finally {
				ended.countDown();
			}
		});
		// The prompt is answered from this thread while the run is still blocked waiting for it.
		Ui.answer(Ui.newShell(before), "OK", path);
		// A run that never returns fails after 60 seconds instead of blocking the test.
		assertTrue("the action has not ended", ended.await(60, TimeUnit.SECONDS));
	}
}
