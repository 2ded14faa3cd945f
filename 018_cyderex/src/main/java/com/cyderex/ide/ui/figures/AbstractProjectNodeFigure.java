/*
 * Draws a project node as one opaque bold label with a black line plus margin border. The label
 * serves as its own border figure and content pane. update copies the model's text and icon from
 * the shared label provider. relocateDirectEditCellEditor sizes and places the in-place text
 * editor over the label's text.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractProjectNodeFigure extends Label implements
		IMFFigure {

	private static final Border BORDER = BorderProvider
			.makeCompoundBorder(
					BorderProvider.getBlackLineBorder(1),
					BorderProvider.getMarginBorder(8));

	public AbstractProjectNodeFigure() {
		super();
		setOpaque(true);
		setBorder(BORDER);
		setFont(FontHelper.BOLD_FONT);
	}

	public void dispose() {
	}

	public final void update(IMFElement model, EditPartViewer editPartViewer) {
		setText(WebMLElementLabelProvider.INSTANCE.getText(model));
		setIcon(WebMLElementLabelProvider.INSTANCE.getImage(model));
	}

	public final IFigure getFigureForBorder() {
		return this;
	}

	public final IFigure getContentPane() {
		return this;
	}

	/**
	 * Casts the editor control to an SWT Text. The bold font is set before measuring so the size
	 * fits bold text. A 50x15 preference gives 60x16 bounds. Returns true.
	 */
	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		
		Text text = (Text) cellEditor.getControl();
		
		text.setFont(FontHelper.BOLD_FONT);
		
		Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);	
		
		// Adds the text's offset inside the label to the label's location before making it
		// absolute.
		org.eclipse.draw2d.geometry.Point loc = getLocation().getCopy().translate(getTextLocation()); 
		this.translateToAbsolute(loc);

		text.setBounds(loc.x, loc.y, pref.x+10, pref.y+1);
		
		return true;
	}

}
