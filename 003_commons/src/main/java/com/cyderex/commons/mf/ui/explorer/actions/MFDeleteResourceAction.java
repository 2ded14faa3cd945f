/*
 * Wraps the workbench DeleteResourceAction in a selection-driven action whose selection subclasses
 * can rewrite and whose run they can veto. Image descriptors set on the wrapper are mirrored to
 * the inner action. Enablement is always read from the inner action, which only ever sees the
 * selection after recomputeSelection.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.actions.DeleteResourceAction;
import org.eclipse.ui.actions.SelectionListenerAction;

@SuppressWarnings("restriction")
public class MFDeleteResourceAction extends SelectionListenerAction {
    private final DeleteResourceAction fDeleteResourceAction;


    public MFDeleteResourceAction(IShellProvider shellProvider) {
        super("&Delete");
        
        fDeleteResourceAction = new DeleteResourceAction(shellProvider);
    }

    @Override
    public final void setImageDescriptor(ImageDescriptor newImage) {
    	super.setImageDescriptor(newImage);
		fDeleteResourceAction.setImageDescriptor(newImage);
    }
    
    @Override
    public final void setDisabledImageDescriptor(ImageDescriptor newImage) {
        super.setDisabledImageDescriptor(newImage);
        fDeleteResourceAction.setDisabledImageDescriptor(newImage);
    }
    
    
	/**
	 * Updates this action's own selection with the raw selection, then hands the possibly
	 * rewritten one to the delete action, which is what getComputedStructuredSelection later
	 * returns.
	 */
	public final void doSelectionChanged(IStructuredSelection selection) {
		selectionChanged(selection);
		selection = recomputeSelection(selection);
		fDeleteResourceAction.selectionChanged(selection);
	}
	
	public final IStructuredSelection getComputedStructuredSelection(){
		return fDeleteResourceAction.getStructuredSelection();
	}
	
	protected IStructuredSelection recomputeSelection(IStructuredSelection selection){
		return selection;
	}

	@Override
	public final boolean isEnabled() {
		return fDeleteResourceAction.isEnabled();
	}
	
	/**
	 * Result of preRun: null aborts without calling postRun, TRUE deletes and then calls postRun,
	 * and FALSE skips the delete but still calls postRun.
	 */
	@Override
	public final void run() {
		 Boolean b = preRun();
		 if(b==null){
			 return;
		 }
		 if(Boolean.TRUE.equals(b)){
			 fDeleteResourceAction.run();
		 }
		 postRun();
	}

	protected void postRun() {
		
	}

	protected Boolean preRun() {
		return true;
	}
}
