/*
 * Creates a units project, writes a template whose script is broken, and runs full builds to check
 * that the builder adds template problem markers. The context-menu toggle is then run twice: the
 * first run removes the builder and its markers, and the second puts the builder back so that the
 * next build marks the template again.
 */
package com.cyderex.commons.application.tests.units;

import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.application.tests.bpm.BPMWorkspace;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.ide.units.internal.core.resources.UnitsBuilder;
import com.cyderex.ide.units.internal.core.resources.UnitsProjectNature;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * A units project (the units nature, which the units project wizard adds first, installs the units builder) gets the
 * builder's problems for a template with a faulty script; its context menu's toggle takes the builder away (a clean
 * build takes the problems with it) and puts it back.
 */
public class UnitsValidationTest {

	@Test
	public void builderMarksFaultyTemplatesAndTheToggleSwitchesItOffAndOn() throws Exception {
		IProject project = BPMWorkspace.createProject("ValidatedUnits", UnitsProjectNature.NATURE_ID);
		// The script opens an if block that is never closed.
		IFile template = BPMWorkspace.write(project, "Units/Greeting/Logic/Input.template", "<% if (true) { %>unclosed\n");
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(errors(template) > 0);

		IAction toggle = ContextMenu.action(new StructuredSelection(project), "com.cyderex.ide.units.actions.EnableTemplateScriptValidationAction");
		// The first run removes the builder and cleans the project, which takes the template's
		// markers with it.
		ContextMenu.run(toggle, "Cleaning Components Project");
		assertFalse(UnitsBuilder.isBuilderPresent(project.getDescription()));
		assertEquals(0, errors(template));

		// The same action is looked up again by id and run a second time, which puts the builder
		// back.
		ContextMenu.run(ContextMenu.action(new StructuredSelection(project), toggle.getId()), null);
		assertTrue(UnitsBuilder.isBuilderPresent(project.getDescription()));
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(errors(template) > 0);
	}

	private static int errors(IFile file) throws CoreException {
		int count = 0;
		for (IMarker marker : file.findMarkers(WRMarker.TEMPLATE_PROBLEM, true, IResource.DEPTH_ZERO)) {
			// The default of -1 matches no severity, so markers without one are not counted.
			if (marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR) {
				count++;
			}
		}
		return count;
	}
}
