/*
 * Builds the property sheet's fixed widget layout once, in the constructor, and exposes the parts
 * through getters. A two-column grid holds a title spanning both columns, the tab list on the left
 * with a width hint of 120 pixels, and a scrolled area on the right. The scrolled area's content
 * is a stack-layout composite, so the tab contents placed in it show one at a time.
 */
package com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view;

import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

/**
 * The control of the property sheet: a title on top, the tab list on the left and the scrolled
 * contents of the selected tab on the right.
 */
public final class TabbedPropertyComposite extends Composite {

	private final CLabel title;
	private final TabbedPropertyList list;
	private final ScrolledComposite scrolledComposite;
	private final Composite tabComposite;

	public TabbedPropertyComposite(Composite parent, TabbedPropertySheetWidgetFactory factory) {
		super(parent, SWT.NO_FOCUS);
		factory.adapt(this);
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(this);
		title = factory.createCLabel(this, "");
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(title);
		list = new TabbedPropertyList(this);
		// The list keeps its width hint and grows only vertically; the scrolled area takes the
		// remaining width and height.
		GridDataFactory.fillDefaults().grab(false, true).hint(120, SWT.DEFAULT).applyTo(list);
		scrolledComposite = factory.createScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(scrolledComposite);
		tabComposite = factory.createComposite(scrolledComposite, SWT.NO_FOCUS);
		tabComposite.setLayout(new org.eclipse.swt.custom.StackLayout());
		scrolledComposite.setContent(tabComposite);
		// With expansion on, the tab composite fills the visible area, and whether scroll bars
		// appear depends on the minimum size given through setMinSize.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
	}

	public CLabel getTitle() {
		return title;
	}

	public TabbedPropertyList getList() {
		return list;
	}

	public ScrolledComposite getScrolledComposite() {
		return scrolledComposite;
	}

	/**
	 * @return the composite that holds the contents of the tabs, one on top at a time
	 */
	public Composite getTabComposite() {
		return tabComposite;
	}
}
