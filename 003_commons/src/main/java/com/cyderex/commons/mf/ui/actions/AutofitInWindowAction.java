/*
 * Toggle action that keeps a viewer's autofit mode and its own checked state in step. Checking it
 * sets the viewer to the mode given at construction, and unchecking sets NONE. Mode changes made
 * elsewhere on the viewer update the check mark. The constructor applies the initial state first,
 * then registers two listeners, one on the action's CHECKED property and one on the viewer. Each
 * listener acts only when the check state and the viewer mode disagree.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer.AutofitMode;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer.IAutofitModeChangedListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public final class AutofitInWindowAction extends Action {

	public static final String AUTO_FIT_IN_WINDOW = "com.cyderex.commons.mf.autofit_in_window";
	private final MFScrollingGraphicalViewer viewer;
	
	private final AutofitMode autofitMode;
	public static final ImageDescriptor IMG_DESCRIPTOR = MFImages.FIT_IN_WINDOW.getDescriptor();

	public AutofitInWindowAction(final MFScrollingGraphicalViewer viewer, AutofitMode autofitMode, boolean initialState) {
		super("Autofit in Window", IMG_DESCRIPTOR);
		this.setId(AUTO_FIT_IN_WINDOW);
		this.setActionDefinitionId(this.getId());
		this.setToolTipText(this.getText());
		
		this.viewer = viewer;
		Preconditions.checkNotNull(viewer);
		
		this.autofitMode = autofitMode;
		// NONE is rejected because perform() already uses NONE to mean unchecked.
		Preconditions.checkArgument(autofitMode == AutofitMode.HORIZONTAL || autofitMode ==  AutofitMode.VERTICAL|| autofitMode ==  AutofitMode.BOTH);

		this.setChecked(initialState);
		// Pushes the initial state to the viewer before either listener is registered, so this
		// first change fires neither of them.
		this.perform();
		
		this.addPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				try {
					// The mismatch test breaks the echo: when the viewer listener calls setChecked
					// to mirror a mode that is already set, state and mode agree and perform() is
					// skipped.
					if (IAction.CHECKED.equals(event.getProperty())
							&& isChecked() != (viewer.getAutofitMode() == autofitMode)) {
						perform();
					}
				} catch (Throwable t) {
					// Failures are logged rather than thrown out of the listener callback.
					Logs.logError(t, t.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		
		viewer.addAutofitModeChangedListener(new IAutofitModeChangedListener() {
			@Override
			public void autofitModeChanged() {
				try {
					setChecked(viewer.getAutofitMode() == autofitMode);
				} catch (Throwable t) {
					Logs.logError(t, t.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
				}
			}
		});
	}
	
	public void perform() {
		if (this.isChecked()) {
			this.viewer.setAutofitMode(this.autofitMode);
		} else {
			this.viewer.setAutofitMode(AutofitMode.NONE);
		}
	}
}
