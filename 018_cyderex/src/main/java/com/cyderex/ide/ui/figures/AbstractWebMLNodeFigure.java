/*
 * Base for rectangular diagram node figures: it paints an optional fill and a one-pixel outline
 * inside a fixed margin border, and applies an alpha state to the graphics before each paint.
 * Subclasses call computeMustBeHidden from their update code to set that state, and paint applies
 * it inside a saved graphics state so nothing leaks to other figures. Tooltips and comment XPaths
 * come from the shared WebML label and comment providers, and debug-location bookmark calls go to
 * one manager per figure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.AbstractCommentableNodeFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public abstract class AbstractWebMLNodeFigure extends AbstractCommentableNodeFigure
																				implements IAlphaFigure,
																									 MFDebugLocationLayer.IMFDebugLocationFigureManager {

	/**
	 * Stays null until computeMustBeHidden runs; until then paint leaves the graphics as given.
	 */
	private AlphaFigureInfoState alphaFigureInfoState;
	
	public AbstractWebMLNodeFigure(Color bgColor) {
		super(bgColor);
		// super.setBorder is needed here because this class's own setBorder only logs a warning
		// and sets nothing.
		super.setBorder(new MarginBorder(getMargin()));
	}
	
	/**
	 * Called from the constructor, so an override runs before subclass fields are initialized and
	 * must not read them.
	 */
	protected int getMargin() {
		return 2;
	}
	
	// Setting a border from outside is not supported: the call is only reported as deprecated.
	@Override
	@Deprecated
	public final void setBorder(Border border) {
		if (border == null && getBorder() == null)
			return;
		String warningMsg = "Deprecated call in " + getClass();
		System.err.println(warningMsg);
		WRUIStartupPlugin.logWarningMessage(warningMsg, "com.cyderex.ide.ui");
	}
	
	protected final Border createBorder() {
		// The border is drawn directly by borderFigure
		return null;
	}

	protected final void paintFigure(Graphics graphics) {
		// This moves the origin to the figure's corner so the fill and the outline start at 0,0.
		// The pushState in paint undoes the translation afterwards.
		graphics.translate(getBounds().getLocation());
		if (isOpaque())
			fillFigure(graphics);
		borderFigure(graphics);
	}
	protected void fillFigure(Graphics graphics) {
		// Copied so that zeroing x and y does not move the figure's own bounds.
		Rectangle r = getBounds().getCopy();
		r.y = 0;
		r.x = 0;
		graphics.fillRectangle(r);
	}
	
	protected void borderFigure(Graphics graphics) {
		Rectangle r = getBounds().getCopy();
		r.y = 0;
		r.x = 0;
		// Draw2d outlines a w-by-h rectangle over w+1 by h+1 pixels, so a 100x40 figure is
		// outlined from 0,0 to 99,39, inside its bounds.
		r.width -= 1;
		r.height -= 1;
		graphics.drawRectangle(r);
	}
	
	
	public final void updateToolTip(IMFElement model) {
		CommentableFigureHelper.setCommentAsToolTip(this, model,
				WebMLElementLabelProvider.INSTANCE);
	}
	protected Font getTitleFont() {
		return FontHelper.BOLD_FONT;
	}
	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	@Override
	public final void paint(Graphics graphics) {
		// The state is saved before the alpha state changes the graphics, and the finally block
		// restores it even if painting throws.
		graphics.pushState();
		try {
			
			if (alphaFigureInfoState != null) {
				alphaFigureInfoState.updateFigureGraphics(this, graphics);
			}
			
			super.paint(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	protected final void computeMustBeHidden(IMFElement model,
			EditPartViewer editPartViewer) {
		// Each call replaces the previous state, so the latest model and viewer decide how the
		// next paint looks.
		alphaFigureInfoState = AlphaFigureInfoState.create(model, editPartViewer);
	}

	/**************************************************/
	/* Implementation of the IMFDebugLocationFigureManager */
	/**************************************************/
	private final DebugLocationFigureManager breakpointFigureManager = new DebugLocationFigureManager(this); 

	/**
	 * Bookmark handling is delegated to a manager built once per figure with this figure as its
	 * owner.
	 */
	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		return breakpointFigureManager.createMFBookmarkFigures(child, viewer);
	}

	public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		return breakpointFigureManager.getBookmarkIndex();
	}

	public final void relocateBookmarkFigure(
			AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible,
			boolean verticalBarVisible) {
		breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);		
	}

	/**
	 * Always false for node figures, and final so subclasses cannot change it.
	 */
	public final boolean hasAutomaticPlacing() {
		return false;
	}

}
