/*
 * One breadcrumb entry that creates its control in a composite, can jump to an element, and can be
 * disposed.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.Disposable;
import org.eclipse.swt.widgets.Composite;

public interface IMFBreadcrumbItem extends Disposable {

	void jumpTo(IMFElement me);
	void dispose();
	void createControl(Composite cmp, int style);

	
}
