/*
 * Narrows the inherited copy action: isValidSelection rejects any selection that holds a unit or
 * style model element, and every other selection is allowed.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerCopyAction;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerPasteAction;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.units.core.IUnitModelElement;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Shell;

public class WRExplorerCopyAction extends MFExplorerCopyAction {

	public WRExplorerCopyAction(Shell shell, Clipboard clipboard,
			MFExplorerPasteAction pasteAction) {
		super(shell, clipboard, pasteAction);
	}
	
	/**
	 * An empty selection returns true because the loop never runs; what the base class does with
	 * that is up to it.
	 */
	protected boolean isValidSelection(IStructuredSelection structuredSelection) {
		for( Iterator<?> iter=structuredSelection.iterator(); iter.hasNext(); ) {
			Object next = iter.next();
			if( next instanceof IUnitModelElement ) {
				// Unit model elements cannot be copied.
				return false;
			}
			if( next instanceof IStyleModelElement ) {
				// Style model elements cannot be copied.
				return false;
			}
		}
		return true;		
	}

}
