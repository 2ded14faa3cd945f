/*
 * Base node figure that assembles a layout, border, opaque background, an optional title child and
 * a content pane child in its constructor. It also supplies connection anchors through getAdapter,
 * picking a Manhattan anchor pair or a single box anchor depending on the enclosing connection
 * layer's router. Both kinds of anchor are created lazily and cached. The box anchor meets the ray
 * toward the reference point at the edge of getFigureForBorder's bounds. Direct editing sizes the
 * cell editor's text with the editor font and places it at a location the subclass gives.
 */
package com.cyderex.commons.mf.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanNodeAnchor;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.tools.DefaultDirectEditManager;
import com.cyderex.commons.mf.ui.tools.DirectEditManager2;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * Base figure for nodes, made of an optional title figure and a content pane figure.
 * <ul>
 * <li>The title figure is created by <code>createTitleFigure()</code>; when it results null no title is added.</li>
 * <li>The content pane figure is created by <code>createContentPaneFigure()</code>.</li>
 * <li>The layout manager is a <code>ToolbarLayout</code> by default; override <code>createLayoutManager()</code>
 * to use a different one.</li>
 * </ul>
 */
public abstract class NodeFigure extends Figure implements IMFFigure, IAdaptable {

	private static final Color BORDER_COLOR = new Color(null, 120,120,120);

	/**
	 * Each owner's anchors compare equal, so they are interchangeable as map keys and in
	 * comparisons.
	 */
	private final static class _Anchor extends AbstractConnectionAnchor {

		public _Anchor(final NodeFigure owner) {
			super(owner);
		}
		
		@Override
		public NodeFigure getOwner() {
			return (NodeFigure) super.getOwner();
		}
		
		@Override
		public org.eclipse.draw2d.geometry.Point getLocation(final org.eclipse.draw2d.geometry.Point reference) {
			// Reuses draw2d's shared scratch rectangle instead of allocating one; its contents are
			// valid only within this call.
			final Rectangle r = Rectangle.SINGLETON;
			r.setBounds(getBox());
			// shift the box by one pixel and enlarge it by one pixel
			r.translate(-1, -1);
			r.resize(1, 1);
			getOwner().translateToAbsolute(r);
			float centerX = r.x + 0.5f * r.width;
			float centerY = r.y + 0.5f * r.height;
			// An empty box or a reference exactly at the centre leaves no direction to project
			// along, so the centre is returned.
			if (r.isEmpty() || (reference.x == (int) centerX && reference.y == (int) centerY)) {
				return new org.eclipse.draw2d.geometry.Point((int) centerX, (int) centerY);
			}
			float dx = reference.x - centerX;
			float dy = reference.y - centerY;
			float scale = .5f / Math.max(Math.abs(dx) / r.width, Math.abs(dy) / r.height);
			dx *= scale;
			dy *= scale;
			centerX += dx;
			centerY += dy;
			return new org.eclipse.draw2d.geometry.Point(Math.round(centerX), Math.round(centerY));
		}
		
		private Rectangle getBox() {
		    return getOwner().getFigureForBorder().getBounds();
		}
		
		@Override
		public org.eclipse.draw2d.geometry.Point getReferencePoint() {
			org.eclipse.draw2d.geometry.Point ref = getBox().getCenter();
			getOwner().translateToAbsolute(ref);
			return ref;
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof _Anchor) {
				_Anchor other = (_Anchor) obj;
				if (other.getOwner() == getOwner()) {
					return true;
				}
			}
			return false;
		}
		
		public int hashCode() {
			return getOwner().hashCode();
		}
		
	}

	public static final int XY_LAYOUT_TYPE = 1;
	public static final int TOOLBAR_LAYOUT_TYPE = 2;

	/**
	 * Typed Object because the Manhattan variant caches a ConnectionAnchor array instead of a
	 * single anchor.
	 */
	private Object fConnectionAnchor;
	private Object fManhattanConnectionAnchor;

	private final IFigure titleFigure;
	private final IFigure contentPaneFigure;
	
	/**
	 * Steps are ordered: the layout and border are set before any children are added. The create
	 * hooks run from this constructor, before subclass field initializers have run, so overrides
	 * must not depend on subclass fields.
	 */
	public NodeFigure(final Color bgColor) {
		super();
		final LayoutManager layout = this.createLayoutManager();
		this.setLayoutManager(layout);
		this.setBorder(this.createBorder());
		this.setBackgroundColor(bgColor);
		this.setOpaque(true);
		
		this.titleFigure = this.createTitleFigure();
		this.contentPaneFigure = this.createContentPaneFigure();

		this.handlePreAddChildren();
		if (this.titleFigure != null) {
			this.add(this.titleFigure, this.createTitleFigureConstraint());
		}
		this.addContentPaneFigure(contentPaneFigure);
		this.handlePostAddChildren();
	}

	/**
	 * Overridable so subclasses can wrap or place the content pane differently; the returned
	 * figure is not stored.
	 */
	protected IFigure addContentPaneFigure(final IFigure contentPaneFigure) {
		this.add(contentPaneFigure, this.createContentPaneFigureConstraint());
		return contentPaneFigure;
	}
	
	protected void handlePreAddChildren() {
	}

	protected void handlePostAddChildren() {
	}

	protected LayoutManager createLayoutManager() {
		return new ToolbarLayout();
	}

	/**
	 * A 1-pixel solid grey line around a 1-pixel margin.
	 */
	protected Border createBorder() {
		return BorderProvider.makeCompoundBorder(BorderProvider.getStyledLineBorder(BORDER_COLOR, 1, SWT.LINE_SOLID),BorderProvider.getMarginBorder(1));
	}
	
	protected abstract IFigure createTitleFigure();
	
	protected Object createTitleFigureConstraint() {
		return null;
	}
	
	protected abstract IFigure createContentPaneFigure();
	
	protected Object createContentPaneFigureConstraint() {
		return null;
	}
	
	@Override
	public IFigure getContentPane() {
		return this.contentPaneFigure;
	}

	@Override
	public void dispose() {
		
	}
	
	public final Rectangle getInitialFeedbackBounds() {
	    return this.getFigureForBorder().getBounds().getCopy();
	}

	@Override
	public IFigure getFigureForBorder() {
		return this;
	}
	
    public IFigure getFigureForPieMenu() {
        return this.getFigureForBorder();
    }
	
	/**
	 * For ConnectionAnchor.class, a Manhattan router on the enclosing connection layer yields the
	 * two-element source/target array, and any other router yields the single box anchor. Every
	 * other adapter type gets null.
	 */
	public Object getAdapter(final Class adapter) {
		if (adapter == ConnectionAnchor.class) {
			final ConnectionRouter connectionRouter = 
				FigureHelper.findConnectionLayer(this).
					getConnectionRouter();
			if (connectionRouter instanceof MFManhattanConnectionRouter) {
				return this.getManhattanConnectionAnchor();
			} else {
				return this.getConnectionAnchor();
			}
		}
		return null;
	}

	/**
	 * Created once on first request; a factory returning null throws NullPointerException here
	 * instead of being cached.
	 */
	private Object getConnectionAnchor() {
		if (this.fConnectionAnchor == null) {
			this.fConnectionAnchor = Preconditions.checkNotNull(this.createConnectionAnchor());
		}
		return this.fConnectionAnchor;
	}

	private Object getManhattanConnectionAnchor() {
		if (this.fManhattanConnectionAnchor == null) {
			this.fManhattanConnectionAnchor = Preconditions.checkNotNull(createManhattanConnectionAnchor());
		}
		return this.fManhattanConnectionAnchor;
	}

	protected Object createConnectionAnchor() {
		return new _Anchor(this);
	}

	/**
	 * The source anchor comes first and the target anchor second.
	 */
	protected ConnectionAnchor[] createManhattanConnectionAnchor() {
		final ManhattanNodeAnchor.ManhattanNodeAnchors anchors = new ManhattanNodeAnchor.ManhattanNodeAnchors(this,
				getManhattanRaysProvider());
		return new ConnectionAnchor[] { anchors.sourceAnchor, anchors.targetAnchor }; 
	}
	
	/**
	 * The default null is passed on as the rays provider of the Manhattan anchors.
	 */
	protected ManhattanRaysProvider getManhattanRaysProvider(){
		return null;
	}

	/**
	 * The editor width is the text's preferred width plus 20 pixels, and the height is the
	 * preferred height plus 1. When the location cannot be mapped onto the figure canvas, the
	 * bounds stay unchanged, yet true is still returned.
	 */
	public final boolean relocateDirectEditCellEditor(final CellEditor cellEditor) {
		final Text text = DefaultDirectEditManager.getCellEditorText(cellEditor);
		text.setFont(this.getDirectEditorFont());
		final Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		org.eclipse.draw2d.geometry.Point loc = this.getDirectEditAbsoluteLocation();
		loc = DirectEditManager2.relocateToFigureCanvas(loc, cellEditor, text);
		if (loc != null) {
			cellEditor.getControl().setBounds(loc.x, loc.y, pref.x + 20, pref.y + 1);
		}
		return true;
	}
	
	protected abstract org.eclipse.draw2d.geometry.Point getDirectEditAbsoluteLocation();
	
	protected abstract Font getTitleFont();
	
	protected Font getDirectEditorFont() {
		return getTitleFont();
	}
	
	public boolean isOnTitleFigure(org.eclipse.draw2d.geometry.Point location){
		return false;
	}
	
}
