/*
 * A base BPM node figure. It wraps an inner figure with a title row, which holds the label and an
 * optional comment toggle button, and it draws a scaled icon centred in that inner figure. The
 * constructor ties source and target Manhattan anchors to the inner figure and hands these out
 * through getAdapter. updateFigure syncs the figure with the model: it sets the scenario-hidden
 * flag, the toggle button, the wrapped label and the icon, and then repaints. Bookmark creation,
 * indexing and relocation are passed to a warning-figure manager.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.ui.BPMFontHelper;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.ManhattanNodeAnchor;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.AbstractCommentableWrappingFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;
import com.cyderex.commons.startup.commons.FontHelper;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Abstract implement of a node on Business Process Model.
 * 
 */
public abstract class AbstractBPMWrappingFigure extends
		AbstractCommentableWrappingFigure implements IBPMNodeFigure,
		IAdaptable, BorderProvider.ShadowBorderBoundsProvider, HandleBounds {

	public static final Color EXTERNAL_LABEL_FG_COLOR = FigureNameLabel.FG_COLOR;

	private Image icon;
	private final ManhattanNodeAnchor sourceConnectionAnchor;
	private final ManhattanNodeAnchor targetConnectionAnchor;
	private BPMCommentToggleButton toggleCommentBtn;
	private final IBPMWarningFigureManager.WarningFigureManager warningFigureManager;
	private boolean hideInScenario;

	/**
	 * Creates an instance
	 * 
	 */
	public AbstractBPMWrappingFigure() {
		setOpaque(false);
		this.setForegroundColor(ColorConstants.red);
		this.setBackgroundColor(ColorConstants.white);

		// Anchors attach to the inner figure rather than the whole wrapper, so connections meet
		// the node's box and not its title. getManhattanRaysProvider runs from this constructor,
		// so an override cannot rely on subclass fields, which are not yet initialised.
		ManhattanNodeAnchor.ManhattanNodeAnchors anchors = new ManhattanNodeAnchor.ManhattanNodeAnchors(
				this.getInnerFigure(), this.getManhattanRaysProvider());
		this.sourceConnectionAnchor = anchors.sourceAnchor;
		this.targetConnectionAnchor = anchors.targetAnchor;
		this.warningFigureManager = new IBPMWarningFigureManager.WarningFigureManager(this);
	}

	protected final boolean isServiceExecution(IMFElement fileNode) {
		// The match is exact and case-sensitive; the literal is the receiver, so a null attribute
		// value simply gives false.
		return "serviceExecution".equals(fileNode.valueOf("@execution"));
	}

	protected final boolean isUserExecution(IMFElement fileNode) {
		return "userExecution".equals(fileNode.valueOf("@execution"));
	}

	protected final boolean isManualExecution(IMFElement fileNode) {
		return "manualExecution".equals(fileNode.valueOf("@execution"));
	}

	public Rectangle getShadowBorderBounds() {
		// A copy is returned so that callers cannot move the inner figure's bounds.
		return this.getInnerFigure().getBounds().getCopy();
	}

	/**
	 * @param icon
	 *            The icon to set.
	 */
	private final void setIcon(Image icon) {
		this.icon = icon;
	}

	/**
	 * @return Returns the icon.
	 */
	private final Image getIcon() {
		return this.icon;
	}

	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return null;
	}

	@Override
	protected IFigure createTitleFigure(Label label) {
		label.setFont(BPMFontHelper.EXTERNAL_LABEL_FONT);
		label.setForegroundColor(AbstractBPMWrappingFigure.EXTERNAL_LABEL_FG_COLOR);
		// A subclass may override buildCommentToggleButton to return null. The grid then has one
		// column and holds only the label.
		this.toggleCommentBtn = this.buildCommentToggleButton();
		Figure ret = new Figure();

		// With a toggle button, two columns place the button beside the label on the same row.
		GridLayout gl = new GridLayout(this.toggleCommentBtn != null ? 2 : 1,
				false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;

		ret.setLayoutManager(gl);
		ret.add(label, new GridData(SWT.CENTER, SWT.CENTER, false, false));
		if (this.toggleCommentBtn != null) {
			ret.add(this.toggleCommentBtn, this.toggleCommentBtn.createGridData());
		}

		return ret;
	}

	protected BPMCommentToggleButton buildCommentToggleButton() {
		return new BPMCommentToggleButton(this);
	}

	/**
	 * update the figure to mirror his entity model
	 * 
	 * @param element
	 *            - referenced {@link IMFElement}
	 * @param editPartViewer
	 *            - the current viewer
	 */
	public void updateFigure(IMFElement element,
			EditPartViewer editPartViewer) {
		this.hideInScenario = ScenariosHelper.isNotShownInScenario(element,
				editPartViewer);
		if (this.toggleCommentBtn != null) {
			this.toggleCommentBtn.updateFigure(element);
		}

		// An element whose @name is empty gets an empty label and skips the label provider.
		String name = "".equals(element.valueOf("@name")) ? "" : BPMElementLabelProvider.INSTANCE
				.getText(element);

		// WordUtils.wrap breaks lines at spaces so each is at most 25 characters; a single word
		// longer than 25 stays unbroken.
		this.setLabelText(WordUtils.wrap(name, 25));

		Image oldIcon = this.getIcon();
		Image newIcon = this.computeIcon(element);
		// ObjectUtils.equals treats two nulls as equal, so the icon is only reassigned when it
		// actually changes.
		if (!ObjectUtils.equals(oldIcon, newIcon)) {
			this.setIcon(newIcon);
		}

		this.repaint();
	}

	public final boolean isNotShownInScenario() {
		return this.hideInScenario;
	}

	protected abstract Image computeIcon(IMFElement element);

	protected final Font getTitleFont() {
		return FontHelper.BASE_FONT;
	}

	public IFigure getContentPane() {
		return this;
	}

	public void dispose() {
	}

	@Override
	public final void paint(Graphics g) {
		// The scenario graphics are applied before pushState. The saved state therefore includes
		// them, and restoring it at the end does not undo them.
		ScenariosHelper.updateFigureGraphics(this, g);
		g.pushState();
		try {
			g.setAntialias(SWT.ON);

			if (this.getBorder() != null) {
				this.getBorder().paint(this, g, NO_INSETS);
			}

			super.paintClientArea(g);

			Rectangle bounds = this.getInnerFigure().getBounds();

			if (this.icon != null) {
				// The default ratio is 8/12. A 24x24 icon becomes 16x16, and in a 40-wide inner
				// box its left edge lands at bounds.x + (40 - 16) / 2 = bounds.x + 12.
				double imgRatio = this.getImageRatio();
				Dimension iconDim = new Dimension(icon.getBounds().width,
						icon.getBounds().height);
				if (imgRatio != 1) {
					iconDim.width *= imgRatio;
					iconDim.height *= imgRatio;
				}
				g.translate(bounds.x + (bounds.width - iconDim.width) / 2,
						bounds.y + (bounds.height - iconDim.height) / 2);
				if (imgRatio != 1) {
					// Scaling happens after the translation, so the origin stays at the icon's
					// scaled top-left corner and drawImage at 0,0 draws the reduced icon there.
					g.scale(imgRatio);
				}
				g.drawImage(this.icon, 0, 0);
			}
		} finally {
			g.restoreState();
			g.popState();
		}
	}

	
	/**
	 * How much the inner images must be scaled.
	 * @return the scale factor of the icon
	 */
	protected double getImageRatio() {
		// Subclasses override this to change icon size; a ratio of exactly 1 skips both the size
		// arithmetic and the scale call.
		return 8d/12d;
	}

	/**
	 * Left empty because paint already draws the border itself with no insets; painting it here as
	 * well would draw it twice.
	 */
	@Override
	protected final void paintBorder(Graphics graphics) {
	}

	public final Object getAdapter(Class adapter) {
		// Both anchors come back together in one array, source first. Any other adapter type gives
		// null.
		if (adapter == ConnectionAnchor.class) {
			return new ConnectionAnchor[] { this.sourceConnectionAnchor,
					this.targetConnectionAnchor };
		}
		return null;
	}

	public final void updateToolTip(IMFElement element) {
		if (!BPMFigureHelper.ENABLE_TOOL_TIP) {
			return;
		}
		CommentableFigureHelper.setCommentAsToolTip(this, element,
				BPMElementLabelProvider.INSTANCE);
	}

	public IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure() {
		// The comment toggle button serves as the source anchor figure, and this is null when a
		// subclass builds no button.
		return this.toggleCommentBtn;
	}

	public final IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure getConnectionTargetAnchorFigure() {
		return null;
	}

	public final IFigure getFigureForPieMenu() {
		return super.getFigureForBorder();
	}

	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart part, MFScrollingGraphicalViewer viewer) {
		return this.warningFigureManager.createMFBookmarkFigures(part, viewer);
	}

	public int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		// The manager's index is returned whatever figure is passed in.
		return this.warningFigureManager.getBookmarkIndex();
	}

	public void relocateBookmarkFigure(
			AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer, final boolean hasHorizontalBar,
			final boolean hasVerticalBar) {
		this.warningFigureManager.relocateBookmarkFigure(bookmarkFigure,
				viewer);
	}

	public final String getCommentXPath(IMFRootElement root) {
		return BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	public final Rectangle getHandleBounds() {
		// The live bounds of the border figure are returned, not a copy, and the result is null
		// when there is no border figure.
		IFigure fig = this.getFigureForBorder();
		if (fig == null) {
			return null;
		}

		return fig.getBounds();
	}

	public final boolean hasAutomaticPlacing() {
		return true;
	}
}
