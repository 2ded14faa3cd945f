/*
 * Base for actions placed in the tool bar palette of the multi-page graph editor. Enablement is
 * recomputed from the active workbench part: outside an MFMultiEditor the action is disabled and
 * switched off. Subclasses implement run and usually act on the viewer returned by
 * getCurrentViewer. The nested info class describes an action before any part exists, building
 * both the retarget action used in tool bars and the per-part handler.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.RetargetAction;

/**
 * An Action meant to be installed into the tool bar palette of
 * {@link MFMultiEditor}; it is enabled only while such an editor is the active part.
 */
public abstract class ToolBarPaletteAction extends MFWorkbenchPartAction {

	public final String descriptionWhenSelected;
	public final String description;

	protected ToolBarPaletteAction(IWorkbenchPart part, String description,
			String descriptionWhenSelected, ImageDescriptor imageDescriptor, ImageDescriptor disabledImageDescriptor) {
		super(part);
		this.description = description;
		// A null or empty selected-state text falls back to the plain description.
		this.descriptionWhenSelected = !Strings.isNullOrEmpty(descriptionWhenSelected) ? descriptionWhenSelected
				: description;
		setImageDescriptor(imageDescriptor);
		setDisabledImageDescriptor(disabledImageDescriptor);
	}

	/**
	 * Each time enablement is computed, leaving the multi-editor also clears the check mark. A
	 * failure is logged and reported as disabled, because res stays false.
	 */
	@Override
	protected boolean calculateEnabled() {
		boolean res = false;
		try {
			IWorkbenchPage workbenchPage = Workbenches.getActivePage();
			res = workbenchPage != null
					&& workbenchPage.getActivePart() instanceof MFMultiEditor;
			if (!res) {
				switchOff();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return res;
	}

	/**
	 * Assumes the active editor, if any, is an MFMultiEditor. Returns null when there is no active
	 * editor or no active graph page.
	 */
	protected final MFScrollingGraphicalViewer getCurrentViewer() {
		MFMultiEditor multiEditor = (MFMultiEditor) Workbenches.getActiveEditor();
		MFGraphEditor graphEditor = multiEditor != null ? multiEditor
				.getActiveGraphEditor() : null;
		return graphEditor != null ? graphEditor.getGraphicalViewer() : null;
	}

	@Override
	public abstract void run();

	/**
	 * Subclasses may override to release extra state when the action loses its editor.
	 */
	protected void switchOff() {
		setChecked(false);
	}

	/**
	 * Describes one palette action: the same id ties the retarget action to the handler that
	 * createAction builds for a part.
	 */
	public abstract static class ToolBarPaletteActionInfo {
		public final String id;
		public final String label;
		public final String description;
		public final String descriptionWhenSelected;

		public ToolBarPaletteActionInfo(String id, String label,
				String description, String descriptionWhenSelected) {
			super();
			this.id = id;
			this.label = label;
			this.description = description;
			this.descriptionWhenSelected = descriptionWhenSelected;
		}

		public abstract ImageDescriptor getImageDescriptor();
		public abstract ImageDescriptor getDisabledImageDescriptor();

		public abstract ToolBarPaletteAction createAction(IWorkbenchPart part);

		@Override
		public String toString() {
			return super.toString() + "@id=" + id;
		}

		 /**
		  * The retarget action carries the id, label, description and images.
		  * descriptionWhenSelected is not applied to it.
		  */
		 public final RetargetAction createRetargetAction() {
	    RetargetAction retargetAction = new RetargetAction(id, label,
	        IAction.AS_CHECK_BOX);
	    retargetAction.setDescription(description);
	    retargetAction.setImageDescriptor(getImageDescriptor());
	    retargetAction.setDisabledImageDescriptor(getDisabledImageDescriptor());
	    return retargetAction;
	  }

	}

}
