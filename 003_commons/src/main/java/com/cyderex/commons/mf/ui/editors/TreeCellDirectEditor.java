package com.cyderex.commons.mf.ui.editors;

import java.lang.reflect.Constructor;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a text cell editor in its own borderless shell placed over a tree item.
 */
public class TreeCellDirectEditor {
	/**
	 * Only these numbered lines of the document can carry a comment, so this one describes the
	 * class: it is single-use, and after bringDown() every method that touches the shell or cell
	 * editor fails.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Whether we are ready.
	 */
	private boolean ready;

	/** The cell editor */
	private CellEditor cellEditor;

	/** The direct edit request */
	private DirectEditRequest request;

	/** The shell */
	private Shell shell;

	/** Whether this edit request added window listeners */
	private boolean addedListener;

	/** The editor type */
	private Class editorType;

	/**
	 * Used by packText() to move the shell back over the tree item each time it is resized.
	 */
	private CellEditorLocator locator;

	/**
	 * Creates a shell for the cell editor to be placed inside. The shell uses
	 * no trim, stays on top and is under the passed parent.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param editorType
	 *            the Editor to be instantiated
	 * @param locator
	 *            the locator to align the editor
	 */
	public TreeCellDirectEditor(Shell parent, Class editorType, CellEditorLocator locator) {
		this.editorType = editorType;
		this.locator = locator;
		this.addedListener = false;

		// the shell that the cell editor will use as it's parent
		shell = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP);// The trims are drawn manually
		// The paint listener fills the whole client area with this color before drawing the
		// border.
		shell.setBackground(ColorConstants.listBackground);

		// The shell has no trim, so the border is painted by hand; its width follows the text
		// control, not the shell. With a text client width of 100 and shell height 20, the
		// rectangle spans x 0..102 and y 0..19.
		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Rectangle bounds = shell.getClientArea();
				final int x = bounds.x, y = bounds.y, h = bounds.height;

				// Runs on every repaint; the cell editor must exist and its control must be a
				// Text, or this cast fails.
				Text text = (Text) cellEditor.getControl();// Control is
															// concretely a Text
				Rectangle txtRect = text.getClientArea();
				final int w = txtRect.width;

				e.gc.setForeground(shell.getForeground());
				e.gc.setBackground(shell.getBackground());
				e.gc.fillRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
				e.gc.drawRectangle(x, y, w + 2, h - 1);
				
				
			}
		});

		// The 1 px left/top and 3 px right margins leave room around the text for the hand-drawn
		// border.
		GridLayout gl = new GridLayout();
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop=1;
		gl.marginBottom=0;
		gl.marginLeft=1;
		gl.marginRight=3;
		shell.setLayout(gl);

		// create the cell Editor on the editor shell
		cellEditor = createCellEditorOn(shell);
		// Set in the grid of the shell layout
		GridData gd = new GridData(256, 2, true, false);
		// The editor type must produce a Text control; this cast and getText() rely on it.
		Text tx = (Text) cellEditor.getControl();
		tx.setLayoutData(gd);

		// The request carries the cell editor so the edit part's command can read the edited value
		// from it.
		request = new DirectEditRequest();
		request.setCellEditor(cellEditor);

		// Set only once construction has finished; bringDown() clears it, and the manager checks
		// it before acting on callbacks.
		ready = true;
	}

	/**
	 * Answers whether this direct edit manager is ready to be used.
	 * 
	 * @return <code>true</code> if this direct edit manager is ready to be
	 *         used; <code>false</code> otherwise
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Creates the cell editor.
	 * 
	 * @param composite
	 *            the parent for the cell editor.
	 * 
	 * @return the cell editor, or <code>null</code> if it cannot be created
	 */
	protected CellEditor createCellEditorOn(Composite composite) {
		
		try {
			// editorType must be a CellEditor with a public constructor taking a Composite; any
			// failure here yields null instead of an exception.
			Constructor<CellEditor> constructor = (Constructor<CellEditor>) editorType.getConstructor(Composite.class);
			return constructor.newInstance(composite);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the direct edit request.
	 * 
	 * @return the direct edit request
	 */
	public DirectEditRequest getDirectEditRequest() {
		return request;
	}

	/**
	 * Sets the string shown by the celleditor.
	 * 
	 * @param string
	 *            the string to show in the text cell editor
	 */
	public void setText(String string) {
		getText().setText(string);
	}

	/**
	 * Returns the text control of the cell editor.
	 * 
	 * @return the text control
	 */
	public Text getText() {
		return (Text) cellEditor.getControl();
	}

	/**
	 * Pack first so the shell takes the preferred size of the current text, then let the locator
	 * place it; called again on every value change.
	 */
	public void packText(){
		shell.pack();
		locator.relocate(cellEditor);
	}
	
	/**
	 * Packs and relocates the shell, makes it visible, gives it the focus and
	 * selects the whole text.
	 */
	public void show() {

		packText();
		
		shell.setVisible(true);
		Text tx = (Text) cellEditor.getControl();
		tx.setVisible(true);
		
		// Focus and select-all come after opening, so the first keystroke replaces the whole
		// initial text.
		shell.open();
		shell.setFocus();
		tx.selectAll();

	}

	/**
	 * Brings down the cell editor: hides and disposes the shell and disposes
	 * the cell editor.
	 */
	public void bringDown() {
		// Cleared first so that listener callbacks fired while the shell is being disposed see the
		// editor as not ready.
		ready = false;

		request = null;

		shell.setVisible(false);
		shell.dispose();
		shell = null;

		cellEditor.dispose();
		cellEditor = null;
	}

	/**
	 * Adds the specified listener to the cell editor.
	 * 
	 * @param listener
	 *            The listener to add to the cell editor
	 */
	public void addListener(ICellEditorListener listener) {
		cellEditor.addListener(listener);
		addedListener = true;
	}

	/**
	 * Removes the specified listener from the cell editor
	 * 
	 * @param listener
	 *            the listener to remove from the cell editor
	 */
	public void removeListener(ICellEditorListener listener) {
		cellEditor.removeListener(listener);
		addedListener = false;
	}

}
