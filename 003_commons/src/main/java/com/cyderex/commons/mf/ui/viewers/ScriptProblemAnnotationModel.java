/*
 * Narrows a file's marker annotations to the script problems of one script slot, so a viewer
 * showing that slot's script gets only its own problem annotations.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.core.resources.IResourceSlot;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * An extension of ResourceMarkerAnnotationModel which keeps only ScriptProblem 
 * markers whose fragment matches the key of a given script slot.
 * 
 */
class ScriptProblemAnnotationModel extends ResourceMarkerAnnotationModel {

	private final String fragmentKey;

	public ScriptProblemAnnotationModel(IFile parentFile, IResourceSlot scriptSlot) {
		super(parentFile);
		// The key is read once, so it stays fixed for the life of the model.
		fragmentKey = scriptSlot.getFragmentKey();
	}

	@Override
	protected boolean isAcceptable(IMarker marker) {
		if (super.isAcceptable(marker)) {
			try {
				if (marker.isSubtypeOf("com.cyderex.commons.mf.ui.scriptProblem")
						&& marker.getAttribute("fragment", "").equals(fragmentKey)) {
					return true;
				}
				return false;
			} catch (CoreException e) {
				// A marker that can no longer be queried is logged and then rejected by the final
				// return.
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
		return false;
	}
}
