/*
 * Runs on the display thread and hands the changed file and the shared reload list to the
 * listener, which it reaches through the visitor. Errors are logged here, so they do not leave
 * syncExec.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.eclipse.core.resources.IFile;

class MFMultiEditorReloadRunnable implements Runnable {
	final MFMultiEditorDeltaVisitor visitor;
	private final IFile file;
	private final List warningLayerToReload;

	MFMultiEditorReloadRunnable(MFMultiEditorDeltaVisitor visitor, IFile file,
			List warningLayerToReload) {
		this.visitor = visitor;
		this.file = file;
		this.warningLayerToReload = warningLayerToReload;
	}

	public void run() {
		try {
			visitor.listener.process(file, warningLayerToReload);
		}
		catch (Throwable e) {
			Logs.logError(e,
					MFUIPlugin.getDefault().getBundle());
		}
	}
}
