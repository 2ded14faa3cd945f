/*
 * Turns any existing IAction into a tool bar palette action. The info subclass takes the id, label
 * and tooltip from the wrapped action and creates instances that share it. Running an instance
 * forwards to the wrapped action only when that action exists and is enabled, and errors are
 * logged instead of being thrown.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A tool bar palette action that delegates to a wrapped {@link IAction}.
 */
public final class ToolBarPaletteGenericAction extends ToolBarPaletteAction {

	public static abstract class ToolBarPaletteGenericActionInfo extends ToolBarPaletteActionInfo {

		private final IAction action;
		
		public ToolBarPaletteGenericActionInfo(IAction action) {
			this(action, null);
		}
		public ToolBarPaletteGenericActionInfo(IAction action, String descriptionWhenSelected) {
			// The id is the simple class name, a dot, then the action id. An action with id
			// "zoomIn" gives "ToolBarPaletteGenericActionInfo.zoomIn". A null action gives
			// ".UNKNOWN" and empty label and description.
			super(ToolBarPaletteGenericActionInfo.class.getSimpleName()+"."+(action != null ? action.getId() : "UNKNOWN"), action != null ? action.getText() : "", action != null ? action.getToolTipText() : "", descriptionWhenSelected);
			this.action = action;
		}
		
		@Override
		public ToolBarPaletteGenericAction createAction(IWorkbenchPart part) {
			return new ToolBarPaletteGenericAction(part, action, this.description, this.descriptionWhenSelected, getImageDescriptor(), getDisabledImageDescriptor());
		}
	}
	
	private final IAction action;

	/**
	 * Private, so instances come only from the info class's createAction.
	 */
	private ToolBarPaletteGenericAction(IWorkbenchPart part,
			IAction action, String description, String descriptionWhenSelected, ImageDescriptor imageDescriptor, ImageDescriptor disabledImageDescriptor) {
		super(part, description, descriptionWhenSelected, imageDescriptor,disabledImageDescriptor);
		this.action = action;
	}
	
	@Override
	public final void run() {
		try {
			// A missing or disabled wrapped action makes run a no-op.
			if (action == null || !action.isEnabled()) {
				return;
			}
			action.run();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}
  
  @Override
  protected final void switchOff() {
    super.switchOff();
 }
}
