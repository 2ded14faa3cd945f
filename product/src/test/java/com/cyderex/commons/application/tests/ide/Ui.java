package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;

import com.cyderex.commons.application.tests.bpm.BPMWorkbench;
import com.cyderex.commons.application.tests.webapp.WebApplicationProject;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * What the tests (which run on the workbench's early start-up thread) do as a user would: press buttons, answer the dialogs these open, and open a web project's model in its editor behind
 * the licence check (the model read and registered as the editor's createModel does, without its load check).
 */
public final class Ui {

	private Ui() {
	}

	public static Set<Shell> shells() throws Exception {
		return ui(() -> new HashSet<Shell>(Arrays.asList(Display.getDefault().getShells())));
	}

	/** Runs the code in the display thread's next turn (it may open a modal dialog). */
	public static void async(Runnable code) {
		Display.getDefault().asyncExec(code);
	}

	/** Selects the button, in the display thread's next turn. */
	public static void press(Button button) {
		async(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	/** The first shell shown that was not among the given ones, within a minute. */
	public static Shell newShell(Set<Shell> before) throws Exception {
		for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			Shell shell = ui(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (!before.contains(s) && s.isVisible() && s.getData() instanceof Window) {
						return s;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
		}
		throw new AssertionError("no dialog opened: " + ui(() -> Arrays.toString(Display.getDefault().getShells())));
	}

	/** Closes the dialogs left open (by a test that failed), last opened first. */
	public static void closeDialogs() throws Exception {
		ui(() -> {
			Shell[] shells = Display.getDefault().getShells();
			for (int i = shells.length - 1; i >= 0; i--) {
				if (!shells[i].isDisposed() && shells[i].getData() instanceof Window) {
					((Window) shells[i].getData()).close();
				}
			}
			return null;
		});
	}

	/** Types the texts into the text fields of the dialog, in their order, then presses the button. */
	public static void answer(Shell dialog, String button, String... texts) throws Exception {
		ui(() -> {
			List<Text> fields = find(dialog, Text.class);
			if (fields.size() < texts.length) {
				throw new AssertionError("the dialog " + describe(dialog) + " has no field for " + Arrays.toString(texts));
			}
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
				fields.get(i).notifyListeners(SWT.KeyUp, new Event()); // as typing ends
			}
			return null;
		});
		press(button(dialog, button));
	}

	/** The dialog's title and texts. */
	public static String describe(Shell dialog) throws Exception {
		return ui(() -> {
			StringBuilder shown = new StringBuilder(dialog.getText()).append(':');
			find(dialog, Label.class).forEach(label -> shown.append(' ').append(label.getText()));
			return shown.toString();
		});
	}

	public static Button button(Control root, String text) throws Exception {
		return ui(() -> {
			for (Button button : find(root, Button.class)) {
				if (text.equals(button.getText().replace("&", ""))) {
					return button;
				}
			}
			throw new AssertionError("no button " + text);
		});
	}

	public static <W extends Control> List<W> find(Control root, Class<W> type) {
		List<W> found = new ArrayList<W>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Forgets the jobs finished so far: {@link #finished} waits for one that finishes after this. */
	public static void forgetJobs() {
		FINISHED.clear();
	}

	/** The result of the first job of the type that finished since {@link #forgetJobs}, waited for two minutes. */
	public static IStatus finished(Class<?> type) throws Exception {
		for (long deadline = System.currentTimeMillis() + 120000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			synchronized (FINISHED) {
				for (IJobChangeEvent event : FINISHED) {
					if (type.isInstance(event.getJob())) {
						return event.getResult();
					}
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " finished");
	}

	private static final List<IJobChangeEvent> FINISHED = Collections.synchronizedList(new ArrayList<IJobChangeEvent>());

	static {
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				FINISHED.add(event);
			}
		});
	}

	/**
	 * A web project made as the new project wizard makes it, whose model has an entity Product (ent1) and a site view
	 * Shop (sv1) whose page Home (page1) lists the products (iu1); with a database (db1) when a type is given.
	 */
	public static IProject shop(String name, String dbType) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			return project;
		}
		Map<String, Object> db = new HashMap<String, Object>();
		if (dbType != null) {
			db.put("type", dbType);
			db.put("url", "jdbc:postgresql://127.0.0.1:5432/cyderex");
			db.put("username", "cyderex");
			db.put("password", "cyderex");
		}
		WebProjectTest.create(project, db, "en", "US");
		WebProjectTest.editModel(project, model -> model
				.replace("</DataModel>", "<Entity id='ent1' name='Product'><Attribute id='att1' name='oid' key='true' type='integer'/></Entity></DataModel>")
				.replace("</WebModel>", "<SiteView id='sv1' name='Shop' homePage='page1'><Page id='page1' name='Home'>"
						+ "<ContentUnits><IndexUnit id='iu1' name='Products' entity='ent1'/></ContentUnits></Page></SiteView></WebModel>"));
		return project;
	}

	/**
	 * The action with the given id of the context menu of the web project editor's nested graph editor of the element, as
	 * the menu opens for the elements selected in the diagram; that editor is made the active page.
	 */
	public static IAction editorAction(WebProjectEditor editor, IMFElement graph, String id, IMFElement... selected) throws Exception {
		Control control = ui(() -> {
			MFGraphEditor nested = editor.getEditor(graph);
			editor.activateEditor(nested);
			GraphicalViewer viewer = nested.getGraphicalViewer();
			List<Object> parts = new ArrayList<Object>();
			for (IMFElement element : selected) {
				parts.add(viewer.getEditPartRegistry().get(element));
			}
			viewer.setSelection(new StructuredSelection(parts));
			nested.selectionChanged(editor, viewer.getSelection());
			return viewer.getControl();
		});
		return BPMWorkbench.contextMenuAction(control, id);
	}

	/**
	 * Waits for the display thread's turns through its queue, once it has run what was queued before (a syncExec of
	 * this thread, a job's, may be run ahead of the queue): what a command or a diagram does in a later turn (a new
	 * element's direct edit, a new diagram's contents) is done, as after a user's pause.
	 */
	public static void settle() throws InterruptedException {
		for (int turn = 0; turn < 3; turn++) {
			CountDownLatch ran = new CountDownLatch(1);
			async(ran::countDown);
			ran.await(10, TimeUnit.SECONDS);
		}
	}

	/** Closes the editor without saving, once what is queued for the display thread is done (see {@link #settle}). */
	public static void close(IEditorPart editor) throws Exception {
		settle();
		ui(() -> editor.getSite().getPage().closeEditor(editor, false));
	}

	/** The model of the web project's Model.wr, read and registered behind the licence check, as its editor would. */
	public static IWebProject model(IProject project) throws Exception {
		IFile file = project.getFile("Model.wr");
		if (MFPlugin.getDefault().getModel(file) == null) {
			WebApplicationProject.registerBehindCheck(file);
		}
		return (IWebProject) MFPlugin.getDefault().getModel(file);
	}

	/** Opens the web project's Model.wr in the web project editor, its model read behind the licence check. */
	public static WebProjectEditor openWebProject(IProject project) throws Exception {
		model(project);
		IFile file = project.getFile("Model.wr");
		return ui(() -> (WebProjectEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				file, WebProjectEditor.class.getName()));
	}
}
