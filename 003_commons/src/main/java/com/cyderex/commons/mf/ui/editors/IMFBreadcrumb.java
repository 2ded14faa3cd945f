/*
 * Defines a disposable breadcrumb bar that is created inside a container, refreshed and shown or
 * hidden for the current and selected model elements, and exposes its label provider.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import org.eclipse.gef.Disposable;
import org.eclipse.swt.widgets.Composite;

public interface IMFBreadcrumb extends Disposable {
	
	public Composite createBreadcrumbBar(final Composite container);
	
	public void refresh(final Composite breadcrubmCmp, final IMFElement currentLocation, final IMFElement selectedLocation);
	
	public void setVisible(final boolean isVisible,final Composite container, final IMFElement currentLocation, final IMFElement selectedLocation);
	
	public IMFElementLabelProvider getLabelProvider();
	
}
