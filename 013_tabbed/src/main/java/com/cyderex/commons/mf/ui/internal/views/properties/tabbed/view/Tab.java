/*
 * Groups the section objects of one tab and passes each lifecycle call (input, show, hide,
 * refresh, dispose) to all of them in list order. createControls must run before getComposite
 * returns anything but null. It places each section in its own fill-layout composite inside a
 * one-column grid, where a section may grab extra vertical space or set a minimum height.
 */
package com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view;

import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The contents of one tab: its sections, stacked top down, each in its own composite.
 */
public final class Tab {

	private final String id;
	private final ISection[] sections;
	private Composite composite;

	public Tab(String id, List<ISection> sections) {
		this.id = id;
		// Copied into an array, so later changes to the passed list do not reach the tab.
		this.sections = sections.toArray(new ISection[sections.size()]);
	}

	public String getId() {
		return id;
	}

	public ISection[] getSections() {
		// A copy of the array; the section objects themselves are shared.
		return sections.clone();
	}

	/**
	 * Creates the controls of the sections in a new composite of the parent.
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage page) {
		composite = page.getWidgetFactory().createComposite(parent, SWT.NO_FOCUS);
		// No margins or spacing, so the sections sit directly one under another.
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(composite);
		for (ISection section : sections) {
			Composite sectionComposite = page.getWidgetFactory().createComposite(composite, SWT.NO_FOCUS);
			sectionComposite.setLayout(new org.eclipse.swt.layout.FillLayout());
			// Every section fills the width, but only sections asking for extra space grow
			// vertically; the minimum height becomes the height hint, and SWT.DEFAULT leaves that
			// height to the control.
			GridDataFactory.fillDefaults().grab(true, section.shouldUseExtraSpace())
					.hint(SWT.DEFAULT, section.getMinimumHeight()).applyTo(sectionComposite);
			section.createControls(sectionComposite, page);
		}
	}

	public Composite getComposite() {
		return composite;
	}

	public void setInput(IWorkbenchPart part, ISelection selection) {
		for (ISection section : sections) {
			section.setInput(part, selection);
		}
	}

	public void aboutToBeShown() {
		for (ISection section : sections) {
			section.aboutToBeShown();
		}
	}

	public void aboutToBeHidden() {
		for (ISection section : sections) {
			section.aboutToBeHidden();
		}
	}

	public void refresh() {
		for (ISection section : sections) {
			section.refresh();
		}
	}

	public void dispose() {
		// Sections are disposed before the composite that holds their controls.
		for (ISection section : sections) {
			section.dispose();
		}
		// Guarded because dispose can run before createControls or after the widget tree has
		// already been disposed.
		if (composite != null && !composite.isDisposed()) {
			composite.dispose();
		}
	}
}
