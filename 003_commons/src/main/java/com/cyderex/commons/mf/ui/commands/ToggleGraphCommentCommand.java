/*
 * Shows or hides a graph comment for an element, and creates the comment node when it is shown and
 * none exists yet. The constructor compares the element's current show-comment flag with the
 * requested value and may build the new comment node. execute sets the flag and the comment's
 * position attributes through the updater, attaches the new node and records redo and undo
 * operations; redo and undo replay those and attach or detach the node. Subclasses choose how the
 * comment node is built.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;

public abstract class ToggleGraphCommentCommand extends AbstractMFCommand {

	/**
	 * Offset added to the provider's location; for example a base point (100, 100) places the
	 * comment at (150, 80).
	 */
	private static final Point DELTA_LOCATION = new Point(50, -20);

	private final IMFElement element;

	private List<IMFOperation> undoOperations;

	private List<IMFOperation> redoOperations;

	private final boolean newValue;

	private final boolean changeShowComment;

	private final LocationProvider locationProvider;

	private final NewCommentNode newCommentNode;

	public ToggleGraphCommentCommand(IMFElement element, boolean newValue, String commentXPath, LocationProvider locationProvider) {
		super(element);
		this.element = element;
		this.newValue = newValue;
		this.locationProvider = locationProvider;
		// True when the current flag, read as "true" or anything else, differs from the requested
		// value; for example "true" with newValue false gives true, while a missing flag with
		// newValue false gives false.
		this.changeShowComment = "true".equals(element.valueOf("@"
				+ AbstractMFClipboardHandler.SHOW_COMMENT_ATTRIBUTE.getAttributeName())) ^ newValue;
		IMFElement oldComment = element.selectSingleElement(commentXPath);
		// A node is built only when showing and no comment matches commentXPath; it is built once
		// here so redo can attach the same node again.
		if (newValue && oldComment == null) {
			newCommentNode = createCommentNode(element);
		} else {
			newCommentNode = null;
		}
	}

	protected abstract NewCommentNode createCommentNode(IMFElement element);

	@Override
	public void execute() {
		MFUpdater updater = getRootElement().getModelUpdater();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

		if (changeShowComment) {
			updater.prepareToSetAttribute(element, AbstractMFClipboardHandler.SHOW_COMMENT_ATTRIBUTE.getAttributeName(),
					newValue ? "true" : null, getClass(), debugInfo);
			Point location = locationProvider.getGraphCommentLocation();
			if (location == null) {
				// A null location from the provider falls back to the origin, so the comment lands
				// at (50, -20).
				location = new Point();
			}
			location.translate(DELTA_LOCATION);
			// Position attributes are written only when blank, so a comment that already has a
			// position keeps it.
			if (StringUtils.isBlank(element
					.valueOf("@" + AbstractMFClipboardHandler.SHOW_COMMENT_LOC_X.getAttributeName()))) {
				updater.prepareToSetAttribute(element, AbstractMFClipboardHandler.SHOW_COMMENT_LOC_X.getAttributeName(),
						Integer.toString(location.x), getClass(), debugInfo);
			}
			if (StringUtils.isBlank(element
					.valueOf("@" + AbstractMFClipboardHandler.SHOW_COMMENT_LOC_Y.getAttributeName()))) {
				updater.prepareToSetAttribute(element, AbstractMFClipboardHandler.SHOW_COMMENT_LOC_Y.getAttributeName(),
						Integer.toString(location.y), getClass(), debugInfo);
			}
		}
		if (newCommentNode != null) {
			// The node is attached directly and then reported to the updater as added.
			newCommentNode.parentElementToAdd.addChild(newCommentNode.elementToAdd, null);
			updater.added(newCommentNode.elementToAdd, getClass(), debugInfo);
		}
		RedoUndoOperations undoRedoOperations = updater.update(false);
		redoOperations = undoRedoOperations.getRedoOperations();
		undoOperations = undoRedoOperations.getUndoOperations();
		endOperationSession();
	}

	@Override
	public final void redo() {
		// The same node is reattached first, then the recorded operations are replayed, in the
		// same order as execute.
		if (newCommentNode != null) {
			newCommentNode.parentElementToAdd.addChild(newCommentNode.elementToAdd, null);
		}
		executeOperations(redoOperations);
		endOperationSession();
	}

	@Override
	public final void undo() {
		executeOperations(undoOperations);
		// The node is detached only if the undo operations left it attached to a parent.
		if (newCommentNode != null && newCommentNode.elementToAdd.getParentElement() != null) {
			((MFElement) newCommentNode.elementToAdd.getParentElement())
					.removeChild(newCommentNode.elementToAdd);
		}
		endOperationSession();
	}

	@Override
	public final boolean canExecute() {
		// False only when the flag already has the requested value and no comment node needs
		// adding.
		if (!changeShowComment && newCommentNode == null) {
			return false;
		}
		return true;
	}

	/**
	 * Supplies the base point for a new comment's position; a null result means the origin.
	 */
	public interface LocationProvider {
		public Point getGraphCommentLocation();

	}

}
