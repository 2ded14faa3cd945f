/*
 * A text cell editor that, unless the system property disableTextGraphCellEditor is "true", puts
 * its text widget inside a borderless, always-on-top shell rather than directly in the parent. It
 * also keeps the parent when that parent is a FigureCanvas. getAdapter then returns the text
 * widget or that canvas, so callers can reach either one whatever control createControl returned.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextGraphCellEditor extends TextCellEditor implements IAdaptable {

	private Text fTextControl;
	private FigureCanvas fFigureCanvas;

	public TextGraphCellEditor() {}

	public TextGraphCellEditor(Composite parent, int style) {
		super(parent, style);
	}

	public TextGraphCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected final Control createControl(Composite parent) {
		// With the property set, the plain text control goes straight into the parent and no
		// canvas is kept, so getAdapter(FigureCanvas.class) returns null.
		if ( "true".equalsIgnoreCase(System.getProperty("disableTextGraphCellEditor")) ) {
			fFigureCanvas = null;
			fTextControl = (Text)super.createControl(parent);
			return fTextControl;
		}
		if ( parent instanceof FigureCanvas ) {
			fFigureCanvas = (FigureCanvas)parent;
		} else {
			fFigureCanvas = null;
			Logs.logError(null, "Unexpected parent node "+parent+" instead of an instance of "+FigureCanvas.class, MFUIPlugin.getDefault().getBundle());
		}
		// The shell, not the text, becomes the editor's control; a grid layout with zero margins
		// and spacing lets the text fill it exactly.
		final Shell shell = new Shell(parent.getDisplay(), SWT.NO_TRIM|SWT.ON_TOP);
		shell.setBackground(ColorConstants.listBackground);
		GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 0).applyTo(shell);
		fTextControl = (Text)super.createControl(shell);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(fTextControl);
		return shell;
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		if ( Text.class == adapter ) {
			return fTextControl;
		} else if ( FigureCanvas.class == adapter ) {
			return fFigureCanvas;
		}
		return null;
	}

}
