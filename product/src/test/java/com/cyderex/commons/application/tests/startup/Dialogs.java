/*
 * Drives workbench commands and dialogs from the test thread. Every widget access goes through
 * ui(), which runs the body on the UI thread and returns its value. execute() posts a command
 * asynchronously and hands back its FutureTask, so the test thread stays free while a modal dialog
 * is open. While the command is still running, shell() polls for the dialog by title, and the
 * lookup helpers walk that dialog's visible widget tree in pre-order to find buttons, labels and
 * fields. click(), type() and ok() then act on what was found. Finally ended() waits for the
 * handler to return.
 */
package com.cyderex.commons.application.tests.startup;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Works the workbench's commands and dialogs from the test thread, as a user does (ProductTestRunner runs the tests
 * off the UI thread, and the dialogs block the UI thread while they are open).
 */
final class Dialogs {

	private Dialogs() {
	}

	static IWorkbenchWindow window() {
		// The first workbench window; the helpers assume one is open.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	/** Executes the command through the workbench window's handler service without waiting for its dialogs. */
	static FutureTask<Object> execute(final String commandId) {
		FutureTask<Object> task = new FutureTask<Object>(() -> {
			window().getShell().forceActive();
			return window().getService(IHandlerService.class).executeCommand(commandId, null);
		});
		// asyncExec returns at once and the task runs later on the UI thread, so a dialog the
		// handler opens blocks only the UI thread, not the caller.
		PlatformUI.getWorkbench().getDisplay().asyncExec(task);
		return task;
	}

	/** Waits for the command to end and returns what its handler returned. */
	static Object ended(FutureTask<Object> command) throws Exception {
		// Throws TimeoutException if the handler has not returned within 60 s, and
		// ExecutionException wrapping whatever the handler threw.
		return command.get(60, TimeUnit.SECONDS);
	}

	/** The visible shell with this title, once it is open (at most 60 s). */
	static Shell shell(final String title) throws Exception {
		// Polls every 200 ms until the deadline; each poll scans the display's shells on the UI
		// thread.
		long deadline = System.currentTimeMillis() + 60000L;
		while (System.currentTimeMillis() < deadline) {
			Shell shell = ui(() -> {
				for (Shell s : Display.getCurrent().getShells()) {
					// Exact title match among visible shells only; the first match in getShells
					// order wins.
					if (s.isVisible() && title.equals(s.getText())) {
						return s;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no window '" + title + "' opened");
	}

	/** The titles of the visible shells. */
	static List<String> shells() throws Exception {
		return ui(() -> {
			List<String> titles = new ArrayList<String>();
			for (Shell s : Display.getCurrent().getShells()) {
				if (s.isVisible()) {
					titles.add(s.getText());
				}
			}
			return titles;
		});
	}

	/** The texts of the visible labels and text fields under the control, in the order of the widget tree. */
	static List<String> texts(Control control) throws Exception {
		// Order follows controls(): depth-first pre-order with hidden subtrees left out, so a
		// value text usually comes right after its caption label.
		return ui(() -> {
			List<String> texts = new ArrayList<String>();
			for (Control c : controls(control)) {
				if (c instanceof Label) {
					texts.add(((Label) c).getText());
				} else if (c instanceof Text) {
					texts.add(((Text) c).getText());
				}
			}
			return texts;
		});
	}

	/** The visible button with this label under the control. */
	static Button button(Control control, String label) throws Exception {
		return ui(() -> {
			for (Control c : controls(control)) {
				if (c instanceof Button && label.equals(((Button) c).getText())) {
					return (Button) c;
				}
			}
			throw new AssertionError("no button '" + label + "'");
		});
	}

	/** The visible text field that follows the label under the control. */
	static Text field(Control control, String label) throws Exception {
		return ui(() -> {
			List<Control> controls = controls(control);
			// The field is the control directly after the label in pre-order; stopping at size - 1
			// keeps i + 1 in range, and a non-Text successor fails the cast.
			for (int i = 0; i < controls.size() - 1; i++) {
				if (controls.get(i) instanceof Label && label.equals(((Label) controls.get(i)).getText())) {
					return (Text) controls.get(i + 1);
				}
			}
			throw new AssertionError("no field '" + label + "'");
		});
	}

	/** Clicks the button (a check box toggles). */
	static void click(final Button button) throws Exception {
		ui(() -> {
			// notifyListeners does not change a check box's state, so the selection is flipped
			// first and the Selection listeners then read the new value.
			if ((button.getStyle() & SWT.CHECK) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** Types the text into the field. */
	static void type(final Text field, final String text) throws Exception {
		ui(() -> {
			// setText also sends SWT.Modify, so the dialog's modify listeners react as they would
			// to typing.
			field.setText(text);
			return null;
		});
	}

	/** Opens Window > Preferences on the page of the preference registry with this id; it doesn't block. */
	static PreferenceDialog preferences(final String pageId) throws Exception {
		return ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window().getShell(), pageId, null, null);
			// A blocking open would run the dialog's event loop inside this ui() call and never
			// return to the test thread.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// its layout (which shows the page's top card) as the user sees it
			while (Display.getCurrent().readAndDispatch()) {
			}
			return dialog;
		});
	}

	/** Presses the dialog's OK button (in the preferences: Apply and Close). */
	static void ok(final Shell shell) throws Exception {
		// A preferences dialog labels its OK button from JFace resources, while other dialogs use
		// the standard OK label; the shell's data tells which label to search for.
		boolean preferences = ui(() -> shell.getData() instanceof PreferenceDialog);
		click(button(shell, preferences ? JFaceResources.getString("PreferencesDialog.okButtonLabel") : IDialogConstants.OK_LABEL));
	}

	private static List<Control> controls(Control control) {
		List<Control> controls = new ArrayList<Control>();
		// isVisible is the control's own flag, so a hidden composite drops its whole subtree.
		if (control.isVisible()) {
			controls.add(control);
			if (control instanceof Composite) {
				for (Control child : ((Composite) control).getChildren()) {
					controls.addAll(controls(child));
				}
			}
		}
		return controls;
	}
}
