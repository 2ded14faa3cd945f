/*
 * Template figure that stacks a subclass-supplied inner figure and a title label in a grid layout
 * with no margins or spacing. The inner figure is also the one that receives the border. The
 * constructor calls the creation hooks in a fixed order. The label's position is then used in two
 * places: to place the direct-edit text control, and, together with the inner figure's bounds, to
 * decide whether a point hits this figure's edit part.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.ui.editors.ICustomGraphicalEditPartProvider;
import com.cyderex.commons.mf.ui.tools.DefaultDirectEditManager;
import com.cyderex.commons.mf.ui.tools.DirectEditManager2;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractWrappingFigure extends Figure implements
		IMFFigure, ICustomGraphicalEditPartProvider {
	public static interface IInnerFigure extends IFigure {
		IFigure getOwnerFigure();
	}

	private final IInnerFigure innerFigure;

	private final Label label;

	private final IFigure titleFigure;

	/**
	 * The layout manager must be set before add() so the GridData constraints are accepted. The
	 * inner figure is added first, so it takes the first cell, above the title in the default
	 * single-column grid. Every hook here runs inside the super constructor, before subclass
	 * fields are initialised.
	 */
	public AbstractWrappingFigure() {
		setLayoutManager(createLayoutManager());
		innerFigure = createInnerFigure();
		preAddInnerFigure();
		add(innerFigure, createInnerFigureGridData());
		postAddInnerFigure();
		label = new Label();
		titleFigure = createTitleFigure(label);
		if (titleFigure != null) {
			add(titleFigure, createTitleFigureConstraint());
		}
	}

	/**
	 * By default the bare label is added directly and null is returned, so the constructor adds
	 * nothing more. An override may wrap the label in its own figure and return it, and the
	 * constructor then adds that figure with the title constraint.
	 */
	protected IFigure createTitleFigure(Label label) {
		add(label, createTitleFigureConstraint());
		return null;
	}

	protected Object createTitleFigureConstraint() {
		return new GridData(SWT.CENTER, SWT.CENTER, false, false);
	}

	protected final IFigure getTitleFigure() {
		return titleFigure;
	}

	/**
	 * Ignored when the label was never attached, for example when an override of createTitleFigure
	 * did not add it. Null text becomes an empty string.
	 */
	protected final void setLabelText(String text) {
		if (label == null || label.getParent() == null) {
			return;
		}
		label.setText(StringUtils.defaultString(text));
	}

	/**
	 * Sizes the text control to its preferred size in the title font, plus 10 pixels in width and
	 * 1 in height. It is placed at the label's top-left when the label has a parent and a
	 * grandparent, otherwise at this figure's bottom-left. The point is made absolute and then
	 * mapped to the canvas. Always returns true.
	 */
	public final boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		Text text = DefaultDirectEditManager.getCellEditorText(cellEditor);
		text.setFont(getTitleFont());
		Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		org.eclipse.draw2d.geometry.Point loc = null;
		if (label != null && label.getParent() != null
				&& label.getParent().getParent() != null) {
			loc = label.getLocation().getCopy();
		} else {
			loc = getBounds().getBottomLeft().getCopy();
		}
		// The copies taken above keep this translation from moving the figures' own location
		// objects.
		translateToAbsolute(loc);
		loc = DirectEditManager2.relocateToFigureCanvas(loc, cellEditor, text);
		cellEditor.getControl().setBounds(loc.x, loc.y, pref.x + 10, pref.y + 1);
		return true;
	}

	protected abstract Font getTitleFont();

	protected void preAddInnerFigure() {
	}

	protected abstract IInnerFigure createInnerFigure();

	protected void postAddInnerFigure() {
	}

	protected GridData createInnerFigureGridData() {
		return new GridData(SWT.CENTER, SWT.CENTER, true, false);
	}

	protected GridLayout createLayoutManager() {
		GridLayout layoutManager = new GridLayout();
		layoutManager.horizontalSpacing = 0;
		layoutManager.verticalSpacing = 0;
		layoutManager.marginWidth = 0;
		layoutManager.marginHeight = 0;
		return layoutManager;
	}

	public IFigure getContentPane() {
		return this;
	}

	public final IFigure getFigureForBorder() {
		return innerFigure;
	}

	public final IInnerFigure getInnerFigure() {
		return innerFigure;
	}

	/**
	 * Returns the given edit part only when the absolute location falls inside the inner figure or
	 * inside an attached label, otherwise null. Any area of a wrapping title figure outside the
	 * label does not count as a hit.
	 */
	public GraphicalEditPart getCustomGraphicalEditPart(
			GraphicalEditPart graphicalEditPart,
			GraphicalEditPart srcGraphicalEditPart,
			org.eclipse.draw2d.geometry.Point location) {
		if (innerFigure != null) {
			Rectangle bounds = innerFigure.getBounds().getCopy();
			translateToAbsolute(bounds);
			if (bounds.contains(location)) {
				return graphicalEditPart;
			}
		}
		if (label != null && label.getParent() != null) {
			Rectangle bounds = label.getBounds().getCopy();
			translateToAbsolute(bounds);
			if (bounds.contains(location)) {
				return graphicalEditPart;
			}
		}
		return null;
	}
}
