package com.cyderex.commons.application.tests.doc;

import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.application.tests.bpm.BPMDocumentationTest;
import com.cyderex.commons.application.tests.bpm.BPMWorkspace;

import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * A documentation source (*.wrdoc, DTD/WRDoc.dtd of the doc bundle) becomes HTML and PDF beside it through its
 * context menu; the workspace sees the new files.
 */
public class WRDocTest {

	@Test
	public void wrdocBecomesHTMLAndPDF() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Docs");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile source = BPMWorkspace.write(project, "guide/Guide.wrdoc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE document PUBLIC \"-//CydeRex//CydeRex Documentation DTD 1.0//EN\" \"WRDoc.dtd\">\n"
				+ "<document title=\"User Guide\"><section title=\"Start &amp; Stop\"><p>Press the button.</p>"
				+ "<section title=\"Details\"><p>Twice.</p></section></section></document>");
		StructuredSelection selection = new StructuredSelection(source);

		ContextMenu.run(ContextMenu.action(selection, "com.cyderex.commons.doc.actions.CreateHTMLAction"), "Creating HTML");
		IFile html = project.getFile("guide/Guide.html");
		assertTrue(html.exists());
		String text = Files.readString(html.getLocation().toFile().toPath());
		assertTrue(text, text.contains("<h1>User Guide</h1>") && text.contains("<h2 id=\"s1\">Start &amp; Stop</h2>")
				&& text.contains("<h3 id=\"s2\">Details</h3>") && text.contains("<p>Twice.</p>"));

		ContextMenu.run(ContextMenu.action(selection, "com.cyderex.commons.doc.actions.CreatePDFAction"), "Creating PDF");
		IFile pdf = project.getFile("guide/Guide.pdf");
		assertTrue(pdf.exists());
		BPMDocumentationTest.assertPdf(pdf.getLocation().toFile());
	}
}
