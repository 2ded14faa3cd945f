/*
 * Resource delta visitor that, for each file whose markers changed, runs a runnable synchronously
 * on the display thread. That runnable adds the warning layers matching the file to a list that is
 * shared with the listener which started the visit. Returning true descends further into the
 * delta, and false stops at that branch.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

class MFMultiEditorDeltaVisitor implements IResourceDeltaVisitor {

	/**
	 * Read by the reload runnable to reach the listener's process method.
	 */
	final MFMultiEditorResourceListener listener;
	/**
	 * The list comes from the listener's resourceChanged call and is filled on the UI thread.
	 */
	private final List warningLayerToReload;

	MFMultiEditorDeltaVisitor(MFMultiEditorResourceListener listener, List warningLayerToReload) {
		this.listener = listener;
		this.warningLayerToReload = warningLayerToReload;
	}

	public boolean visit(final IResourceDelta delta) throws CoreException {
		try {
			if (delta == null)
				return true;
			
			int flags = delta.getFlags();
			// Only marker changes count; other resources are passed over, but their children are
			// still visited.
			if ((flags & IResourceDelta.MARKERS) == 0)
				return true;

			IResource resource = delta.getResource();
			if (!(resource instanceof IFile))
				return true;
			
			final IFile file = (IFile) resource;
			// syncExec blocks until the UI thread has added the layers, so the list is complete
			// when accept returns.
			Display.getDefault().syncExec(
					new MFMultiEditorReloadRunnable(this, file,
							warningLayerToReload));

			return false;
		}
		catch (Throwable e) {
			// An error is logged and only this branch of the delta is skipped.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return false;
		}
	}
}
