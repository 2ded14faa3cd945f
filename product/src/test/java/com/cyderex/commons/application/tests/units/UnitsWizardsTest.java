/*
 * Runs the units project, unit and unit export wizards from their registries inside a WizardDialog
 * on the UI thread. A consumer fills in the pages and then Finish is pressed. unitsProject()
 * creates the shared project only once, and every test starts from it. Results are read from the
 * workspace, the Java model and the unit model; the unit model learns of changes in the
 * background, so unitModel() polls for it. errors() first joins the auto-build so that problem
 * markers are complete before they are read.
 */
package com.cyderex.commons.application.tests.units;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.application.tests.ide.Ui;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.editors.LogicUnitEditor;
import com.cyderex.ide.units.editors.UnitTypeEditor;
import com.cyderex.ide.units.ui.wizards.UnitWizard;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;
import com.cyderex.ide.units.ui.wizards.WR5ExportUnitWizard;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.Test;

/**
 * A units project and a unit made by the new wizards of the registry (File > New > CydeRex) in their dialog, as
 * a user fills them in and presses Finish. The project is a plug-in project (units, Java and PDE natures, with their
 * builders; bin the Java output; the manifest naming the project) that the unit model holds; the unit's descriptor,
 * templates, icons and service class are made, the unit model holds it, and the wizard opens its descriptor and logic
 * template in the unit editors; both build without errors.
 */
public class UnitsWizardsTest {

	/**
	 * Shared by all tests; unitsProject() creates it only if it does not exist yet.
	 */
	static final String PROJECT = "UnitsLib";

	/** A wizard dialog whose Finish the test presses. */
	static final class Dialog extends WizardDialog {
		/**
		 * Parented on the first workbench window's shell; it must be built on the UI thread, as
		 * finish() does inside ui().
		 */
		Dialog(IWizard wizard) {
			super(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), wizard);
		}

		/** Presses Finish; whether the dialog closed (the wizard finished). */
		boolean finish() {
			// finishPressed runs the wizard's finish; on success the dialog closes and its shell
			// is gone. Otherwise it is closed here, so no dialog stays open, and false is
			// returned.
			finishPressed();
			boolean closed = getShell() == null;
			if (!closed) {
				close();
			}
			return closed;
		}
	}

	/** Opens the registered new wizard on the selection in its dialog, lets fill fill in its pages and presses Finish. */
	static void finish(String wizardId, IStructuredSelection selection, Consumer<Dialog> fill) throws Exception {
		// The wizard is created from its registry entry on the test thread, and only init, the
		// dialog and the page filling run on the UI thread.
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(wizardId).createWizard();
		ui(() -> {
			wizard.init(PlatformUI.getWorkbench(), selection);
			Dialog dialog = new Dialog(wizard);
			dialog.create();
			fill.accept(dialog);
			// A failed Finish reports the current page's error message, e.g. why a name was
			// refused.
			assertTrue(String.valueOf(dialog.getCurrentPage().getErrorMessage()), dialog.finish());
			return null;
		});
	}

	/** The first text field of the control. */
	static Text text(Control control) {
		if (control instanceof Text) {
			return (Text) control;
		}
		// Depth-first: a control's own text field comes before those of its children, and null
		// comes back when there is none.
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Text text = text(child);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/**
	 * What the unit model holds once the workspace has told it of the wizard's changes (a workspace operation tells its
	 * listeners after it ends, in the background), within 30 s.
	 */
	static <T> T unitModel(Supplier<T> element) throws InterruptedException {
		// Polls up to 60 × 500 ms = 30 s and returns the last answer, which is null if the model
		// never caught up.
		for (int i = 0; i < 60 && element.get() == null; i++) {
			Thread.sleep(500);
		}
		return element.get();
	}

	/** The units project, made by its wizard unless it exists. */
	static IProject unitsProject() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (!project.exists()) {
			// The first text field of the project wizard's first page takes the project name.
			finish(UnitsProjectWizard.class.getName(), StructuredSelection.EMPTY, dialog -> text(dialog.getCurrentPage().getControl()).setText(PROJECT));
		}
		assertNotNull(unitModel(() -> UnitsPlugin.getUnitModel().getUnitProject(PROJECT, null)));
		return project;
	}

	@Test
	public void unitsProjectWizardMakesAPluginProjectOfTheUnitModel() throws Exception {
		IProject project = unitsProject();
		for (String nature : new String[] { "com.cyderex.ide.units.wrunitsnature", JavaCore.NATURE_ID, "org.eclipse.pde.PluginNature" }) {
			assertNotNull(nature, project.getNature(nature));
		}
		// the PDE nature's builders (manifest and schema) next to the Java and units builders
		List<String> builders = new ArrayList<String>();
		for (ICommand command : project.getDescription().getBuildSpec()) {
			builders.add(command.getBuilderName());
		}
		assertTrue(builders.toString(), builders.containsAll(Arrays.asList("com.cyderex.ide.units.unitsbuilder", JavaCore.BUILDER_ID,
				"org.eclipse.pde.ManifestBuilder", "org.eclipse.pde.SchemaBuilder")));
		// The Java output folder is bin at the project root.
		assertEquals("/" + PROJECT + "/bin", JavaCore.create(project).getOutputLocation().toString());
		InputStream in = project.getFile("META-INF/MANIFEST.MF").getContents();
		try {
			// The manifest names the bundle after the project, with the singleton directive.
			assertEquals(PROJECT + ";singleton:=true", new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName"));
		} finally {
			in.close();
		}
		assertEquals(PROJECT, UnitsPlugin.getUnitModel().getUnitProject(PROJECT, null).getExternalName());
		// built without an error (PDE finds the product's extension points in its running platform)
		assertEquals(new ArrayList<String>(), errors(project));
	}

	/** The project's error markers once the workspace has built it. */
	static List<String> errors(IProject project) throws Exception {
		// Waits for auto-builds to finish so the markers reflect the wizard's changes.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		List<String> errors = new ArrayList<String>();
		for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
			// A marker without a severity defaults to 0, which is not an error, so it is not
			// counted.
			if (marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR) {
				errors.add(marker.getResource() + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
			}
		}
		return errors;
	}

	@Test
	public void unitWizardMakesTheUnitAndOpensItInItsEditors() throws Exception {
		IProject project = unitsProject();
		finish(UnitWizard.class.getName(), new StructuredSelection(project), dialog -> {
			text(dialog.getCurrentPage().getControl()).setText("Search");
			// Moves to the second page before Finish, so that page is created and its defaults are
			// used.
			dialog.showPage(dialog.getCurrentPage().getNextPage());
		});
		IFile descriptor = project.getFile("Units/Search/Unit.xml");
		for (String path : new String[] { "Logic/Input.template", "Logic/Output.template", "Images/16.png", "Images/32.png" }) {
			assertTrue(path, descriptor.getParent().getFile(new Path(path)).exists());
		}
		// The service class goes to src under com.cyderex.units.custom plus the lowercased unit
		// name, named unit name + "UnitService".
		assertTrue(project.getFile("src/com/cyderex/units/custom/search/SearchUnitService.java").exists());
		// its service class builds against the runtime and dom4j (the CydeRex Library of the units project's class path)
		assertEquals(new ArrayList<String>(), errors(project));
		IUnitType unitType = unitModel(() -> UnitsPlugin.getUnitModel().getUnitType("Search", null));
		assertTrue(unitType.isWorkspaceUnitType());

		Object[] editors = ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			Object[] found = { page.findEditor(new FileEditorInput(descriptor)),
					page.findEditor(new FileEditorInput(descriptor.getParent().getFile(new Path("Logic/Logic.template")))) };
			// Closed without saving so later tests start with no editors open.
			page.closeAllEditors(false);
			return found;
		});
		assertTrue(String.valueOf(editors[0]), editors[0] instanceof UnitTypeEditor);
		assertTrue(String.valueOf(editors[1]), editors[1] instanceof LogicUnitEditor);
	}

	@Test
	public void unitWizardKeepsTheServiceClassNameAndFormChoiceTheUserLeaves() throws Exception {
		IProject project = unitsProject();
		finish(UnitWizard.class.getName(), new StructuredSelection(project), dialog -> {
			text(dialog.getCurrentPage().getControl()).setText("Lookup");
			dialog.showPage(dialog.getCurrentPage().getNextPage());
			Control page = dialog.getCurrentPage().getControl();
			// Form based checked, then unchecked again
			Button formBased = Ui.find(page, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
			for (boolean checked : new boolean[] { true, false }) {
				formBased.setSelection(checked);
				formBased.notifyListeners(SWT.Selection, new Event());
			}
			// a class name of the user's own that starts lowercase (only a warning)
			text(page).setText("com.acme.lookup.lookupService");
		});
		// The package becomes the source path, e.g. com.acme.lookup.lookupService →
		// src/com/acme/lookup/lookupService.java.
		assertTrue(project.getFile("src/com/acme/lookup/lookupService.java").exists());
		assertFalse(unitModel(() -> UnitsPlugin.getUnitModel().getUnitType("Lookup", null)).isFormBased());
		ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().closeAllEditors(false));
	}

	@Test
	public void exportWizardZipsAUnitWithAFolderOfItsOwnName() throws Exception {
		IProject project = unitsProject();
		// the unit Logic, whose templates lie in its folder Logic
		finish(UnitWizard.class.getName(), new StructuredSelection(project), dialog -> {
			text(dialog.getCurrentPage().getControl()).setText("Logic");
			dialog.showPage(dialog.getCurrentPage().getNextPage());
		});
		assertNotNull(unitModel(() -> UnitsPlugin.getUnitModel().getUnitType("Logic", null)));
		// A fresh temporary folder as the export target, so an earlier zip cannot satisfy the
		// check.
		File folder = Files.createTempDirectory("unitExport").toFile();
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(WR5ExportUnitWizard.class.getName()).createWizard();
		ui(() -> {
			PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().closeAllEditors(false);
			// The selection holds a plain java.io.File named like the unit, not a workspace
			// resource.
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(new File("Logic")));
			Dialog dialog = new Dialog(wizard);
			dialog.create();
			dialog.showPage(dialog.getCurrentPage().getNextPage());
			// The first text field of the export wizard's second page takes the target folder.
			text(dialog.getCurrentPage().getControl()).setText(folder.getPath());
			assertTrue(dialog.finish());
			return null;
		});
		// The archive is named unit name + "_" + version, here Logic_1.0.0.zip.
		try (ZipFile zip = new ZipFile(new File(folder, "Logic_1.0.0.zip"))) {
			assertNotNull(zip.getEntry("Units/Unit.xml"));
			// The templates lie in a folder named after the unit, here Logic, beside the
			// descriptor Units/Unit.xml.
			assertNotNull(zip.getEntry("Units/Logic/Logic.template"));
		}
	}
}
