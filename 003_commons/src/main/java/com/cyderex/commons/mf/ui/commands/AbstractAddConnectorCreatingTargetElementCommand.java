/*
 * Adds a connector that starts at a source element and, when a creation helper is set, first
 * creates a new target element for it, keeping every model change so that it can be undone and
 * redone. canStart caches the source model. canComplete works out the target figure's content-pane
 * offset and asks the viewer, the helper and the subclass whether the target is acceptable.
 * execute then places the new target at the cursor location minus that offset, builds the
 * connector through the subclass, adds it under the source and runs the model updater. undo and
 * redo replay the collected operations.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

/**
 * GEF Command which is useful to create a connector plus its target element.
 * The element is created with the {@link IMFCreationCommandHelper}
 */
public abstract class AbstractAddConnectorCreatingTargetElementCommand
		extends
			ConnectionCommand {

	/**
	 * Collects, in order, the helper's creation operations, the connector's add/delete pair and
	 * the operations returned by the model updater; undo and redo replay all of them.
	 */
	private final RedoUndoOperations operations = new RedoUndoOperations();
	private IMFElement newConnector;
	private final Class<? extends IMFElement> publicType;
	/**
	 * Set only by canStart, so canStart must have run before execute, undo or canComplete's
	 * subclass check can use it.
	 */
	private IMFElement sourceModel;
	private final String elementLabel;
	private IMFCreationCommandHelper creationCommandHelper;
	/**
	 * Once execute has created a target, getTargetModel returns this element instead of the target
	 * under the pointer.
	 */
	private IMFElement newTargetElement;
	/**
	 * Recomputed by every canComplete call and left null when the figure lookup fails.
	 */
	private Point offset;

	public AbstractAddConnectorCreatingTargetElementCommand(
			Class<? extends IMFElement> publicType, String elementLabel,
			 String modelId) {
		super(modelId);
		this.publicType = publicType;
		Assert.isNotNull(publicType);
		this.elementLabel = StringUtils.defaultString(elementLabel);
	}

	public final String getElementLabel() {
		return elementLabel;
	}

	/**
	 * Set the {@link IMFCreationCommandHelper}
	 */
	public void setCreationCommandHelper(
			IMFCreationCommandHelper creationCommandHelper) {
		this.creationCommandHelper = creationCommandHelper;
	}

	/**
	 * Get the {@link IMFCreationCommandHelper}
	 */
	public final IMFCreationCommandHelper getCreationCommandHelper() {
		return creationCommandHelper;
	}

	protected final Class<? extends IMFElement> getPublicType() {
		return publicType;
	}

	/**
	 * Check if the command can start on selected object.
	 * 
	 * @see #computeCanStart(IMFElement) for a protected method which extends
	 *      this one.
	 */
	@Override
	public final boolean canStart() {
		sourceModel = getSourceModel();
		return computeCanStart(sourceModel);
	}

	/**
	 * Extended method used to override the default implementation of
	 * {@link #canStart()} to do additional checks.
	 * 
	 * @param sourceModel
	 *            the source model
	 */
	protected boolean computeCanStart(IMFElement sourceModel) {
		return true;
	}

	/**
	 * Checks if the current command can be completed on the current target.
	 * The target figure offset is computed, the creation helper (if any) must
	 * accept the target and {@link #computeCanComplete(IMFElement, IMFElement)}
	 * is consulted.
	 * 
	 * @return
	 * 		<code>true</code> when the command can be complete
	 */
	@Override
	public final boolean canComplete() {
		// Cleared first so that a failed computation cannot leave behind the offset from an
		// earlier target.
		offset = null;
		EditPart target = getTarget();
		if (target instanceof GraphicalEditPart) {
			setEditPartViewer(((GraphicalEditPart) target).getViewer());
		}
		if (!(getEditPartViewer() instanceof MFScrollingGraphicalViewer)) {
			return false;
		}
		try {
			// A failed cast to IMFFigure or a missing figure or content pane throws here, and any
			// Throwable makes the target unacceptable.
			IMFFigure figure = (IMFFigure) getTarget().getFigure();
			IFigure contentPane = figure.getContentPane();
			// The offset is the content pane's top-left minus the figure's top-left, plus the
			// pane's left and top insets: a figure at (100,50) with its pane at (110,70) and
			// insets left 4, top 2 gives (14,22).
			offset = contentPane.getBounds().getTopLeft().getCopy()
					.translate(figure.getBounds().getTopLeft().getCopy()
							.negate()).getCopy();
			Insets insets = contentPane.getInsets();
			offset.translate(insets.left, insets.top);
		} catch (Throwable e) {
			return false;
		}
		IMFElement targetElement = getTargetModel();
		// Without a helper no target is created, so only the subclass check decides.
		if (creationCommandHelper != null
				&& !creationCommandHelper.canAddTo(targetElement)) {
			return false;
		}
		return computeCanComplete(sourceModel, targetElement);
	}
	
	protected abstract boolean computeCanComplete(IMFElement sourceModel, IMFElement targetModel);

	/**
	 * Creates the new connector. The modification on mf will be applied
	 * internally
	 */
	public abstract IMFElement createConnectorElement(IMFElement source,
			IMFRootElement rootElement);

	/**
	 * Fill the new element after its creation.
	 * 
	 */
	protected void fillNewElement(IMFElement newConnector) {
	}
	
	@Override
	public final IMFElement getTargetModel() {
		if (newTargetElement != null) {
			return newTargetElement;
		}
		return super.getTargetModel();
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

		setRootElement(sourceModel.getRootElement());
		IMFElement parentTargetElement = getTargetModel();
		if (creationCommandHelper != null) {
			MFScrollingGraphicalViewer graphicalViewer = 
					(MFScrollingGraphicalViewer) getEditPartViewer();
			// The cursor position is taken relative to the parent target's edit part and copied,
			// so the translate below never changes the point that was returned.
			Point location = 
					MFScrollingGraphicalViewer.getCursorLocation(
							graphicalViewer, 
							graphicalViewer.getEditPartRegistry().get(parentTargetElement));
			location = location.getCopy();
			if (offset != null) {
				// With a cursor at (200,120) and an offset of (14,22), the helper receives
				// (186,98).
				location.translate(offset.getCopy().negate());
			}
			creationCommandHelper.setLocation(location);
			newTargetElement = creationCommandHelper.executeCreation(
					parentTargetElement, null, null, operations);
		}
		newConnector = createConnectorElement(sourceModel, getRootElement());
		fillNewElement(newConnector);
		// The add is run at once; the matching delete is kept as its undo.
		IMFOperation addOp = new AddChildMFOperation(
				newConnector, sourceModel, null, getRootElement());
		addOp.execute();
		IMFOperation delOp = new DeleteMFOperation(newConnector, getRootElement());
		operations.addRedoOperation(addOp);
		operations.addUndoOperation(delOp);
		MFUpdater updater = getSourceModel().getRootElement()
				.getModelUpdater();
		updater.added(newConnector, getClass(),
				debugInfo);
		// The updater returns follow-up changes, which are appended so that undo and redo include
		// them.
		RedoUndoOperations undoRedoOperations = updater.update(false);
		operations.addAll(undoRedoOperations);
		endOperationSession();
		setLabel(new StringBuilder("Add ").append(elementLabel).toString());
		// Direct editing goes to the new target when one exists and is allowed, otherwise to the
		// connector.
		if (newTargetElement != null
				&& isEnableDirectEdit(newTargetElement)) {
			directEdit(newTargetElement);
		} else if (isEnableDirectEdit(newConnector)) {
			directEdit(newConnector);
		}
		
	}

	protected boolean isEnableDirectEdit(IMFElement newElement) {
		return true;
	}

	@Override
	public final void undo() {
		if (operations != null && !operations.isEmpty()) {
			operations.executeUndoOperations();
		}
		endOperationSession();
		select(sourceModel);
	}

	@Override
	public final void redo() {

		if (operations != null && !operations.isEmpty()) {
			operations.executeRedoOperations();
		}
		endOperationSession();
		if (newTargetElement != null) {
			select(newTargetElement);
		} else {
			select(newConnector);
		}
	}

	@Override
	public void setEditor(MFGraphEditor editor) {
		super.setEditor(editor);
		// The editor reaches the helper only if the helper was set before this call.
		if (creationCommandHelper != null) {
			creationCommandHelper.setEditor(editor);
		}
	}

}
