/*
 * Checks that the workbench draws its parts after the window setup has run. windowSetUp waits
 * until the quick access field in the first window's top trim is no longer rendered. The tests
 * then open every view, several editors, a reset perspective and a second window, and judge each
 * part with drawn. ui runs each step on the UI thread and rethrows there whatever it threw. page
 * and searchField always use the first workbench window.
 */
package com.cyderex.commons.application.tests;

import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.bpm.BPMWorkspace;
import com.cyderex.commons.application.tests.ide.WebProjectTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ErrorEditorPart;
import org.eclipse.ui.internal.ErrorViewPart;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.views.IViewDescriptor;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workbench after the start, once the model UI plug-in's window setup (PerspectiveContributorHelper: the quick
 * access field removed) has run: every view of Window > Show View, the editors of a web model, a process, an SQL file and
 * a Groovy script, and the views after Reset Perspective are drawn (their part has its context and its widget), and
 * Window > New Window opens a window.
 */
@SuppressWarnings("restriction")
public class WorkbenchPartsTest {

	@BeforeClass
	public static void windowSetUp() throws Exception {
		// Polls up to 120 × 500 ms, one minute. searchField throws if the element is missing
		// altogether, which also ends the loop.
		for (int i = 0; i < 120 && ui(() -> searchField().isToBeRendered()); i++) {
			Thread.sleep(500);
		}
		assertFalse("the window setup removed no quick access field", ui(() -> searchField().isToBeRendered()));
	}

	@Test
	public void everyViewIsDrawn() throws Exception {
		// Collects the ids of views that aren't drawn, all in one UI-thread call.
		List<String> blank = ui(() -> {
			List<String> ids = new ArrayList<String>();
			// showView opens each registered view in turn on the first window's page.
			for (IViewDescriptor descriptor : PlatformUI.getWorkbench().getViewRegistry().getViews()) {
				// the platform's intro view shows a product's intro, and this product has none
				if (!descriptor.getId().equals("org.eclipse.ui.internal.introview") && !drawn(page().showView(descriptor.getId()))) {
					ids.add(descriptor.getId());
				}
			}
			return ids;
		});
		// Comparing against an empty list makes a failure print the ids of the views that weren't
		// drawn.
		assertEquals(new ArrayList<String>(), blank);
	}

	@Test
	public void editorsAreDrawn() throws Exception {
		IProject web = WebProjectTest.webProject("WorkbenchWebProject");
		IProject bpm = BPMWorkspace.createProject("WorkbenchBPMProject");
		IFile process = BPMWorkspace.write(bpm, "Processes/Empty.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pempty' name='Empty'/>");
		IFile sql = BPMWorkspace.write(bpm, "schema.sql", "create table t (id int);");
		IFile script = BPMWorkspace.write(bpm, "script.groovy", "println 'hello'");
		for (IFile model : new IFile[] { web.getFile("Model.wr"), process }) {
			IEditorPart editor = ui(() -> IDE.openEditor(page(), model));
			// Being drawn is checked first; the content comes later and is polled below.
			assertTrue(model.getName(), ui(() -> drawn(editor)));
			// the editor fills its pages once the model is read
			String text = "";
			// Up to 60 polls of 500 ms, 30 seconds in all, until some Link in the editor's widget
			// tree has text.
			for (int i = 0; i < 60 && text.isEmpty(); i++) {
				Thread.sleep(500);
				text = ui(() -> linkText((Composite) editor.getSite().getService(MPart.class).getWidget()));
			}
			// Without a licence, both model editors show the unsupported-nature panel, and its
			// link text is what they are expected to display.
			assertTrue(model.getName() + ": " + text, text.contains("has an unsupported nature"));
		}
		for (IFile file : new IFile[] { sql, script }) {
			// The SQL and Groovy editors only have to be drawn.
			assertTrue(file.getName(), ui(() -> drawn(IDE.openEditor(page(), file))));
		}
	}

	@Test
	public void resetPerspectiveAndNewWindow() throws Exception {
		assertTrue(ui(() -> {
			// The Problems view is shown on the same page right after the reset, within the same
			// UI-thread call.
			page().resetPerspective();
			return drawn(page().showView(IPageLayout.ID_PROBLEM_VIEW));
		}));
		assertTrue(ui(() -> {
			// A null input opens an ordinary window. It is closed in finally, so later calls to
			// page still see only the original window.
			IWorkbenchWindow window = PlatformUI.getWorkbench().openWorkbenchWindow(null);
			try {
				// Shell text that isn't null shows that the shell exists; the view must also be
				// drawn in the new window's page.
				return window.getShell().getText() != null && drawn(window.getActivePage().showView(IPageLayout.ID_PROBLEM_VIEW));
			} finally {
				window.close();
			}
		}));
	}

	private static boolean drawn(IWorkbenchPart part) {
		MPart model = part.getSite().getService(MPart.class);
		// A part counts as drawn when it isn't an error placeholder, its model part has a context,
		// and its widget is an undisposed Control.
		return !(part instanceof ErrorViewPart) && !(part instanceof ErrorEditorPart) && model.getContext() != null && model.getWidget() instanceof Control && !((Control) model.getWidget()).isDisposed();
	}

	private static String linkText(Composite composite) {
		// Depth-first; the first Link found returns its text. An empty string means no Link with
		// text yet, which the editor poll treats as not filled.
		for (Control child : composite.getChildren()) {
			if (child instanceof Link) {
				return ((Link) child).getText();
			}
			if (child instanceof Composite) {
				String text = linkText((Composite) child);
				if (!text.isEmpty()) {
					return text;
				}
			}
		}
		return "";
	}

	private static IWorkbenchPage page() {
		// The active page of the first window, not of the window that happens to be active.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static MTrimElement searchField() {
		// The quick access field is found in the first window's top trim by its element id.
		for (MTrimElement element : ((WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getTopTrim().getChildren()) {
			if ("SearchField".equals(element.getElementId())) {
				return element;
			}
		}
		throw new IllegalStateException("no quick access field");
	}

	/** Runs the call on the UI thread and returns its result (or throws what it threw). */
	public static <T> T ui(Callable<T> call) throws Exception {
		// Holds either the value or the throwable, passed out of the lambda. syncExec waits for
		// it, so index 0 is always set.
		List<Object> result = new ArrayList<Object>();
		Display.getDefault().syncExec(() -> {
			try {
				result.add(call.call());
			} catch (Throwable e) {
				// Everything is caught on the UI thread and rethrown on the caller's thread:
				// Exceptions as Exception, Errors (assertion failures included) as Error.
				result.add(e);
			}
		});
		if (result.get(0) instanceof Exception) {
			throw (Exception) result.get(0);
		}
		if (result.get(0) instanceof Error) {
			throw (Error) result.get(0);
		}
		// Unchecked: a caller expecting the wrong type gets a ClassCastException at its own
		// assignment.
		@SuppressWarnings("unchecked")
		T value = (T) result.get(0);
		return value;
	}
}
