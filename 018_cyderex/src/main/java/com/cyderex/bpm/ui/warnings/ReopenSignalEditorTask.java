/*
 * Reopens a given file in the signal editor from a background thread. It waits 600 milliseconds,
 * opens the editor synchronously on the UI thread and asserts that a signal editor was returned.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.ui.editors.signal.SignalEditor;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;

class ReopenSignalEditorTask implements Runnable {

	private final IFile file;

	ReopenSignalEditorTask(IFile file) {
		super();
		this.file = file;
	}

	public void run() {
		try {
			// Reopen the file in a new signal editor after a short delay
			Thread.sleep(600);
			// syncExec blocks this thread until the UI thread has opened the editor, and failures
			// there are rethrown unchecked.
			Display.getDefault().syncExec(new Runnable() {

				public void run() {
					try {
						IEditorPart editor = IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(),
								file, SignalEditor.class.getName());
						Assert.isTrue(editor instanceof SignalEditor);
					} catch (Throwable e) {
						throw new RuntimeException(e);
					}
				}
			});
		} catch (Throwable e) {
			// An interrupted sleep, or any failure from the UI runnable, surfaces as a
			// RuntimeException on this thread.
			throw new RuntimeException(e);
		}
	}
}
