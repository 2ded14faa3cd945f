/*
 * Holds one crumb's element, its parent and the owning breadcrumb, plus whether the crumb draws a
 * left and a right arrow. createControl builds a BreadcrumbItemControl on the bar and routes that
 * control's jumpTo, drop-down creation and control input back through this item's abstract
 * methods. The breadcrumb subclasses these methods to forward them again. dispose clears the
 * references, so createControl must run before it.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractMFBreadcrumbItem implements IMFBreadcrumbItem {
	private IMFElement element;
	private IMFElement parentElement;
	private IMFBreadcrumb breadcrumb;
	private static final int ARROW_WIDTH_HINT = 13;
	/**
	 * Each width hint is either ARROW_WIDTH_HINT (13) or 0 for a hidden arrow.
	 */
	private int leftArrowWidthHint = ARROW_WIDTH_HINT;
	private int rightArrowWidthHint = ARROW_WIDTH_HINT;

	public AbstractMFBreadcrumbItem(IMFElement element, IMFElement parentElement,
			IMFBreadcrumb breadcrumb) {
		this.element = element;
		this.parentElement = parentElement;
		this.breadcrumb = breadcrumb;
		// By default a crumb shows a left arrow and no right arrow; AbstractMFBreadcrumb then
		// adjusts the first and last crumbs.
		showLeftArrow(true);
		showRightArrow(false);
	}

	public final void showLeftArrow(boolean visible) {
		leftArrowWidthHint = visible ? ARROW_WIDTH_HINT : 0;
	}

	final int getLeftArrowWidthHint() {
		// Clamps to zero; through the setters the value can only be 13 or 0.
		return Math.max(0, leftArrowWidthHint);
	}

	public final void showRightArrow(boolean visible) {
		rightArrowWidthHint = visible ? ARROW_WIDTH_HINT : 0;
	}

	final int getRightArrowWidthHint() {
		return Math.max(0, rightArrowWidthHint);
	}

	protected final IMFElement getElement() {
		return this.element;
	}

	public final void createControl(Composite breadcrumbBar, int preferredArrowHeight) {
		// The control is not kept in a field. Each call builds a fresh label provider from the
		// stored breadcrumb and passes the current arrow widths, so showLeftArrow and
		// showRightArrow take effect only if they are called before this method.
		new BreadcrumbItemControl(breadcrumbBar, element, parentElement,
				createBreadcrumbDropDownLabelProvider(breadcrumb), getLeftArrowWidthHint(),
				getRightArrowWidthHint(), preferredArrowHeight) {
			public void jumpTo(IMFElement element) {
				AbstractMFBreadcrumbItem.this.jumpTo(element);
			}

			protected AbstractCustomDropDown createBreadcrumbDropDown(Composite parent,
					int style, AbstractCustomDropDown.ICustomDropDownInput input,
					IMFElement initialSelection, int drpDwnWidth, int drpDwnHeight) {

				return AbstractMFBreadcrumbItem.this.createBreadcrumbDropDown(parent,
						style, input, initialSelection, drpDwnWidth, drpDwnHeight);

			}

			protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(
					IMFElement element) {
				return AbstractMFBreadcrumbItem.this.computeControlInput(element);
			}

		};

	}

	protected abstract AbstractCustomDropDown.ICustomDropDownInput computeControlInput(
			IMFElement element);

	protected abstract AbstractCustomDropDown createBreadcrumbDropDown(Composite parent,
			int style, AbstractCustomDropDown.ICustomDropDownInput input,
			IMFElement initialSelection, int drpDwnWidth, int drpDwnHeight);

	public abstract AbstractMFBreadcrumb.MFBreadcrumbDropDownLabelProvider createBreadcrumbDropDownLabelProvider(
			IMFBreadcrumb breadcrumb);

	public abstract void jumpTo(IMFElement element);

	/**
	 * After this call createControl would pass a null breadcrumb to
	 * createBreadcrumbDropDownLabelProvider.
	 */
	public void dispose() {
		this.element = null;
		this.parentElement = null;
		this.breadcrumb = null;
	}
}
