/*
 * Label that shows one attribute as its name, a colon and its type text, with the attribute's
 * icon, in italic when the attribute is derived or mapped to a table value. It acts as its own
 * content pane and border figure, sets its comment tooltip in update rather than updateToolTip,
 * and answers connection-anchor requests by asking the figure two levels up. Direct editing places
 * the SWT text control over the label's text.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.ICommentableFigure;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

public final class AttributeFigure extends Label implements ICommentableFigure, IMFFigure, IAdaptable {
	public AttributeFigure() {
		// Opaque so the label fills its own background; the 2-pixel margin keeps the text off the
		// edges.
		setOpaque(true);
		setLabelAlignment(PositionConstants.LEFT);
		setBorder(BorderProvider.getMarginBorder(2));
	}
	public final void update(IMFElement model, EditPartViewer editPartViewer) {
		CommentableFigureHelper.setCommentAsToolTip(this, model,
				WebMLElementLabelProvider.INSTANCE);
		// The model must be an IAttribute, otherwise the cast throws.
		IAttribute attr = (IAttribute)model;
		setIcon(WebMLElementLabelProvider.INSTANCE.getImage(attr));
		setText(WebMLElementLabelProvider.INSTANCE.getText(model)+": "+WebMLElementLabelProvider.getAttributeTypeText(attr));
		// Derived means isDerived is true or @db:table holds any non-empty text; either case
		// switches the font to italic.
		boolean derived = attr.isDerived() || !"".equals(attr.valueOf("@db:table"));
		if (!derived) {
			setFont(FontHelper.BASE_FONT);
		} else {
			setFont(FontHelper.ITALIC_FONT);
		}
		repaint();
	}
    /**
     * Kept empty: update already sets the tooltip on every call.
     */
    public void updateToolTip(IMFElement model) {
	}

	/**
	 * The tooltip follows the model's comment, so it is recomputed every time.
	 */
	public boolean requireRecomputeToolTip(IMFElement model) {
		return true;
	}
	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.figures.IMFFigure#getContentPane()
	 */
	public final IFigure getContentPane() {
		return this;
	}
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.figures.IMFFigure#dispose()
	 */
	public void dispose() {
	}
	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		// The cell editor's control must be an SWT Text, or the cast throws.
		Text text = (Text)cellEditor.getControl();
		Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		org.eclipse.draw2d.geometry.Point loc = getLocation().getCopy().translate(getTextLocation());
		translateToAbsolute(loc);
		// Sized to the preferred text size plus 10 pixels of width and 1 of height: a preferred
		// 80x17 gives 90x18.
		text.setBounds(loc.x, loc.y, pref.x + 10, pref.y + 1);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		// Any other adapter, a missing parent or a grandparent that is not IAdaptable yields null.
		if (adapter == ConnectionAnchor.class) {
			// the anchor is provided by the owning entity figure
			IFigure entityContentPaneFigure = getParent();
			if (entityContentPaneFigure != null) {
				IFigure entityFigure = entityContentPaneFigure.getParent();
				if (entityFigure instanceof IAdaptable) {
					return ((IAdaptable)entityFigure).getAdapter(adapter);
				}
			}
		}
		return null;
	}

	public final IFigure getFigureForBorder() {
		return this;
	}
    public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
	}

	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
	}

	public void fillCustomCommentHeader(Label[] titleFigures, IMFElement model, ILabelProvider labelProvider) {
		CommentableFigureHelper.fillDefaultCommentHeader(titleFigures, model, labelProvider);
	}

	
	public void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
	}

}
