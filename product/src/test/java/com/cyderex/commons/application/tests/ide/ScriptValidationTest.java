package com.cyderex.commons.application.tests.ide;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.ui.core.resources.WRMarker;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.junit.Test;

/**
 * The web project builder (WRCoreBuilder, in the build spec of a new web project) marks the errors of the project's
 * Groovy scripts and templates, and a later build takes the marks away once the file is mended.
 */
public class ScriptValidationTest {

	@Test
	public void buildMarksFaultyScriptsAndTemplates() throws Exception {
		IProject project = WebProjectTest.webProject("ScriptsWebProject");
		IFile good = write(project, "Good.groovy", "def x = 1\nreturn x + 1\n");
		IFile bad = write(project, "Bad.groovy", "def x = (1 +\n");
		IFile template = write(project, "Page.template", "<% if (true) { %>unclosed\n");
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		assertEquals(0, errors(good, WRMarker.SCRIPT_PROBLEM));
		assertTrue(errors(bad, WRMarker.SCRIPT_PROBLEM) > 0);
		assertTrue(errors(template, WRMarker.TEMPLATE_PROBLEM) > 0);

		bad.setContents(new ByteArrayInputStream("def x = (1 + 2)\n".getBytes(StandardCharsets.UTF_8)), true, false, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertEquals(0, errors(bad, WRMarker.SCRIPT_PROBLEM));
	}

	private static IFile write(IProject project, String name, String text) throws CoreException {
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	private static int errors(IFile file, String type) throws CoreException {
		int count = 0;
		for (IMarker marker : file.findMarkers(type, true, IResource.DEPTH_ZERO)) {
			if (marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR) {
				count++;
			}
		}
		return count;
	}
}
