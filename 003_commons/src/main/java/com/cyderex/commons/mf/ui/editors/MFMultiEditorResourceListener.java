/*
 * Workspace change listener for one multi-editor. While the editor's flag allows it, it walks each
 * delta for files with changed markers and collects the matching warning layers from all the
 * editor's graph viewers. It then asks the editor to refresh that collected set once per event.
 * Because the layers are gathered in one list, a layer matched by several files is refreshed only
 * once.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;

class MFMultiEditorResourceListener implements IResourceChangeListener {
	final MFMultiEditor editor;

	MFMultiEditorResourceListener(MFMultiEditor editor) {
		this.editor = editor;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		// The flag is read on every event; while it is false, events are ignored.
		if (!editor.enableApplyGraphEditorWarningChanges)
			return;
		
		IResourceDelta eventDelta = event.getDelta();
		// Some event types carry no delta, so there is nothing to walk.
		if (eventDelta == null)
			return;
		
		try {
			List<MFWarningLayer> warningLayerToReload = new ArrayList<MFWarningLayer>();
			eventDelta.accept(new MFMultiEditorDeltaVisitor(this, warningLayerToReload));
			// The editor is called only when at least one layer matched.
			if (!warningLayerToReload.isEmpty())
				editor.refreshWarningLayerInfoSet(warningLayerToReload);
		}
		catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
	}

	final void process(IFile file, List<MFWarningLayer> warningLayerToReload) {
		for (MFGraphEditor graphEditor : editor.getGraphEditorList()) {
			MFScrollingGraphicalViewer scrollingGraphicalViewer = graphEditor.getGraphicalViewer();
			for (MFWarningLayer warningLayer : scrollingGraphicalViewer.getWarningLayers()) {
				MFWarningLayerHelper.IWarningFileFilter fileFilter = warningLayer.getWarningFileFilter();
				// Layers without a file filter never reload, and the contains check keeps each
				// layer in the list once.
				if (fileFilter != null && fileFilter.accept(file) && !warningLayerToReload.contains(warningLayer))
					warningLayerToReload.add(warningLayer);
			}
		}
	}
}
