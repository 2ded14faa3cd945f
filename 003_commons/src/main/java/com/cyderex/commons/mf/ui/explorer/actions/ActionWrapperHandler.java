/*
 * Lets a command handler drive an action that lives inside an explorer view, found by the action
 * id given at construction. When enablement is re-evaluated, setEnabled finds the active part of
 * the active window. Only if that part is an instance of the configured view class does it refresh
 * the view's action from the current selection and copy the action's enabled state onto the
 * handler. execute then looks up the same action on the currently active part and runs it, so both
 * methods depend on the active part being that view.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public abstract class ActionWrapperHandler extends AbstractHandler implements IHandler  {
	private final Class<? extends MFExplorerView> fMFExplorerViewClass;
	private final String fActionId;

	public ActionWrapperHandler(Class<? extends MFExplorerView> explorerViewClass, String actionId) {
		fActionId = actionId;
		fMFExplorerViewClass = explorerViewClass;
		// Throws IllegalArgumentException for a class that is not an MFExplorerView subtype, since
		// raw or unchecked callers can get past the generic bound.
		Preconditions.checkArgument(MFExplorerView.class.isAssignableFrom(explorerViewClass));
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IAction action = ((MFExplorerView) Workbenches.getActivePart()).getActionById(fActionId);
		action.run();
		return null;
	}

	@Override
	public void setEnabled(Object evaluationContext) {
		boolean enabled = false;
		if (evaluationContext instanceof IEvaluationContext) {
			IEvaluationContext context = (IEvaluationContext) evaluationContext;
			Object object = context.getVariable("activeWorkbenchWindow");
			if (object instanceof IWorkbenchWindow) {
				IWorkbenchWindow workbenchWindow = (IWorkbenchWindow) object;
				 IWorkbenchPart activePart = workbenchWindow.getActivePage().getActivePart();
				 if(fMFExplorerViewClass.isInstance(activePart)){
					 MFExplorerView explorerView = (MFExplorerView)activePart;
					 IAction action = explorerView.getActionById(fActionId);
					 // Actions that track the selection get the view's current selection first, so
					 // isEnabled below reflects what is selected now and not the last selection
					 // they saw.
					 if(action instanceof ISelectionChangedListener){
						 ISelectionProvider source = explorerView.getSite().getSelectionProvider();
						 ((ISelectionChangedListener) action).selectionChanged(new SelectionChangedEvent(source, source.getSelection()));
					 }
					 enabled = action.isEnabled();
				 }
			}
		}
		// Stays false when the context, the window or the active part does not match, so the
		// command is disabled.
		setBaseEnabled(enabled);
	}

}
