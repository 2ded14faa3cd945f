/*
 * Builds one breadcrumb segment as a three-column row. It holds a left drop-down whose input
 * subclasses compute from the parent element, a flat image-and-text button for the element, and a
 * right drop-down whose input they compute from the element. Choosing an entry in either
 * drop-down, or releasing the mouse on the button, calls the abstract jumpTo. The labels are plain
 * composites that paint their own image and text. Mouse movement over them repaints a fixed region
 * of this control.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class BreadcrumbItemControl extends Composite {

	public BreadcrumbItemControl(final Composite parent, final IMFElement element, final IMFElement parentElement, AbstractMFBreadcrumb.MFBreadcrumbDropDownLabelProvider labelProvider, int leftArrowWidthHint, int rightArrowWidthHint, int heightHint) {
		super(parent, DialogUtils.TRANSPARENT_STYLE);
		
		this.setBackground(parent.getBackground());
		// Three columns with zero margins and spacing hold the left drop-down, the button and the
		// right drop-down, in creation order.
		final GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		this.setLayout(gridLayout);
		
		final AbstractCustomDropDown.ICustomDropDownInput leftDropDownInput = computeControlInput(parentElement);
		internalCreateBreadcrumbDropDown(parent, leftDropDownInput, labelProvider, element, leftArrowWidthHint, heightHint);
		addFlatButton(this, labelProvider.getItemText(element), labelProvider.getItemImage(element), new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				jumpTo(element);
			}
		}, parent.getBackground());
		final AbstractCustomDropDown.ICustomDropDownInput rightDropDownInput = computeControlInput(element);
		// The right drop-down starts with no selection and gets width 0 when its input is empty,
		// so the arrow takes no space.
		internalCreateBreadcrumbDropDown(parent, rightDropDownInput, labelProvider, null, !rightDropDownInput.isEmpty() ? rightArrowWidthHint : 0, heightHint);
	}
	
	protected abstract AbstractCustomDropDown.ICustomDropDownInput computeControlInput(IMFElement element);
	
	private final AbstractCustomDropDown internalCreateBreadcrumbDropDown(Composite parent, final AbstractCustomDropDown.ICustomDropDownInput input, AbstractMFBreadcrumb.MFBreadcrumbDropDownLabelProvider labelProvider, IMFElement initialSelection, int widthHint, int heightHint) {
		// The drop-down is created inside this control, while the passed parent supplies only the
		// background colour.
		final AbstractCustomDropDown breadcrumbDropDown = createBreadcrumbDropDown(this, DialogUtils.TRANSPARENT_STYLE, input, initialSelection, widthHint, heightHint);
		breadcrumbDropDown.setLabelProvider(labelProvider);
		breadcrumbDropDown.addSelectionListener(new SelectionAdapter() {
			// Default selection, such as pressing Enter, is handled the same way as a normal
			// selection.
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
			public void widgetSelected(SelectionEvent e) {
				// Casts the selection to IMFElement, so the drop-down input must hold model
				// elements.
				jumpTo((IMFElement)breadcrumbDropDown.getSelection()); 
			}
		});
		breadcrumbDropDown.setBackground(parent.getBackground());
		return breadcrumbDropDown;
	}
	
	protected abstract AbstractCustomDropDown createBreadcrumbDropDown(Composite parent, int style, AbstractCustomDropDown.ICustomDropDownInput input, IMFElement initialSelection, int widthHint, int heightHint);
	
	public abstract void jumpTo(final IMFElement element);
	
	/**
	 * Builds a two-column composite holding an image label and a text label. Each is a plain
	 * composite given a fixed size hint and a paint listener, and each receives the same mouse
	 * listener, so clicking either one triggers it.
	 */
	private static final void addFlatButton(Composite parent, final String text, Image image, MouseListener listener, Color bgColor) {
		final Composite composite = new Composite(parent, DialogUtils.TRANSPARENT_STYLE);
		composite.setFont(parent.getFont());
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 2;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		composite.setBackground(bgColor);
		{
			final Composite imageLabel = new Composite(composite, DialogUtils.TRANSPARENT_STYLE);
			// Hooked before the size is set; this control is the label's grandparent, and it is
			// what gets repainted.
			applyRepaintingMouseListener(imageLabel);
			GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			// A null image gives a 0 by 0 cell and no paint listener, but the empty cell still
			// receives the mouse listener.
			Rectangle imgRect = image!=null ? image.getBounds() : new Rectangle(0,0,0,0);
			gd.widthHint = imgRect.width;
			gd.heightHint = imgRect.height;
			imageLabel.setLayoutData(gd);
			if(image!=null) {
				imageLabel.addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent e) {
						try {
							doPaintControl(e);
						}
						catch(Throwable throwable) {
							MFGraphEditor.logPaintException(throwable);
						}
					}
					
					private void doPaintControl(PaintEvent e) {
						GC gc = e.gc;
						gc.drawImage(image, 0, 0);
					}
				});
			}
			if(listener!=null)
				imageLabel.addMouseListener(listener);
			imageLabel.setBackground(bgColor);
		}
		{
			Composite textLabel = new Composite(composite, DialogUtils.TRANSPARENT_STYLE);
			applyRepaintingMouseListener(textLabel);
			GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			// The text size is measured by rendering the text once, so the hint fits the drawn
			// string in this label's font.
			Dimension dim = convertInCharsToPixels(text, textLabel.getFont());
			gd.widthHint = dim.width;
			gd.heightHint = dim.height;
			textLabel.setLayoutData(gd);
			textLabel.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					try {
						doPaintControl(e);
					}
					catch(Throwable throwable) {
						MFGraphEditor.logPaintException(throwable);
					}
				}
				
				private void doPaintControl(PaintEvent e) {
					GC gc = e.gc;
					// Draws at the origin with a transparent background, so the label's background
					// colour shows behind the text.
					gc.drawText(text, 0, 0, true);
				}
			});
			if(listener!=null)
				textLabel.addMouseListener(listener);
			textLabel.setBackground(bgColor);
		}
	}
	
	/**
	 * Repaints the grandparent, including its children, over a fixed 2000 by 50 region at the
	 * origin on mouse enter, exit, move and hover; a repaint error is logged.
	 */
	private static final void applyRepaintingMouseListener(final Control ctrl) {
		final Composite parent = ctrl.getParent().getParent();
		final Listener mouseListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					parent.redraw(0, 0, 2000, 50, true);
				}
				catch(Throwable exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		ctrl.addListener(SWT.MouseEnter, mouseListener);
		ctrl.addListener(SWT.MouseExit, mouseListener);
		ctrl.addListener(SWT.MouseMove, mouseListener);
		ctrl.addListener(SWT.MouseHover, mouseListener);
	}
	
	/**
	 * Renders the text at angle 0 into a temporary image and returns the bounds' height as the
	 * width and the width as the height; the image is disposed in finally even if reading the
	 * bounds fails.
	 */
	private static Dimension convertInCharsToPixels(String text, Font font) {
		Image img = null;
		try {
			img = FigureHelper.createRotatedText(text, font, ColorConstants.black, ColorConstants.white, ColorConstants.white, 0);
			Rectangle rect = img.getBounds();
			return new Dimension(rect.height, rect.width);
		}
		finally {
			if(img!=null)
				img.dispose();
		}
	}
	
}
