package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.tools.TreeTextCellEditorLocator;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Manages direct editing of a model element shown in a tree item. This manager
 * creates the cell editor over the tree item and installs listeners on the cell
 * editor and on the edit part.
 */
public final class TreeDirectEditManager {
	/**
	 * Null whenever no editor is showing; show() creates it and bringDown() clears it.
	 */
	private TreeCellDirectEditor treeCellDirectEditor;

	/** Whether an commit or cancel is in progress */
	private boolean committing = false;

	private ICellEditorListener cellEditorListener;

	/** Whether the cell editor's value has been changed */
	private boolean dirty;

	private EditPartListener editPartListener;

	private TreeEditPart editPart;

	/**
	 * Editor type
	 */
	private Class editorType;
	
	private IMFDirectEditHandler handler;
	
	/**
	 * Starts one second in the past so the very first show() is not suppressed by the one-second
	 * guard.
	 */
	private long lastBringDownTime = System.currentTimeMillis() - 1000;
	
	/**
	 * Creates a new TreeDirectEditManager to edit the model element of the given
	 * tree edit part.
	 * 
	 * @param source
	 *            the edit part
	 * @param editorType
	 *            the editor type
	 * @param handler
	 *            the handler
	 */
	public TreeDirectEditManager(TreeEditPart source, Class editorType, IMFDirectEditHandler handler) {
		editPart = source;
		this.editorType = editorType;
		this.handler = handler;

		// create the listener that checks for value changes within the
		// cellEditor
		cellEditorListener = new ICellEditorListener() {

			// Committing also brings the editor down, whether or not a command runs.
			public void applyEditorValue() {
				TreeDirectEditManager.this.commit();
			}

			// Cancel closes the editor without executing any command.
			public void cancelEditor() {
				TreeDirectEditManager.this.bringDown();
			}

			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				TreeDirectEditManager.this.handleValueChanged();
			}
		};

		// create a listener that handles situations which invalidate all
		// editing
		editPartListener = new EditPartListener.Stub() {
			// If the edit part deactivates, the edit is dropped without a commit.
			@Override
			public void partDeactivated(EditPart editpart) {
				// if the part deactivates the edit is no longer valid
				TreeDirectEditManager.this.bringDown();
			}
		};
	}

	/**
	 * Commits the value from the cell editor to the model by executing the
	 * command of the direct edit request.
	 */
	private void commit() {
		// if this editing session is already being ended or valid state does not pass nothing to commit
		if (committing) 
			return;

		// The editor is gone or already brought down, so only the listeners are detached.
		if (treeCellDirectEditor==null || !treeCellDirectEditor.isReady()) {
			unhookListeners();
			return;
		}

		committing = true;

		try {
			// Only a changed value produces a command; an unchanged one just closes the editor.
			if (dirty) {
				EditPart ep = editPart;
				CommandStack stack = ep.getViewer().getEditDomain().getCommandStack();
				DirectEditRequest rq = treeCellDirectEditor.getDirectEditRequest();
				Command cmd = ep.getCommand(rq);
				stack.execute(cmd);
			}
		} finally {
			// Runs even if the command throws. The flag is reset only afterwards, so a commit
			// re-entered while the editor is disposed returns at once.
			bringDown();
			committing = false;
		}

	}

	/**
	 * Handle value changed in the CellEditor
	 */
	private void handleValueChanged() {
		// A change reported after bringDown only detaches listeners.
		if (treeCellDirectEditor==null || !treeCellDirectEditor.isReady()) {
			unhookListeners();
			return;
		}

		dirty = true;
		
		// reshape the cell editors size
		treeCellDirectEditor.packText();
	}

	/**
	 * Removes added listeners and feedback and brings down the cell editor.
	 */
	private void bringDown() {
		// Stamped first; show() then ignores requests for one second. Example: down at 5000 ms, a
		// show at 5600 ms is ignored, one at 6000 ms proceeds.
		lastBringDownTime = System.currentTimeMillis();
		unhookListeners();

		// Reset so the next session starts unchanged.
		dirty = false;

		if (treeCellDirectEditor==null) {
			return;
		}

		treeCellDirectEditor.bringDown();
		treeCellDirectEditor = null;
	}

	/**
	 * Shows the cell editor over the tree item of the edit part, if the tree
	 * has the focus and the handler enables editing of the model element, then
	 * shows the source feedback and registers the listeners.
	 */
	public void show() {
		if(System.currentTimeMillis()-lastBringDownTime<1000) return;  // ignore requests arriving right after the editor was brought down
		
		if(treeCellDirectEditor!=null) return; // already showing
		
		// An item that is missing or disposed is logged as an error; the other refusals below
		// return silently.
		Widget item = editPart.getWidget();
		TreeItem treeItem = item instanceof TreeItem ? (TreeItem) item : null;
		if (treeItem == null || treeItem.isDisposed()) {
			RuntimeException rtxExc = new RuntimeException("Item is " + (treeItem == null ? "null" : "disposed"));
			Logs.logError(rtxExc, rtxExc.getMessage(), MFPlugin.getDefault().getBundle());
			return;
		}
		Tree tree = treeItem.getParent();
		// Editing starts only when the tree holds the focus and a handler exists.
		if (tree == null || tree.isDisposed() || !tree.isFocusControl() || handler == null) {
			return;
		}
		// The model must be an IMFElement, or this cast throws.
		IMFElement element = (IMFElement) editPart.getModel();
		if (element == null || !handler.isEnabled(element)) {
			return;
		}

		// The locator is bound to this tree item for the whole session.
		CellEditorLocator locator =  new TreeTextCellEditorLocator(treeItem);
		Shell parent = tree.getShell();
		treeCellDirectEditor=new TreeCellDirectEditor(parent,editorType,locator);		
		// set the CellEditor with the current value

		handler.initialText(treeCellDirectEditor.getText(), element, editPart);

		// Listeners are hooked only after the initial text is set and shown, so setting it does
		// not mark the value dirty.
		treeCellDirectEditor.show();

		// hook listener
		hookListeners();
	}

	/**
	 * Adds EditPartListener and CellEditorListener instances to their
	 * respective parts.
	 */
	private void hookListeners() {

		// Source feedback needs the request, so it is shown only when an editor exists; the edit
		// part listener is added regardless.
		if (treeCellDirectEditor!=null){
			treeCellDirectEditor.addListener(cellEditorListener);
			editPart.showSourceFeedback(treeCellDirectEditor.getDirectEditRequest());
		}
		
		editPart.addEditPartListener(editPartListener);
	}

	/**
	 * Unhooks the listeners added in {@link #hookListeners()} .
	 */
	private void unhookListeners() {
		editPart.removeEditPartListener(editPartListener);
		if(treeCellDirectEditor!=null){
			editPart.eraseSourceFeedback(treeCellDirectEditor.getDirectEditRequest());
			treeCellDirectEditor.removeListener(cellEditorListener);
		}

	}
}
