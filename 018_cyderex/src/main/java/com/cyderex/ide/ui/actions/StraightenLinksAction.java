package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.ResetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IRelationship;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A straighten links action, adjusts all selected links to make them straight.
 */
public class StraightenLinksAction extends LazySelectionAction {
	/**
	 * Rebuilt on every enablement check and read by _run, so a run acts on the selection as it was
	 * last evaluated.
	 */
	private List<IMFElement> connectionList;

	/**
	 * Creates the action.
	 * 
	 * @param part
	 *            The parent part of the action.
	 */
	public StraightenLinksAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Return true if there is at least one bendpoint among the selected
	 * elements.
	 * 
	 * @return <tt>true</tt> if enabled, <tt>false</tt> otherwise
	 */
	protected boolean calculateEnabled() {
		updateConnectionList();
		return connectionList != null && !connectionList.isEmpty();
	}

	/**
	 * Resets the bendpoints of the selected links.
	 */
	public void run() {
		BusyIndicator.showWhile(Workbenches.getActiveShell()
				.getDisplay(), new Runnable() {
			public void run() {
				StraightenLinksAction.this._run();
			}
		});

	}

	/**
	 * Keeps only selected elements whose gr:bendpoints value is not blank. Elements without one
	 * are already straight.
	 */
	private void updateConnectionList() {
		if (connectionList == null)
			connectionList = new ArrayList<IMFElement>();
		else
			connectionList.clear();

		List<IMFElement> sel = SelectionHelper.getModelElements(getSelection(),
				false);
		if (sel == null || sel.isEmpty())
			return;
		for (IMFElement elem : sel) {
			// self relationships are left untouched
			if (!elem.valueOf("@gr:bendpoints").trim().equals(""))
				if (elem instanceof IRelationship) {
					IRelationship rel = (IRelationship) elem;
					if (!rel.getTargetEntity().equals(rel.getSourceEntity()))
						connectionList.add(elem);
				} else {
					connectionList.add(elem);
				}
		}
	}

	/**
	 * Clears the bendpoints of every collected link in one command, so a single undo restores them
	 * all. Returns without a command when nothing qualifies.
	 */
	public void _run() {
		if (connectionList == null || connectionList.isEmpty())
			return;
		ResetAttributeCommand cmd = new ResetAttributeCommand(connectionList,
				"gr:bendpoints", "webml", null);

		cmd.setLabel("Straighten Links");
		// The editor is set only when the part is a graph editor.
		if (getWorkbenchPart() instanceof MFGraphEditor)
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}
}
