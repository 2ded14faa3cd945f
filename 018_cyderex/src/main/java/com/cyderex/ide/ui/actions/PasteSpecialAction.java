/*
 * Pastes clipboard content, offering a plain paste or a special paste; the plain choice defers to
 * the base paste action. The special paste pastes next to the originally selected element and
 * moves the pasted elements listed under each copied container into that element. It then
 * repositions them and deletes the emptied container copies. Every executed step is recorded in
 * one _Command, so a single undo or redo covers them all.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractPasteAction;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.PasteCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.dialogs.ChooserDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

public class PasteSpecialAction extends AbstractPasteAction {

	public static final boolean ENABLE = true;

	public PasteSpecialAction(IWorkbenchPart part) {
		super(part, false, "DEFAULT_DATA_ID");
	}

	@Override
	public boolean calculateEnabled() {
		return getClipboardManager().canPaste(
				"SPECIAL_PASTE_DATA_ID");
	}

	@Override
	public void run() {
		// Choice 0 is the special paste and the default; any other choice, such as "Page elements
		// only", runs the base class paste.
		ChooserDialog chooserDialog = new ChooserDialog(Workbenches.getActiveShell(), "Paste Special", null, "Choose the elements to paste:", new String[] {"Page elements and Operation elements", "Page elements only"}, 0);
		if (chooserDialog.open() != Window.OK)
			return;
		boolean useSpecial = chooserDialog.getSelection() == 0;
		if (!useSpecial) {
			super.run();
			return;
		}
		List<Command> cmds = new ArrayList<Command>();
		ClipboardManager.ClipboardManagerData data = getClipboardManager().getDataByDataId("SPECIAL_PASTE_DATA_ID");
		// The first element from the clipboard data's selection receives the moved contents; its
		// parent is the actual paste target.
		final IMFElement originalSelectedTargetElem = data.selectedElements.iterator().next();
		IMFElement targetPasteElement = originalSelectedTargetElem.getParentElement();
		// The special paste needs a parent with an OperationUnits child; otherwise it stops before
		// anything is changed.
		if (targetPasteElement.selectSingleElement("OperationUnits") == null)
			return;
		getClipboardManager().setSelection(new StructuredSelection(new Object[] {targetPasteElement}), data);
		// The old cursor position is kept for later repositioning, and the shift goes onto a fresh
		// copy. E.g. cursor (100, 60) with the selected element at gr:x 30, gr:y 40 pastes at
		// (130, 100). Parsing throws if either attribute is not a number.
		Point oldLastCursorLocation = data.lastCursorLocation.getCopy();
		data.lastCursorLocation = data.lastCursorLocation.getCopy();
		data.lastCursorLocation.x += Integer.parseInt(originalSelectedTargetElem.valueOf("@gr:x"));
		data.lastCursorLocation.y += Integer.parseInt(originalSelectedTargetElem.valueOf("@gr:y"));
		PasteCommand pasteCommand = executeCommand("SPECIAL_PASTE_DATA_ID");
		if (pasteCommand == null)
			return;
		((List)cmds).add(pasteCommand);
		Collection<IMFElement> elementsToSelect = new HashSet<IMFElement>();
		// Maps each copied container id to the copied ids of the elements inside it. Every id is
		// translated to the new id the paste gave it, and an assertion fails if a mapping or
		// element is missing.
		Map<String,Set<String>> oldIdsToRemove = (Map<String,Set<String>>)pasteCommand.getOtherCommandData("OLD_IDS_TO_REMOVE_KEY");
		Set<String> containerIdsToRemove = new HashSet<String>();
		for (Map.Entry<String,Set<String>> entry : oldIdsToRemove.entrySet()) {
			Set<IMFElement> elementsToMove = new HashSet<IMFElement>();
			String oldContentContainerId = entry.getKey();
			String newContentContainerId = pasteCommand.getOldId2newIdMap().get(oldContentContainerId);
			Assert.isTrue(!StringUtils.isBlank(newContentContainerId), "newContentContainerId not found for oldContentContainerId=" + oldContentContainerId);
			containerIdsToRemove.add(newContentContainerId);
			for (String oldIdToMove : entry.getValue()) {
				String newIdToMove = pasteCommand.getOldId2newIdMap().get(oldIdToMove);
				Assert.isTrue(!StringUtils.isBlank(newIdToMove), "newIdToMove not found for oldIdToMove=" + oldIdToMove);
				IMFElement elementToMove = targetPasteElement.getElementById(newIdToMove);
				Assert.isNotNull(elementToMove, "Element not found for id '" + newIdToMove + "'");
				elementsToMove.add(elementToMove);
			}
			if (!elementsToMove.isEmpty()) {
				// The move runs silently, does not end the operation session and always targets
				// the originally selected element.
				MoveElementsAction moveElementsAction = new MoveElementsAction(getWorkbenchPart()) {
					@Override
					protected boolean isSilent() {
						return true;
					}
					@Override
					protected boolean isEnableEndOperationSession() {
						return false;
					}
					@Override
					protected boolean handlePreRun() {
						setChoosenTargetElement(originalSelectedTargetElem);
						return super.handlePreRun();
					}
				};
				moveElementsAction.setSelection(new StructuredSelection(new ArrayList<IMFElement>(elementsToMove)));
				// The move command runs here and is kept in cmds, so the composite only replays it
				// on redo.
				MoveElementsAction._Command cmd  = (MoveElementsAction._Command)moveElementsAction.buildCommand();
				if (cmd != null) {
					cmd.execute();
					((List)cmds).add(cmd);
					for (IMFElement movedElement : cmd.getMovedElements()) {
						try {
							// Each moved element is offset by the pre-paste cursor, less 20 and
							// 50, and clamped at 0. E.g. gr:x 15 with cursor x 100 gives 95; gr:y
							// 10 with cursor y 30 gives 0.
							int newX = Math.max(Integer.parseInt(movedElement.valueOf("@gr:x")) + oldLastCursorLocation.x - 20, 0);
							int newY = Math.max(Integer.parseInt(movedElement.valueOf("@gr:y")) + oldLastCursorLocation.y - 50, 0);
							((MFElement)movedElement).setAttribute("gr:x", Integer.toString(newX));
							((MFElement)movedElement).setAttribute("gr:y", Integer.toString(newY));
							elementsToSelect.add(movedElement);
						} 
						catch (Throwable exception) {
							// Any failure here, including a non-numeric coordinate, is rethrown
							// with the element's id in the message.
							throw new RuntimeException("x,y not available for element id '" + (movedElement != null ? movedElement.valueOf("@id") : null) + "'", exception);
						}
					}
				}
			}
		} 
		// Once their contents have moved, the new container copies are removed in one delete
		// command.
		Set<IMFElement> containersToRemove = new HashSet<IMFElement>();
		for (String containerIdToRemove : containerIdsToRemove) {
			IMFElement containerToRemove = targetPasteElement.getElementById(containerIdToRemove);
			Assert.isNotNull(containerToRemove, "Container to remove not found for '" + containerIdToRemove + "'");
			containersToRemove.add(containerToRemove);
		}
		if (!containersToRemove.isEmpty()) {
			DeleteCommand cmd = new DeleteCommand(new ArrayList<IMFElement>(containersToRemove), false);
			cmd.execute();
			cmds.add(cmd);
		}
		// Pasted elements that are null or no longer reach a root element are left out of the
		// selection.
		for (IMFElement pastedElement : pasteCommand.getElementsToSelect()) {
			if (pastedElement == null || pastedElement.getRootElement() == null)
				continue;
			elementsToSelect.add(pastedElement);
		}
		// All steps already ran, so executing the composite on the stack only ends the operation
		// session and sets the selection.
		_Command compCmd = new _Command("webml", cmds, elementsToSelect);
		compCmd.setEditor(pasteCommand.getEditor());
		compCmd.setEditPartViewer(pasteCommand.getEditPartViewer());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(compCmd);	
	}

	/**
	 * Composite of commands that already ran. execute only finishes the operation and selects;
	 * undo reverts the children last to first; redo reapplies them first to last and selects
	 * again.
	 */
	private final static class _Command extends SelectionCommand {

		private final List<Command> cmds;
		private final Collection<IMFElement> redoElementsToSelect;

		public _Command(String modelId, List<Command> cmds, Collection<IMFElement> redoElementsToSelect) {
			super(modelId);
			this.cmds = cmds;
			this.redoElementsToSelect = redoElementsToSelect;
		}

		@Override
		public boolean canPreExecute() {
			return canExecute();
		}

		@Override
		public boolean canExecute() {
			return true;
		}

		@Override
		public void execute() {
			if (cmds.isEmpty())
				return;
			endOperationSession();
			select(redoElementsToSelect);
		}

		@Override
		public void undo() {
			if (cmds.isEmpty())
				return;
			// Reverse order, so the delete and the moves are undone before the paste they depend
			// on.
			for (ListIterator<Command> i = cmds.listIterator(cmds.size()); i.hasPrevious(); ) {
				Command cmd = i.previous();
				cmd.undo();
			}
			endOperationSession();
		}

		@Override
		public void redo() {
			if (cmds.isEmpty())
				return;
			for (Command cmd : cmds) {
				cmd.redo();
			}
			endOperationSession();
			select(redoElementsToSelect);
		}

	}
	
}
