/*
 * Opens a compare editor on the current selection, using a WRCustomCompareInput that setSelection
 * creates lazily with the save-confirmation property turned off. setSelection must run before run:
 * it stores the selection and enables the action only when WRCustomCompareInput accepts it. run
 * hands the selection to the input, opens the editor on the page given at construction, then drops
 * the input so that the next setSelection builds a fresh one.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.ide.ui.explorer.views.WRCustomCompareInput;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;

public class WRExplorerCustomCompareAction extends Action
{
	public static final String ID="org.eclipse.ui.CustomCompareAction";
	private IStructuredSelection selection;
	private WRCustomCompareInput fInput;
	private IWorkbenchPage fWorkbenchPage;

	public WRExplorerCustomCompareAction(IWorkbenchPage page) {
		super("Compare Each Other");
        setToolTipText("Compare Each Other");
		fWorkbenchPage= page;
		setSelection(StructuredSelection.EMPTY);
	}
	
	
	public final void setSelection(IStructuredSelection selection) {
		this.selection= selection;
		
		if (fInput == null) {
			CompareConfiguration cc= new CompareConfiguration();
			cc.setProperty("org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY", Boolean.FALSE);
			fInput= new WRCustomCompareInput(cc);
		}
		
		// fInput is non-null here after the block above, so the result rests on the null check and
		// on the static isEnabled test of the selection.
		boolean en= selection != null && fInput != null && WRCustomCompareInput.isEnabled(selection);
		setEnabled(en);
	}

	@Override
	public void run() {
		if (fInput != null && isEnabled()) {
			fInput.setSelection(selection);
			fInput.initializeCompareConfiguration();
			CompareUI.openCompareEditorOnPage(fInput, fWorkbenchPage);
			// The opened editor keeps this input. After clearing, a second run without an
			// intervening setSelection does nothing because fInput is null.
			fInput= null;
		}
	}
}
