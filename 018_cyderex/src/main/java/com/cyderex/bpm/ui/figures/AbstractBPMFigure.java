/*
 * A base BPM node figure that never reports a preferred size below its configured minimum and
 * draws its title in the bold font. When the BPM tool-tip flag is on, it shows the element's
 * comment as its tool-tip, and it finds that comment's XPath through the BPM comment provider. A
 * smaller font is built once, when the class loads, and shared by all subclasses.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.figures.AbstractCommentableNodeFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.startup.commons.FontHelper;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Abstract implementation of a figure in BPM environment.
 * 
 */
public abstract class AbstractBPMFigure extends AbstractCommentableNodeFigure
		implements IBPMFigure {
	protected static final Font SMALL_FONT;
	static {
		// Each font description of the base font is lowered by one point, so a 9-point base gives
		// an 8-point small font. Display.getCurrent() is only non-null on the UI thread, so this
		// class should first load there.
		FontData[] fds = FontHelper.BASE_FONT.getFontData();
		for (int i = 0; i < fds.length; i++) {
			fds[i].setHeight(fds[i].getHeight() - 1);
		}
		SMALL_FONT = new Font(Display.getCurrent(), fds);
	}

	protected final int minWidth;
	protected final int minHeight;

	@Override
	public final void fillCustomCommentHeader(Label[] labels,
			IMFElement model,
			ILabelProvider labelProvider) {
		super.fillCustomCommentHeader(labels, model,
				labelProvider);
	}

	/**
	 * Create an instance.
	 * 
	 * @param color
	 *            Title background color.
	 * @param minWidth
	 *            Minimum width.
	 * @param minHeight
	 *            Minimum height.
	 */
	public AbstractBPMFigure(Color color, int minWidth, int minHeight) {
		super(color);
		// Both minimums are clamped to at least 1, so passing 0 or a negative value yields 1.
		this.minWidth = Math.max(minWidth, 1);
		this.minHeight = Math.max(minHeight, 1);
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// The preferred size from the superclass is grown one axis at a time: a super size of
		// 40x20 with minimums 60x10 gives 60x20.
		Dimension dim = super.getPreferredSize(wHint, hHint);
		dim.width = Math.max(dim.width, this.minWidth);
		dim.height = Math.max(dim.height, this.minHeight);
		return dim;
	}

	@Override
	protected Font getTitleFont() {
		return FontHelper.BOLD_FONT;
	}

	@Override
	public void updateToolTip(IMFElement model) {
		// With the flag off, any tool-tip already on the figure is left as it is.
		if (!BPMFigureHelper.ENABLE_TOOL_TIP) {
			return;
		}
		CommentableFigureHelper.setCommentAsToolTip(this, model,
				BPMElementLabelProvider.INSTANCE);
	}

	public final String getCommentXPath(IMFRootElement root) {
		return BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}
}
