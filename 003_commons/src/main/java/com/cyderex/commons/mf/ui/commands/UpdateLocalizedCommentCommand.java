/*
 * Undoable command that sets the text of a localized comment element under a model element. It
 * attaches the element when it is detached, or queues its deletion when the new text is blank and
 * empty nodes are not kept. The subclass supplies the comment node, plus the element and parent to
 * attach, through getNewLocalizedComment, which canExecute reaches via compute. execute runs each
 * operation while recording it in paired redo and undo lists, then adds the operations produced by
 * the model updater. undo and redo replay those lists.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetTextMFOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class UpdateLocalizedCommentCommand extends AbstractMFCommand {

    private final IMFElement element;

    private final String contentElementXPath;

    /**
     * Parent that nodeToAdd is attached to when nodeToAdd has no parent; taken from the subclass's
     * NewCommentNode.
     */
    private IMFElement parentNodeToAdd;

    private IMFElement nodeToAdd;

    private IMFElement textNode;

    private boolean computed;

    /**
     * True when executing would alter the model; canExecute returns it.
     */
    protected boolean changed;

    /**
     * When true, a blank text keeps or creates the comment element instead of deleting it.
     */
    protected final boolean leaveEmptyNode;

    private final String newText;

    private String oldText;

    /**
     * Most undo entries are inserted at the front, so replaying the list from start to end reverts
     * the latest steps first.
     */
    private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();

    private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

    public UpdateLocalizedCommentCommand(IMFElement element, String newText, String contentElementXPath,
            boolean leaveEmptyNode) {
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

    /**
     * changed becomes true when the text would differ, or when no element matches
     * contentElementXPath and empty nodes must be kept; oldText is captured here so undo can
     * restore it.
     */
    private final void compute() {
        changed = StringUtils.isBlank(newText) && textNode != null;

        textNode = element.selectSingleElement(contentElementXPath);

        if (textNode == null) {
            changed |= leaveEmptyNode;
        }

        // the subclass supplies the comment node, plus the element (and its parent) to add if missing
        NewCommentNode newLocalizedComment = getNewLocalizedComment();
        textNode = newLocalizedComment.commentNode;
        nodeToAdd = newLocalizedComment.elementToAdd;
        parentNodeToAdd = newLocalizedComment.parentElementToAdd;

        oldText = textNode.getText();

        // newText must not be null, since equals is called on it.
        changed |= !newText.equals(oldText);
    }

    protected abstract NewCommentNode getNewLocalizedComment();

    @Override
    public void execute() {
        MFUpdater updater = element.getRootElement().getModelUpdater();
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

        // Reads as "proceed unless the text is blank and empty nodes are dropped"; for example
        // newText "  " with leaveEmptyNode false takes the delete branch.
        if (!(StringUtils.isBlank(newText) && !leaveEmptyNode)) {
            // A node without a parent is detached, so it is attached first, and its undo is the
            // matching delete.
            if (nodeToAdd.getParentElement() == null) {
                AddChildMFOperation addOperation = new AddChildMFOperation(nodeToAdd, parentNodeToAdd, null,
                        getRootElement());
                redoOperations.add(addOperation);
                undoOperations.add(new DeleteMFOperation(nodeToAdd, getRootElement()));
                addOperation.execute();

                updater.added(nodeToAdd, getClass(), debugInfo);
            }

            // Whitespace is preserved for any non-empty text; an empty text passes null for the
            // attribute.
            setAttribute(textNode, "xml:space", !StringUtils.isEmpty(newText) ? "preserve" : null);
            SetTextMFOperation setTextMFOperation = new SetTextMFOperation(textNode, newText, getRootElement());
            redoOperations.add(setTextMFOperation);
            // Inserted at the front so the old text is restored before the attached node is
            // deleted.
            undoOperations.add(0, new SetTextMFOperation(textNode, oldText, getRootElement()));
            setTextMFOperation.execute();

            updater.prepareToPostUpdate(textNode.getParentElement(), getClass(), debugInfo);
        } else {
            // a blank text removes the comment element, unless empty nodes must be kept
            if (nodeToAdd.getParentElement() != null) {
                updater.prepareToDelete(nodeToAdd, getClass(), debugInfo);
            }
        }

        // The updater applies its queued post-update and delete work and returns its own
        // operations; its undo operations go first so they are reverted before this command's own.
        RedoUndoOperations undoRedoOperations = updater.update(true);
        redoOperations.addAll(undoRedoOperations.getRedoOperations());
        undoOperations.addAll(0, undoRedoOperations.getUndoOperations());

        endOperationSession();

        // reveal only when at least one operation was recorded.
        if (!redoOperations.isEmpty()) {
            reveal(element);
        }
    }

    @Override
    public void undo() {
        executeOperations(undoOperations);

        endOperationSession();

        if (!undoOperations.isEmpty()) {
            reveal(element);
        }
    }

    @Override
    public void redo() {

        executeOperations(redoOperations);

        endOperationSession();

        if (!redoOperations.isEmpty()) {
            reveal(element);
        }
    }
}
