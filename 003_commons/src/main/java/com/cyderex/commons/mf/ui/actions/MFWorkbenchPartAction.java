package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Extends {@link org.eclipse.gef.ui.actions.WorkbenchPartAction} to handle associated editors
 * that get disposed.
 * <p>
 *   The {@link #getWorkbenchPart()} method of this class checks for previously-disposed
 *   graph editors and clears the workbench part as a result
 * </p>
 */
public abstract class MFWorkbenchPartAction extends WorkbenchPartAction {

	/**
	 * Reentrancy guard, set while getWorkbenchPart runs. A nested call returns null instead of
	 * recursing.
	 */
	private boolean gettingWorkbenchPart;

	public MFWorkbenchPartAction(IWorkbenchPart part) {
		super(part);
	}

	public MFWorkbenchPartAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	@Override
	protected final IWorkbenchPart getWorkbenchPart() {
		if (gettingWorkbenchPart) {
			return null;
		}
		try {
			gettingWorkbenchPart = true;
			IWorkbenchPart oldWorkbenchPart = super.getWorkbenchPart();
			// A disposed graph editor is dropped from the action, so this and later calls see null
			// rather than the dead editor.
			if (oldWorkbenchPart instanceof MFGraphEditor) {
				if (((MFGraphEditor)oldWorkbenchPart).isDisposed()) {
					setWorkbenchPart(null);
					IWorkbenchPart newWorkbenchPart = super.getWorkbenchPart();
					Assert.isTrue(newWorkbenchPart == null);
					return newWorkbenchPart;
				}
			}
			return super.getWorkbenchPart();
		} catch (Throwable e) {
			// On failure the error is logged and the part as currently stored is returned.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return super.getWorkbenchPart();
		} finally {
			gettingWorkbenchPart = false;
		}
	}

}
