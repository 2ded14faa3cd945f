/*
 * Builds a units project with a single unit type, waits until the unit model has read it, and then
 * runs the three guide actions from the project's context menu. It checks the HTML, the WRDoc, the
 * PDF and the help table of contents written under Doc~.
 */
package com.cyderex.commons.application.tests.units;

import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.application.tests.bpm.BPMDocumentationTest;
import com.cyderex.commons.application.tests.bpm.BPMWorkspace;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.internal.core.resources.UnitsProjectNature;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * The unit guides of a units project from its context menu: each writes the project's WRDoc (Doc~/<name>.wrdoc, one
 * section per unit type) and makes of it the HTML guide, the PDF guide or the Eclipse help reference.
 */
public class UnitGuidesTest {

	@Test
	public void guidesDescribeTheProjectsUnitTypes() throws Exception {
		IProject project = BPMWorkspace.createProject("GuideUnits", UnitsProjectNature.NATURE_ID);
		BPMWorkspace.write(project, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-Name: Guide Units\n");
		BPMWorkspace.write(project, "Units/Greeting/Unit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Unit type=\"content\" version=\"1.0.0\"/>");
		// The unit model reads the new files in the background; this polls up to 60 × 500 ms = 30
		// s.
		for (int i = 0; i < 60 && !read(project); i++) {
			Thread.sleep(500);
		}
		assertTrue("the unit model reads the project's name and unit type", read(project));
		StructuredSelection selection = new StructuredSelection(project);

		ContextMenu.run(ContextMenu.action(selection, "com.cyderex.ide.units.actions.CreateHTMLGuideAction"), "Creating HTML guide");
		// The file name comes from Bundle-Name "Guide Units" with the space turned into an
		// underscore: Guide_Units.
		String html = Files.readString(file(project, "Doc~/Guide_Units.html").toPath());
		assertTrue(html, html.contains("<title>Guide Units</title>") && html.contains(">Greeting</h2>"));
		assertTrue(Files.readString(file(project, "Doc~/Guide_Units.wrdoc").toPath()).contains("<section title=\"Greeting\">"));

		ContextMenu.run(ContextMenu.action(selection, "com.cyderex.ide.units.actions.CreatePDFGuideAction"), "Creating PDF guide");
		BPMDocumentationTest.assertPdf(file(project, "Doc~/Guide_Units.pdf"));

		ContextMenu.run(ContextMenu.action(selection, "com.cyderex.ide.units.actions.CreateEclipseHelpReferenceAction"),
				"Building Eclipse Help Reference");
		String toc = Files.readString(file(project, "Doc~/help/toc.xml").toPath());
		// The first section, the Greeting unit type, is anchored as #s1 in the help copy of the
		// guide.
		assertTrue(toc, toc.contains("<topic label=\"Greeting\" href=\"help/Guide_Units.html#s1\">"));
		assertTrue(file(project, "Doc~/help/Guide_Units.html").isFile());
	}

	/**
	 * True only once the model holds the project as a unit project, named from its manifest, with
	 * at least one unit type.
	 */
	private static boolean read(IProject project) {
		Object element = UnitsPlugin.getUnitModel().getElementByResource(project);
		return element instanceof IUnitProject && "Guide Units".equals(((IUnitProject) element).getExternalName())
				&& !((IUnitProject) element).getUnitTypes().isEmpty();
	}

	private static File file(IProject project, String path) {
		// The file-system location, so that java.nio can read what the actions wrote.
		return project.getFile(path).getLocation().toFile();
	}
}
