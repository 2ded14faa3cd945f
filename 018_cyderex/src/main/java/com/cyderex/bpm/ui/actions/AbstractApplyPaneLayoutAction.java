/*
 * Stores the chosen perspective type under a fixed preference key, resets the active page's
 * perspective so the layout is rebuilt, and then hands off to the subclass's handleResetDone. Any
 * failure in handleResetDone is logged and shown in an exception dialog. The delegate's IAction,
 * captured in selectionChanged, is enabled only while the current perspective id equals the BPM
 * perspective id. init registers a perspective listener so enablement is recomputed on each
 * activation, and dispose removes that listener.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.BPMPerspectiveFactory;
import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PerspectiveAdapter;

/**
 * Action to reset the Business Process Modeling Perspective layout to fit the
 * requested {@link BPMPerspectiveFactory.BPMPerspectiveType Business Process View}.
 */
abstract class AbstractApplyPaneLayoutAction
		extends Action implements IWorkbenchWindowActionDelegate {
	private final BPMPerspectiveFactory.BPMPerspectiveType type;

	public AbstractApplyPaneLayoutAction(BPMPerspectiveFactory.BPMPerspectiveType type) {
		this.type = type;
	}

	private PerspectiveAdapter _perspectiveAdapter;

	protected final void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		// A perspective activation can arrive before selectionChanged has supplied the IAction, so
		// the update is skipped until then.
		if (action != null) {
			updateActionEnable();
		}
	}

	private IAction action;

	public final void selectionChanged(IAction action,
			ISelection selection) {
		this.action = action;
		updateActionEnable();
	}

	private final void updateActionEnable() {
		try {
			// A failure while reading the perspective id is logged instead of thrown, and the
			// action keeps its previous enabled state.
			action.setEnabled("com.cyderex.bpm.ui.BPMPerspective".equals(MFUIPlugin
					.getPerspectiveId()));
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	private IWorkbenchWindow workbenchWindow;

	public final void run(IAction action) {
		// The type name is written before the reset, so anything that reads this key while the
		// perspective is rebuilt sees the new value.
		BPMUIPlugin.getDefault().getPreferenceStore()
				.setValue("BPM_PERSPECTIVE_TYPE", type.name());
		// Reset the current perspective so the new layout is applied
		MFUIPlugin.getActiveWorkbenchPage().resetPerspective();

		try {
			handleResetDone();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			ExceptionDialog.openException(
					MFUIPlugin.getActiveWorkbenchShell(), "Error",
					e.getLocalizedMessage(), e);
		}
	}

	protected abstract void handleResetDone();

	public void dispose() {
		// The listener exists only after init, so dispose without a prior init skips the removal
		// and just clears the window.
		if (workbenchWindow != null && _perspectiveAdapter != null)
			workbenchWindow.removePerspectiveListener(_perspectiveAdapter);
		workbenchWindow = null;
	}

	public void init(IWorkbenchWindow window) {
		this.workbenchWindow = window;
		_perspectiveAdapter = new PerspectiveAdapter() {
			public void perspectiveActivated(IWorkbenchPage page,
					IPerspectiveDescriptor perspective) {
				try {
					AbstractApplyPaneLayoutAction.this.perspectiveActivated(
							page, perspective);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
				}
			}
		};
		workbenchWindow.addPerspectiveListener(_perspectiveAdapter);
	}
}
