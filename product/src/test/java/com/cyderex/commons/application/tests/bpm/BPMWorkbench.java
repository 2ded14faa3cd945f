/*
 * Lets a JUnit test drive the Eclipse workbench as its user would, with each widget access passed
 * through the statically imported ui. The BPMPerspective rule records the active perspective,
 * switches the window to the business one for the test, and afterwards closes the page's editors
 * and shows the recorded one again. menuAction walks the window's tree of menu managers, and
 * contextMenuAction walks a control's SWT menu, to return the action behind an item. run() posts a
 * job with asyncExec and then polls from the calling thread, handing each newly shown dialog the
 * next Answer in order until the job sets its done flag.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.bpm.ui.BPMPerspectiveFactory;
import com.cyderex.commons.application.tests.webapp.WebApplicationProject;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.WidgetTestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtRunnable;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.rules.ExternalResource;

/**
 * The workbench as its user drives it, from the test thread: code on the UI thread, the actions of the window's menu
 * bar, the registered wizards, and the dialogs that a job opens, answered by pressing their buttons.
 */
public final class BPMWorkbench {

	private BPMWorkbench() {
	}

	/**
	 * PlatformUI's getActiveWorkbenchWindow answers null when no window is active, so callers that
	 * chain getActivePage() on the result need a window to be active.
	 */
	public static IWorkbenchWindow window() throws Exception {
		return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}

	/**
	 * The Business Modeling perspective (as Window > Perspective opens it) during each test of the class that holds this
	 * rule; once the test is over, the editors it opened are closed and the window shows its perspective before it.
	 */
	public static final class BPMPerspective extends ExternalResource {

		/**
		 * Read in before() and shown again by after().
		 */
		private String previous;

		/** The window's page, in the Business Modeling perspective. */
		public IWorkbenchPage page;

		/**
		 * Opens the process in its editor behind the licence check: its model read and registered first, as the editor's
		 * createModel does but without its load check, so that the editor finds it and opens the process.
		 */
		public MFMultiEditor openBehindCheck(IFile process) throws Exception {
			// Must come before openEditor, since the editor looks for the model registered here;
			// "bpm" is the same key the tests pass to MFUIRegistry.getModelPersister.
			WebApplicationProject.registerBehindCheck(process, "bpm");
			// The cast assumes the editor registered for the file is an MFMultiEditor, and throws
			// ClassCastException otherwise.
			return (MFMultiEditor) ui(() -> IDE.openEditor(page, process));
		}

		@Override
		protected void before() throws Exception {
			// Read before switching, so that after() has something to return to; this needs the
			// window to have an active page with a perspective.
			previous = ui(() -> window().getActivePage().getPerspective().getId());
			// showPerspective answers the page now showing the perspective, which the tests and
			// after() use.
			page = ui(() -> PlatformUI.getWorkbench().showPerspective(BPMPerspectiveFactory.PERSPECTIVE_ID, window()));
		}

		@Override
		protected void after() {
			// after() cannot declare checked exceptions, so a failure to restore is rethrown
			// unchecked and still fails the test.
			try {
				ui(() -> {
					// false closes without the save prompt, so unsaved test edits are dropped and
					// no dialog waits for an answer.
					page.closeAllEditors(false);
					return PlatformUI.getWorkbench().showPerspective(previous, window());
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The action of the menu bar's item at the path (menu ids, then the action's id), as an action set adds it. */
	public static IAction menuAction(String path) throws Exception {
		return ui(() -> {
			// Starts from the root menu manager of the window's action bars, which is where action
			// sets contribute.
			IContributionItem item = ((WorkbenchWindow) window()).getActionBars().getMenuManager();
			// Each id goes one level down, so "file/new/act" finds "file" in the root, "new" in
			// that menu and "act" in that one; once an item is not a menu manager, item becomes
			// null and stays null.
			for (String id : path.split("/")) {
				item = item instanceof IMenuManager ? ((IMenuManager) item).find(id) : null;
				// Action set contributions come wrapped in SubContributionItem, possibly several
				// times, so the real item is unwrapped; without this the check below would reject
				// every action set item.
				while (item instanceof SubContributionItem) {
					item = ((SubContributionItem) item).getInnerItem();
				}
			}
			// A path that ends on a sub-menu, or on nothing, is rejected here as well.
			if (!(item instanceof ActionContributionItem)) {
				throw new AssertionError("no menu item " + path);
			}
			return ((ActionContributionItem) item).getAction();
		});
	}

	/**
	 * The action of the item of the label (or the action's id) in the context menu of the control (in a sub-menu too), as
	 * the menu shows it for the control's selection.
	 */
	public static IAction contextMenuAction(Control control, String label) throws Exception {
		return ui(() -> {
			// control.getMenu() is null for a control without a context menu, and find would then
			// throw a NullPointerException.
			IAction action = find(control.getMenu(), label);
			if (action == null) {
				throw new AssertionError("no item " + label + " in the context menu");
			}
			return action;
		});
	}

	private static IAction find(Menu menu, String label) {
		// Firing SWT.Show runs the menu's show listeners, which fill it for the current selection
		// as opening it does, so the items read below are current.
		menu.notifyListeners(SWT.Show, new Event());
		try {
			// Depth-first: an item in an earlier item's sub-menu is found before a later top-level
			// item with the same label.
			for (MenuItem item : menu.getItems()) {
				// The comparison is exact, so unlike button() no mnemonic is stripped from the
				// action's text.
				if (item.getData() instanceof ActionContributionItem && (label.equals(((ActionContributionItem) item.getData()).getAction().getText())
						|| label.equals(((ActionContributionItem) item.getData()).getAction().getId()))) {
					return ((ActionContributionItem) item.getData()).getAction();
				}
				// The recursive call sends Show and Hide to the sub-menu as well.
				IAction action = item.getMenu() != null ? find(item.getMenu(), label) : null;
				if (action != null) {
					return action;
				}
			}
			return null;
		} finally {
			// In finally, so each Show is paired with a Hide even when a match returns early or
			// something throws.
			menu.notifyListeners(SWT.Hide, new Event());
		}
	}

	/** The editor of the file, once it has opened (within 20 s). */
	public static IEditorPart editor(IFile file) throws Exception {
		// 100 polls 200 ms apart make up the 20 s.
		for (int i = 0; i < 100; i++) {
			// FileEditorInput equality goes by its file, so a new input finds the editor already
			// open on it.
			IEditorPart editor = ui(() -> window().getActivePage().findEditor(new FileEditorInput(file)));
			if (editor != null) {
				return editor;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no editor opened " + file);
	}

	/** Opens the wizard of the registry (File > New, Import or Export) on the selection, without waiting for it. */
	public static WizardDialog openWizard(IWizardRegistry registry, String id, IStructuredSelection selection) throws Exception {
		return ui(() -> {
			// An unknown id makes findWizard answer null and this line throw; createWizard makes a
			// new wizard each time.
			IWorkbenchWizard wizard = registry.findWizard(id).createWizard();
			wizard.init(PlatformUI.getWorkbench(), selection);
			WizardDialog dialog = new WizardDialog(window().getShell(), wizard);
			// With blocking on, open() would run the dialog's modal loop and return only once the
			// dialog closed.
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	/** What the test does in a dialog that the job opens. */
	public interface Answer {
		/**
		 * Called from run's scan with the shell of a newly seen dialog, one answer per dialog, in
		 * the order the dialogs appear.
		 */
		void to(Shell dialog) throws Exception;
	}

	/** Clicks the button of the label (without its mnemonic) in the shell; the button must be enabled. */
	public static void click(Shell shell, String label) {
		// The listeners run synchronously, so if they open a modal dialog this call returns only
		// once that dialog closes; press avoids that.
		button(shell, label).notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the button of the label, as a click does later, so that a dialog it opens is answered in turn. */
	public static Answer press(String label) {
		return dialog -> {
			// Looked up now, while the dialog is open, so a missing or disabled button fails the
			// scan at once.
			Button button = button(dialog, label);
			// The asyncExec lets the answer return and the scan finish; the click then runs from
			// the event loop, and any dialog it opens is answered by a later scan.
			dialog.getDisplay().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
		};
	}

	private static Button button(Shell shell, String label) {
		for (Widget widget : WidgetTestHelper.findWidget(Button.class, shell, null)) {
			Button button = (Button) widget;
			// Mnemonic markers are removed, so "&OK" matches "OK"; the first enabled match in
			// findWidget's order wins, and disabled buttons are passed over.
			if (button.getText().replace("&", "").equals(label) && button.isEnabled()) {
				return button;
			}
		}
		throw new AssertionError("no enabled button " + label + " in " + shell.getText());
	}

	/**
	 * Runs the job on the UI thread, as a click does, and answers each dialog it opens meanwhile with the next answer.
	 * A dialog beyond the answers is closed and fails the test, as does a job that runs on after a minute.
	 */
	public static void run(SwtRunnable<Exception> job, Answer... answers) throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Shells already open, such as the workbench window, are never taken for the job's
		// dialogs; the set also grows as each dialog is handled, so none is answered twice.
		Set<Shell> before = new HashSet<Shell>(Arrays.asList(ui(() -> display.getShells())));
		// done and failure are written by the job and read by the polling loop on another thread,
		// hence the atomic holders.
		AtomicBoolean done = new AtomicBoolean();
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		// Consumed from the front; what remains at the end are answers whose dialogs never opened.
		List<Answer> left = new ArrayList<Answer>(Arrays.asList(answers));
		// Titles of the dialogs that showed up after the answers had run out.
		List<String> unexpected = new ArrayList<String>();
		// asyncExec returns at once, so the job runs later from the display's event loop, as a
		// click's handler would.
		display.asyncExec(() -> {
			try {
				job.run();
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				// Set in finally so that the polling stops after a failure too.
				done.set(true);
			}
		});
		Callable<Object> answer = () -> {
			// Skipped are known shells, hidden ones, and shells whose data is not a JFace Dialog,
			// since a JFace window stores itself as its shell's data.
			for (Shell shell : display.getShells()) {
				// the progress dialogs (of a job, of a wait for a job) close by themselves
				if (before.contains(shell) || !shell.isVisible() || !(shell.getData() instanceof Dialog)
						|| shell.getData() instanceof ProgressMonitorDialog
						|| shell.getData().getClass().getName().startsWith("org.eclipse.ui.internal.progress.")) {
					continue;
				}
				// Marked as seen before it is answered, so a dialog that stays open for a while
				// (press clicks only later) is not answered again by the next scan.
				before.add(shell);
				if (left.isEmpty()) {
					unexpected.add(shell.getText());
					// Closing an unplanned dialog lets the job go on, so the test reports the
					// dialog instead of running into the timeout.
					shell.close();
				} else {
					// remove(0) hands out answers first in, first out: with press("Yes"),
					// press("OK") the first new dialog gets Yes and the second gets OK.
					left.remove(0).to(shell);
				}
			}
			return null;
		};
		// The deadline is checked before each scan and the done flag after each sleep, so there
		// are at most about 300 scans 200 ms apart.
		for (long end = System.currentTimeMillis() + 60000; !done.get(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				fail("the job still runs after 60 s");
			}
			ui(answer);
		}
		// a dialog opened at the job's end
		ui(answer);
		// The job's own failure is reported before the dialog checks, with the original throwable
		// as the cause.
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
		// Comparing lists rather than counts puts the unexpected dialogs' titles into the failure
		// message.
		assertEquals("unexpected dialogs", new ArrayList<String>(), unexpected);
		// Answers left over mean that the job finished before opening as many dialogs as the test
		// expected.
		assertEquals("dialogs not opened", 0, left.size());
	}
}
