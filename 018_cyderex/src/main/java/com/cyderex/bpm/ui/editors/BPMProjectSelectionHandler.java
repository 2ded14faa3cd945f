/*
 * Supplies BPM settings to the graph editor's selection handling: work-area insets, a
 * zoom-to-rectangle offset, and no change of graph input on selection. A zoom listener, registered
 * in configureZoomManager and removed in dispose, keeps lane headers aligned, so configure must
 * come before dispose. When the selection is a single BPM project, deleting it is redirected to
 * the workbench delete-resource action on the project's file.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.figures.BPMFigureHelper;
import com.cyderex.bpm.ui.figures.LaneFigure;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.actions.DeleteResourceAction;

/**
 * Handles the selection in the BPM editor.
 */
public class BPMProjectSelectionHandler extends AbstractBPMSelectionHandler {

	/**
	 * Both fields are set together in configureZoomManager and are read again only in dispose, to
	 * remove the listener.
	 */
	private ZoomManager zoomManager;
	private ZoomListener zoomListener;

	@Override
	public IMFElement computeNewGraphEditorInputElement(IMFElement selectedElement, IMFElement currentGraphEditorInput, IMFRootElement root) {
		return null;
	}

	@Override
	public Insets createWorkAreaInsets() {
		// A uniform inset of 75 on every side.
		return new Insets(75);
	}


	@Override
	public void configureZoomManager(ZoomManager zoomManager, final MFGraphEditor graphEditor) {
		super.configureZoomManager(zoomManager, graphEditor);
		this.zoomManager = zoomManager;
		zoomListener = new ZoomListener() {
			public void zoomChanged(double zoom) {
				try{
					// On each zoom change, every lane figure under the root figure is collected
					// and realigned to its left header for the new zoom. Errors are logged, so
					// they do not propagate into the zoom manager.
					GraphicalEditPart rootEditPart = (GraphicalEditPart) graphEditor.getMFScrollingGraphicalViewer().getRootEditPart();
					IFigure figure = rootEditPart.getFigure();
					Set<LaneFigure> figures = new HashSet<LaneFigure>();
					BPMFigureHelper.findLaneFigures(figure, figures);
					for (LaneFigure laneFigure : figures) {
						laneFigure.alignToLeftHeader(zoom);
					}
				}catch(Throwable th){
		      WRUIStartupPlugin.logException(th, "com.cyderex.bpm.ui");
				}
			}
		};
		zoomManager.addZoomListener(zoomListener);
	}

	@Override
	public void dispose(MFGraphEditor graphEditor) {
		// A non-null listener shows that configureZoomManager has run, which also means
		// zoomManager has been set.
		if (zoomListener != null) {
			zoomManager.removeZoomListener(zoomListener);
		}
		super.dispose(graphEditor);
	}

	@Override
	public Point getZoomToRectangleOffset() {
		return new Point(100, 60);
	}

	/**
	 * Returns the BPM project associated with the current selection. 
	 * It returns null if the current selection does not contain a
	 * {@link IBPMProject}.
	 *  
	 * @param selectedObjects current selection.
	 * @return BPM project. Could be null.
	 */
	private static final IBPMProject extractBPMProject(List selectedObjects) {
		// Only a selection of exactly one object qualifies. An edit part is replaced by its model
		// before the type check, so both a part and a raw model are accepted.
		if (selectedObjects != null && selectedObjects.size() == 1) {
			Object obj = selectedObjects.get(0);
			if (obj instanceof EditPart) {
				obj = ((EditPart)obj).getModel();
			}
			if (obj instanceof IBPMProject) {
				return (IBPMProject) obj;
			}
			return null;
		}
		return null;
	}

	public boolean performPreDeleteAction(List selectedObjects) {
		IBPMProject bpmProject = extractBPMProject(selectedObjects);
		if (bpmProject == null) {
			return false;
		}
		IFile file = MFPlugin.getDefault().getFile(bpmProject);
		if (file == null || !file.exists()) {
			return false;
		}
		// The standard delete-resource action handles confirmation and deletion of the model file,
		// given the active shell and the file as its selection.
		DeleteResourceAction deleteAction = new DeleteResourceAction(MFUIPlugin.getActiveWorkbenchShell());
		deleteAction.selectionChanged(new StructuredSelection(file));
		// The action runs only if it accepts the file selection. Returning true tells the caller
		// the delete was handled; false means it was not.
		if (deleteAction.isEnabled()) {
			deleteAction.run();
			return true;
		}
		return false;
	}

	public boolean canPerformPreDeleteAction(List selectedObjects) {
		if (extractBPMProject(selectedObjects) != null) {
			return true;
		}
		return false;
	}
}
