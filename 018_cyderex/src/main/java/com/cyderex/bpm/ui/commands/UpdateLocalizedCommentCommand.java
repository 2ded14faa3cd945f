/*
 * Abstract undoable command that writes new text into a localized comment node under an element,
 * or removes that node when the text is blank and empty nodes are not kept. Subclasses supply the
 * text node, the node to attach and its parent through getNewLocalizedComment. canExecute computes
 * these lazily and reports whether anything would change, so it has to run before execute, which
 * reads them. Execute applies the edits directly, records matching redo and undo operations and
 * merges in what the model updater produces; undo and redo replay those lists and reveal the
 * element when they are not empty.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.SetTextMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class UpdateLocalizedCommentCommand extends AbstractMFCommand {

	private final IMFElement element;
	private final String contentElementXPath;
	private IMFElement parentNodeToAdd;
	private IMFElement nodeToAdd;
	private IMFElement textNode;
	private boolean computed;
	/**
	 * True when the new text differs from the current one, or when an absent node is to be kept as
	 * an empty node.
	 */
	protected boolean changed;
	protected final boolean leaveEmptyNode;
	private final String newText;
	private String oldText;
	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

	public UpdateLocalizedCommentCommand(
		IMFElement element, 
		String newText, 
		String contentElementXPath, 
		boolean leaveEmptyNode
		) {
		super(element);
		this.element = element;
		this.newText = newText;
		this.contentElementXPath = contentElementXPath;
		this.leaveEmptyNode = leaveEmptyNode;
	}

	@Override
	public final boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	private final void compute() {
		changed = StringUtils.isBlank(newText) && textNode != null;
		textNode = element.selectSingleElement(contentElementXPath);

		// With no existing node under the XPath, keeping an empty node counts as a change even if
		// the text matches.
		if (textNode == null) {
			changed |= leaveEmptyNode;
		}
		NewCommentNode newLocalizedComment = getNewLocalizedComment();
		textNode = newLocalizedComment.commentNode;
		nodeToAdd = newLocalizedComment.elementToAdd;
		parentNodeToAdd = newLocalizedComment.parentElementToAdd;
		// Kept so undo can restore it; newText must be non-null here because equals is called on
		// it.
		oldText = textNode.getText();
		changed |= !newText.equals(oldText);
	}

	abstract protected NewCommentNode getNewLocalizedComment();

	public void execute() {
		MFUpdater updater = element.getRootElement().getModelUpdater();
		// Blank text without leaveEmptyNode deletes the comment node through the updater, and only
		// if it is still attached; otherwise the node is attached first when detached and its text
		// is then set.
		if (StringUtils.isBlank(newText) && !leaveEmptyNode) {
			if (nodeToAdd.getParentElement() != null) {
				updater.prepareToDelete(nodeToAdd);
			}
		} else {
			if (nodeToAdd.getParentElement() == null) {
				AddChildMFOperation addOperation = new AddChildMFOperation(nodeToAdd, parentNodeToAdd, null, rootElem);
				redoOperations.add(addOperation);
				undoOperations.add(new DeleteMFOperation(nodeToAdd, rootElem));
				addOperation.execute();
				updater.added(nodeToAdd);
			}

			// Non-empty text gets xml:space set to preserve so its whitespace survives; empty text
			// passes null instead.
			setAttribute(textNode, "xml:space", !StringUtils.isEmpty(newText) ? "preserve" : null);
			SetTextMFOperation setTextMFOperation = new SetTextMFOperation(textNode, newText, rootElem);
			redoOperations.add(setTextMFOperation);
			// Inserted at the front so undo runs in reverse: the old text is restored before an
			// added node is deleted.
			undoOperations.add(0, new SetTextMFOperation(textNode, oldText, rootElem));
			setTextMFOperation.execute();
			updater.prepareToPostUpdate(textNode.getParentElement());
		}
		Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
		redoOperations.addAll(undoRedoOperations.first);
		// The updater's undo operations also go to the front, so they are undone before the direct
		// edits.
		undoOperations.addAll(0, undoRedoOperations.second);
		endOperationSession();
		if (!redoOperations.isEmpty()) {
			reveal(element);
		}
	}

	public void undo() {
		// With nothing recorded this only ends the operation session and skips the reveal.
		executeOperations(undoOperations);
		endOperationSession();
		if (!undoOperations.isEmpty()) {
			reveal(element);
		}
	}

	public void redo() {
		executeOperations(redoOperations);
		endOperationSession();
		if (!redoOperations.isEmpty()) {
			reveal(element);
		}
	}
	
}
