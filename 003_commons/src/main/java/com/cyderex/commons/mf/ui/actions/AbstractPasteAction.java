/*
 * Provides a base paste action that is enabled while the clipboard manager can paste data stored
 * under dataId. run pastes through executeCommand and records whether a command resulted, which
 * subclasses read through isDone. executeCommand takes the target viewer from the first selected
 * EditPart, if there is one.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.commands.PasteCommand;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractPasteAction extends AbstractClipboardAction {

	protected final boolean excludeExternalConnections;
	protected final String dataId;
	private boolean done;

	public AbstractPasteAction(final IWorkbenchPart editor, final boolean excludeExternalConnections) {
		// Uses "DEFAULT_DATA_ID" as the clipboard data key.
		this(editor, excludeExternalConnections, "DEFAULT_DATA_ID");
	}

	public AbstractPasteAction(final IWorkbenchPart editor, final boolean excludeExternalConnections, final String dataId) {
		super(editor);
		this.dataId= dataId;
		this.excludeExternalConnections= excludeExternalConnections;
	}

	@Override
	public boolean calculateEnabled() {
		return getClipboardManager().canPaste(dataId);
	}

	@Override
	public void run() {
		// True only when the paste returned a command; a null result, such as for a detached edit
		// part, leaves it false.
		done= executeCommand(dataId) != null;
	}

	protected final boolean isDone() {
		return done;
	}

	protected final PasteCommand executeCommand(String dataId) {
		Shell shell= Workbenches.getActiveShell();
		EditPartViewer editPartViewer= null;
		List<?> selectedObjs= getSelectedObjects();
		// Only the first selected object is checked. If it is not an EditPart, the viewer stays
		// null and is passed to paste as null.
		if (selectedObjs != null && !selectedObjs.isEmpty()) {
			Object obj= selectedObjs.get(0);
			if (obj instanceof EditPart) {
				EditPart editPart= (EditPart)obj;
				// An edit part without a parent or root is not part of a live viewer, so nothing
				// is pasted and null is returned.
				if (editPart.getParent() == null || editPart.getRoot() == null) {
					return null;
				}
				editPartViewer= editPart.getViewer();
			}
		}
		return getClipboardManager().paste(editPartViewer, shell, excludeExternalConnections, null, dataId);
	}
}
