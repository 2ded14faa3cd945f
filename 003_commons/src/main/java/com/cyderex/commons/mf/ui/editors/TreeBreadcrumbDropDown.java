/*
 * A tree drop-down whose constructor passes all arguments straight to TreeCustomDropDown. Its
 * static factory returns a breadcrumb drop-down label provider for a given breadcrumb, built from
 * a private subclass that only forwards the breadcrumb to the abstract provider's constructor.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.TreeCustomDropDown;

import org.eclipse.swt.widgets.Composite;

public class TreeBreadcrumbDropDown extends TreeCustomDropDown {

	public TreeBreadcrumbDropDown(Composite parent, int style, ITreeCustomDropDownInput input, IMFElement initialSelection, int widthHint, int heightHint) {
		super(parent, style, input, initialSelection, widthHint, heightHint);
	}

	public static final AbstractMFBreadcrumb.MFBreadcrumbDropDownLabelProvider createMFBreadcrumbDropDownLabelProvider(IMFBreadcrumb breadcrumb) {
		return new _MFBreadcrumbDropDownLabelProvider(breadcrumb);
	}

	private static final class _MFBreadcrumbDropDownLabelProvider extends AbstractMFBreadcrumb.MFBreadcrumbDropDownLabelProvider {
		public _MFBreadcrumbDropDownLabelProvider(IMFBreadcrumb breadcrumb) {
			super(breadcrumb);
		}
	}

}
