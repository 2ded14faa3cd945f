/*
 * Base for selection actions whose workbench part lookup drops a disposed graph editor and whose
 * selection provider can be frozen. getWorkbenchPart clears the stored part once an MFGraphEditor
 * reports itself disposed. setSelectionProvider keeps the last accepted provider for the public
 * getter.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

/**
 * 1-Returns null from getWorkbenchPart after disposed
 * 2-Provides a public getSelectionProvider
 * 3-Makes setSelectionProvider final
 */
public abstract class MFSelectionAction extends SelectionAction {
	
	private ISelectionProvider fSelectionProvider;
	
	/**
	 * When false, setSelectionProvider ignores new providers and the current one stays in place.
	 */
	private boolean acceptSelectionProvider = true;
	
	public MFSelectionAction(IWorkbenchPart part) {
		super(part);
	}

	public MFSelectionAction(IWorkbenchPart part, int allowedToSelectionBits) {
		super(part, allowedToSelectionBits);
	}

	/**
	 * Set while getWorkbenchPart runs, so a nested call from super.getWorkbenchPart or
	 * setWorkbenchPart gets null instead of recursing.
	 */
	private boolean gettingWorkbenchPart;
	
	@Override
	protected final IWorkbenchPart getWorkbenchPart() {
		if (gettingWorkbenchPart) {
			return null;
		}
		try {
			gettingWorkbenchPart = true;
			IWorkbenchPart oldWorkbenchPart = super.getWorkbenchPart();
			if (oldWorkbenchPart instanceof MFGraphEditor && ((MFGraphEditor) oldWorkbenchPart).isDisposed()) {
				setWorkbenchPart(null);
				IWorkbenchPart newWorkbenchPart = super.getWorkbenchPart();
				Assert.isTrue(newWorkbenchPart == null);
				return newWorkbenchPart;
			}
			return super.getWorkbenchPart();
		} catch (Throwable e) {
			// On any failure the error is logged and the part is fetched again without the
			// disposal check.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return super.getWorkbenchPart();
		} finally {
			gettingWorkbenchPart = false;
		}
	}
	
	@Override
	public final void setSelectionProvider(ISelectionProvider provider) {
		if (!acceptSelectionProvider) {
			return;
		}
		super.setSelectionProvider(provider);
		fSelectionProvider = provider;
	}

	public final ISelectionProvider getSelectionProvider() {
		return fSelectionProvider;
	}

	public final void setAcceptSelectionProvider(boolean acceptSelectionProvider) {
		this.acceptSelectionProvider = acceptSelectionProvider;
	}
	

}
