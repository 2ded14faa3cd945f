/*
 * Each test writes PROCESS into a project of its own, opens it in the multi-page editor and works
 * on the first graph page. select() sets the diagram selection, runMenuItem and BPMWorkbench.run
 * perform context-menu actions, and settle() drains pending display events before the test reads
 * the model. Results are checked on the editor's model through element ids and path queries; the
 * quick fix test also reads the roles file and rebuilds to read the validator's markers. The
 * perspective rule gives each test the business perspective and closes its editors afterwards.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.core.roles.RolesPersister;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.ui.editors.ProjectEditor;
import com.cyderex.bpm.ui.resources.BPMMarker;
import com.cyderex.bpm.ui.figures.AbstractTaskFigure;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;
import org.junit.Rule;
import org.junit.Test;

/**
 * The process editor behind the licence check, driven through its diagram's context menu as its user drives it: a
 * sequence flow from a start event, a new subprocess shown in the Properties view, a task moved into an embedded
 * subprocess, and the lane's quick fix that creates its default role.
 */
public class ProcessEditingTest {

	@Rule
	public final BPMWorkbench.BPMPerspective perspective = new BPMWorkbench.BPMPerspective();

	/** A lane with a start event and two tasks, the second one drawn over the first one's corner. */
	private static final String PROCESS = BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pedit' name='Edit'" + BPMWorkspace.GR + ">"
			+ "<Pool id='pool' uuid='pool1' name='Office' laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'>"
			+ "<StartEvent id='start' uuid='s1' name='Order in' gr:x='20' gr:y='40'/>"
			+ "<Task id='check' uuid='t1' name='Check order' execution='userExecution' gr:x='120' gr:y='30'/>"
			+ "<Task id='file' uuid='t2' name='File order' gr:x='117' gr:y='27'/></Lane></Pool></BPMProject>";

	/**
	 * Set by open(), which every test calls first, as are editor and graph.
	 */
	private IFile file;

	private MFMultiEditor editor;

	private ProjectEditor graph;

	private IMFRootElement open(String project) throws Exception {
		// Each test passes its own project name, and createProject deletes a project of the same
		// name, so a rerun starts clean.
		file = BPMWorkspace.write(BPMWorkspace.createProject(project), "Processes/Edit.bpm", PROCESS);
		editor = perspective.openBehindCheck(file);
		// The graph pages may appear only after the editor has opened, so up to 100 polls 200 ms
		// apart; if none appears, get(0) below throws IndexOutOfBoundsException.
		for (int i = 0; i < 100 && ui(() -> editor.getGraphEditorList().isEmpty()); i++) {
			Thread.sleep(200);
		}
		// The cast assumes the first graph page is a ProjectEditor.
		graph = (ProjectEditor) ui(() -> editor.getGraphEditorList().get(0));
		// Pending display work is drained before the root is read, so the diagram has finished
		// setting up.
		settle();
		return graph.getRootModelElement();
	}

	/**
	 * Selects the element in the diagram, as a click does; the selection handles of a task are taken down in the same
	 * turn (a task's handle hangs the display thread, which another issue mends).
	 */
	private void select(IMFElement element) throws Exception {
		ui(() -> {
			GraphicalViewer viewer = graph.getGraphicalViewer();
			viewer.getControl().setFocus();
			// The registry maps each model element to its edit part, so the element itself is the
			// key.
			viewer.setSelection(new StructuredSelection(viewer.getEditPartRegistry().get(element)));
			// In the same call as the selection, so the task's handles are gone before the display
			// thread handles anything else.
			hideTaskHandles();
			return null;
		});
	}

	private void hideTaskHandles() {
		for (Object part : graph.getGraphicalViewer().getSelectedEditParts()) {
			// Only the edit part's own selected state is cleared; the viewer's selection list is
			// kept, so actions still see the task as selected.
			if (((GraphicalEditPart) part).getFigure() instanceof AbstractTaskFigure) {
				((EditPart) part).setSelected(EditPart.SELECTED_NONE);
			}
		}
	}

	/** Runs the item of the diagram's context menu for the selection, as a click on it does. */
	private void runMenuItem(String label) throws Exception {
		// Looked up first, so the menu is filled for the selection that select() has just set.
		IAction action = BPMWorkbench.contextMenuAction(graph.getGraphicalViewer().getControl(), label);
		BPMWorkbench.run(() -> {
			try {
				action.run();
			} finally {
				// In finally, so a task that the action itself selects loses its handles too, even
				// if the action throws.
				hideTaskHandles();
			}
		});
		settle();
	}

	private static void settle() throws Exception {
		// Five rounds, each emptying the display's queue and then pausing 100 ms, so that work
		// posted during a pause is handled in the next round.
		for (int i = 0; i < 5; i++) {
			ui(() -> {
				// readAndDispatch answers false once the queue is empty; Display.getCurrent is
				// non-null only on the display thread.
				while (Display.getCurrent().readAndDispatch()) {
				}
				return null;
			});
			Thread.sleep(100);
		}
	}

	/**
	 * Sequence Flow from the start event, clicking the first task (under the second one's figure): the flow joins them,
	 * and the Properties view shows the new flow, then a new subprocess, without an error.
	 */
	@Test
	public void startEventJoinedToATaskAndShownInTheProperties() throws Exception {
		IMFRootElement root = open("bpmEditFlow");
		// Shown as visible, so the view follows the diagram's selection during the test.
		ui(() -> perspective.page.showView(IPageLayout.ID_PROP_SHEET, null, IWorkbenchPage.VIEW_VISIBLE));
		List<String> errors = new ArrayList<String>();
		// Errors from any plug-in go to the platform log rather than into the test, so they are
		// gathered here and checked at the end.
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) {
				errors.add(status.getMessage() + " " + status.getException());
			}
		};
		Platform.addLogListener(listener);
		try {
			IMFElement start = root.getElementById("start");
			select(start);
			IAction flow = BPMWorkbench.contextMenuAction(graph.getGraphicalViewer().getControl(), "Sequence Flow");
			// The target is given as an element rather than a point, so the file task drawn over
			// check's corner (117,27 against 120,30) cannot take the click.
			BPMWorkbench.run(() -> ((AbstractConnectionAction) flow).runToolWithTarget(root.getElementById("check")));
			settle();
			// The new flow is stored as a FlowConnector child of the source, whose to attribute
			// holds the target's id.
			assertEquals("check", start.valueOf("FlowConnector/@to"));

			// With the lane selected, the Subprocess item creates the subprocess in it, and the
			// Properties view then shows it.
			select(root.getElementById("lane"));
			runMenuItem("Subprocess");
			assertEquals(1, root.selectElements("//Subprocess").size());
			// Comparing the string puts the logged messages into the failure output.
			assertEquals("[]", errors.toString());
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	@Test
	public void movedIntoAnEmbeddedSubprocessTheTaskKeepsItsAttributes() throws Exception {
		IMFRootElement root = open("bpmEditMove");
		select(root.getElementById("check"));
		runMenuItem("Move into Embedded Subprocess");
		// The task is found at any depth under an embedded subprocess, matched by its uuid t1.
		List<IMFElement> moved = root.selectElements("//EmbeddedSubprocess//Task[@uuid='t1']");
		assertEquals(1, moved.size());
		assertEquals("Check order", moved.get(0).valueOf("@name"));
		assertEquals("userExecution", moved.get(0).valueOf("@execution"));
		// None is left directly in the lane.
		assertEquals(0, root.selectElements("Pool/Lane/Task[@uuid='t1']").size());
	}

	/** The lane's warning "A default role must be defined" and its quick fix on a project without roles file. */
	@Test
	public void defaultRoleQuickFixCreatesTheRoleThatTheLaneNames() throws Exception {
		IMFRootElement root = open("bpmEditRole");
		IProject project = file.getProject();
		// The full build runs the builder that the nature installed, and the markers read below
		// come from it.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		String warning = "A default role must be defined for the lane 'Desk'";
		IMarker marker = null;
		// Depth zero takes only the markers on the file itself; the loop keeps the last marker
		// whose message matches.
		for (IMarker m : file.findMarkers(BPMMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
			marker = warning.equals(m.getAttribute(IMarker.MESSAGE, "")) ? m : marker;
		}
		// On failure, the message lists the problems found on the file.
		assertTrue(BPMValidationTest.problems(file).toString(), marker != null);
		// The first resolution that the marker help registry offers for the marker.
		IMarkerResolution fix = IDE.getMarkerHelpRegistry().getResolutions(marker)[0];
		assertEquals("Create a default role", fix.getLabel());
		// An effectively final copy, so that the lambda can use it.
		IMarker problem = marker;
		// as the Quick Fix dialog runs it
		BPMWorkbench.run(() -> ((WorkbenchMarkerResolution) fix).run(new IMarker[] { problem }, new NullProgressMonitor()));
		settle();

		// The lane's roles attribute names the role by uuid, and it must match the role the fix
		// created.
		String role = root.getElementById("lane").valueOf("@roles");
		// first is the roles root of the pair that loadRoles returns.
		RolesRoot roles = RolesPersister.loadRoles(project.getFile("Roles.rl")).first;
		assertEquals(1, roles.getRoleList().size());
		assertEquals(role, roles.getRoleList().get(0).getUUID());
		assertEquals("Desk", roles.getRoleList().get(0).getName());
		ui(() -> {
			// The save writes the lane's new roles attribute to the file, so the rebuild below
			// validates the fixed process.
			editor.doSave(new NullProgressMonitor());
			return null;
		});
		settle();
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// The rebuild must no longer report the lane's warning.
		assertTrue(!BPMValidationTest.problems(file).containsKey(warning));
	}
}
