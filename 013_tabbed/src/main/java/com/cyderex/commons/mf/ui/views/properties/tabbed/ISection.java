/*
 * Lifecycle of one section of a tab: its controls are built once into the given parent, and each
 * selection it applies to then arrives through setInput, followed by refresh; dispose releases
 * what createControls built.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A section of a tab: creates its controls once, then gets the input of every selection it
 * applies to.
 */
public interface ISection {

	void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage);

	void setInput(IWorkbenchPart part, ISelection selection);

	void aboutToBeShown();

	void aboutToBeHidden();

	void dispose();

	int getMinimumHeight();

	boolean shouldUseExtraSpace();

	void refresh();
}
