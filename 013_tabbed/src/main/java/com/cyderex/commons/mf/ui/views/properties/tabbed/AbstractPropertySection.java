/*
 * Gives sections no-op lifecycle methods and stores what the tab passes in: createControls keeps
 * the page, and setInput keeps the part and selection for subclasses to read through the getters.
 * A subclass that overrides either method has to call super, or the stored values stop being
 * updated.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base of the sections: keeps the page, its widget factory and the current input.
 */
public abstract class AbstractPropertySection implements ISection {

	private TabbedPropertySheetPage tabbedPropertySheetPage;
	private IWorkbenchPart part;
	private ISelection selection;

	public TabbedPropertySheetWidgetFactory getWidgetFactory() {
		// Works only after createControls has stored the page; before that the page is null.
		return tabbedPropertySheetPage.getWidgetFactory();
	}

	public IWorkbenchPart getPart() {
		return part;
	}

	public ISelection getSelection() {
		return selection;
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		this.tabbedPropertySheetPage = aTabbedPropertySheetPage;
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		this.part = part;
		this.selection = selection;
	}

	@Override
	public void aboutToBeShown() {
	}

	@Override
	public void aboutToBeHidden() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public int getMinimumHeight() {
		// Tab uses this as the height hint, and SWT.DEFAULT leaves the height to the section's
		// control.
		return SWT.DEFAULT;
	}

	@Override
	public boolean shouldUseExtraSpace() {
		// False keeps the section at its hinted height instead of letting it grow vertically
		// inside the tab.
		return false;
	}

	@Override
	public void refresh() {
	}
}
