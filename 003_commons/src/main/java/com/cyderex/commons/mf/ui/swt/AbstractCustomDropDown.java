/*
 * A composite holding one Canvas arrow whose mouse-down opens or closes a popup Shell; each
 * opening builds a new popup and viewer, and each closing disposes them. dropDown(true) creates
 * the shell and gets the content viewer from the subclass. It then restores the label provider and
 * the current selection, adds the choose, Escape and deactivation listeners, limits the height to
 * visibleItemCount rows and places the popup below the arrow. A choice stores the selection,
 * closes the popup and fires Selection or DefaultSelection on this composite, which
 * addSelectionListener passes to SWT selection listeners. The subclass hooks run in this order:
 * createContentViewer, droppingDown, computePopupLocation, resizePopup.
 */
package com.cyderex.commons.mf.ui.swt;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TypedListener;

/**
 * An arrow button that drops down a popup listing the elements of its input (a tree or a table,
 * made by the subclass). Choosing an element (click or Enter) closes the popup, makes it the
 * selection and notifies the selection listeners; Escape or leaving the popup closes it without a
 * choice. An empty input drops nothing.
 */
public abstract class AbstractCustomDropDown extends Composite {

	/** The elements a drop-down offers. */
	public interface ICustomDropDownInput {
		boolean isEmpty();

		int size();
	}

	/**
	 * Default number of rows for subclasses to pass as visibleItemCount.
	 */
	protected static final int DEFAULT_VISIBLE_ITEM_COUNT = 15;

	/**
	 * Checked for emptiness before dropping down, and its size is used to estimate the row height.
	 */
	protected final ICustomDropDownInput input;
	private final int visibleItemCount;
	private final Canvas arrow;
	private ILabelProvider labelProvider;
	/**
	 * The chosen element; kept between openings and selected again in each new viewer.
	 */
	private Object selection;
	/**
	 * Null or disposed while closed; a new shell is created each time the list drops down.
	 */
	private Shell popup;
	/**
	 * Replaced at each opening; after closing it still points to a viewer whose control has been
	 * disposed.
	 */
	private StructuredViewer contentViewer;

	protected AbstractCustomDropDown(Composite parent, int style, ICustomDropDownInput input, Object initialSelection,
			int widthHint, int heightHint, int visibleItemCount) {
		super(parent, style);
		this.input = input;
		this.selection = initialSelection;
		this.visibleItemCount = visibleItemCount;
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		arrow = new Canvas(this, computePreferredControlStyle());
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		data.widthHint = widthHint;
		data.heightHint = heightHint;
		arrow.setLayoutData(data);
		arrow.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paintArrow(e);
			}
		});
		arrow.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// A click while open closes the popup, and a click while closed opens it.
				dropDown(!isDropped());
			}
		});
	}

	/** The style of the arrow button. */
	protected int computePreferredControlStyle() {
		return SWT.NONE;
	}

	protected int getPopupStyle() {
		return SWT.ON_TOP | SWT.RESIZE;
	}

	/** Draws a small downward triangle in the middle of the arrow button. */
	protected void paintArrow(PaintEvent e) {
		Rectangle area = arrow.getClientArea();
		// Centres a triangle 7 pixels wide and 4 high: a 15 by 10 client area at 0,0 gives x = 4,
		// y = 3 and the points (4,3), (11,3), (7,7).
		int x = area.x + (area.width - 7) / 2, y = area.y + (area.height - 4) / 2;
		e.gc.setBackground(arrow.getForeground());
		e.gc.fillPolygon(new int[] { x, y, x + 7, y, x + 3, y + 4 });
	}

	/** The viewer of the popup, on the given parent, showing the input. */
	protected abstract StructuredViewer createContentViewer(Composite parent);

	protected final StructuredViewer getContentViewer() {
		return contentViewer;
	}

	/** Called with the popup filled, before it shows. */
	protected void droppingDown() {
	}

	/** Where the popup opens: below the arrow, in display coordinates. */
	protected Point computePopupLocation(Control arrow) {
		Rectangle bounds = arrow.getBounds();
		// Converts the arrow's bottom-left corner from its parent's coordinates to display
		// coordinates, which is where a top-level Shell is placed.
		return arrow.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
	}

	/** Last change to the popup bounds before it shows. */
	protected void resizePopup(Shell popup) {
	}

	public boolean isDropped() {
		// A disposed or hidden popup counts as closed, so a popup left over from a closing is
		// never reused.
		return popup != null && !popup.isDisposed() && popup.isVisible();
	}

	public void dropDown(boolean drop) {
		if (!drop) {
			// Disposing the shell also disposes the viewer's control; the next opening builds both
			// again.
			if (popup != null && !popup.isDisposed()) {
				popup.dispose();
			}
			popup = null;
			return;
		}
		// Asking to drop down while already open, or with nothing to list, does nothing.
		if (isDropped() || input.isEmpty()) {
			return;
		}
		popup = new Shell(getShell(), getPopupStyle());
		popup.setLayout(new FillLayout());
		contentViewer = createContentViewer(popup);
		// A label provider set before the drop is applied to each new viewer; one set while the
		// popup is open takes effect at the next opening.
		if (labelProvider != null) {
			contentViewer.setLabelProvider(labelProvider);
		}
		if (selection != null) {
			// True scrolls the selected element into view.
			contentViewer.setSelection(new StructuredSelection(selection), true);
		}
		Listener choose = new Listener() {
			public void handleEvent(Event event) {
				// For Enter and double-click the viewer's current selection is the choice.
				Object chosen = ((IStructuredSelection) contentViewer.getSelection()).getFirstElement();
				if (event.type == SWT.MouseUp) {
					// a click chooses the item under the pointer, if any
					Control control = contentViewer.getControl();
					// Tree and Table provide getItem(Point); other controls give no item, so a
					// click on them never chooses.
					Item item = control instanceof Tree ? ((Tree) control).getItem(new Point(event.x, event.y))
							: control instanceof Table ? ((Table) control).getItem(new Point(event.x, event.y)) : null;
					chosen = item != null ? item.getData() : null;
				}
				if (chosen != null) {
					// DefaultSelection (Enter or double-click) is passed on as itself, and a click
					// as a plain Selection.
					select(chosen, event.type == SWT.DefaultSelection);
				}
			}
		};
		contentViewer.getControl().addListener(SWT.MouseUp, choose);
		contentViewer.getControl().addListener(SWT.DefaultSelection, choose);
		contentViewer.getControl().addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					// doit false cancels SWT's own handling of Escape, so the popup is closed only
					// through dropDown.
					event.doit = false;
					dropDown(false);
				}
			}
		});
		popup.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event) {
				// closed after the event, so a click that chooses is handled first
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						dropDown(false);
					}
				});
			}
		});
		droppingDown();
		Point size = popup.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Row height is the viewer's preferred height divided by the element count, with a floor
		// of 1 on the count: 400 pixels for 20 elements gives 20.
		int itemHeight = contentViewer.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT).y / Math.max(1, input.size());
		// Limits the height to visibleItemCount rows plus the border on both sides: rows of 20
		// pixels, 15 rows and a border of 1 give at most 302.
		size.y = Math.min(size.y, Math.max(itemHeight, 1) * visibleItemCount + popup.getBorderWidth() * 2);
		Point location = computePopupLocation(arrow);
		// At least 150 pixels wide, so a narrow list still gets a usable popup.
		popup.setBounds(location.x, location.y, Math.max(size.x, 150), size.y);
		resizePopup(popup);
		popup.setVisible(true);
		// Focus goes to the list so arrow keys, Enter and Escape work at once.
		contentViewer.getControl().setFocus();
	}

	private void select(Object chosen, boolean defaultSelection) {
		// Stored before closing, so listeners that call getSelection see the new value.
		selection = chosen;
		dropDown(false);
		Event event = new Event();
		event.data = chosen;
		// The chosen element is carried in event.data.
		notifyListeners(defaultSelection ? SWT.DefaultSelection : SWT.Selection, event);
	}

	public Object getSelection() {
		return selection;
	}

	/** Sets the selection without notifying the listeners. */
	public void setInitialSelection(Object selection) {
		this.selection = selection;
	}

	public void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public void addSelectionListener(SelectionListener listener) {
		// checkWidget throws when called off the UI thread or after disposal.
		checkWidget();
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Selection, typedListener);
		addListener(SWT.DefaultSelection, typedListener);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// Passed on because the arrow canvas paints its own background.
		arrow.setBackground(color);
	}

	@Override
	public void dispose() {
		// Closes an open popup first; its shell's parent is the top-level shell, not this
		// composite, so it would otherwise stay open.
		dropDown(false);
		super.dispose();
	}
}
