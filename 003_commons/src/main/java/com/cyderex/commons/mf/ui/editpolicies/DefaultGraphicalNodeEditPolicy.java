/*
 * Node-side connection policy: builds create, complete and reconnect commands and shows a
 * highlight around the host while it is the target of a connection or of a flagged add.
 * getConnectionCreateCommand sets the host as source of the ConnectionCommand held by the request,
 * and getConnectionCompleteCommand sets the host as target of that same command. Reconnection is
 * delegated to the connection edit part. Target feedback removes any previous highlight before
 * adding a new one, tracks it in the borderFigure field, and erasing removes it. Subclasses supply
 * the highlight and selection borders for a given zoom.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.borders.MFSidesBorder;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.editors.IReconnectableConnectionEditPart;
import com.cyderex.commons.mf.ui.figures.DefaultGraphicalNodeFigureHighlightBorder;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.editpolicies.FeedbackHelper;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.DropRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public abstract class DefaultGraphicalNodeEditPolicy extends GraphicalNodeEditPolicy implements
		IBorderFigureEditPolicy, IBorderFigureProviderEditPolicy {

	/**
	 * Extended-data key. When it maps to Boolean.TRUE on an add request, showTargetFeedback and
	 * eraseTargetFeedback handle the add as a connection target and show the highlight.
	 */
	public static final String FORCE_SHOW_TARGET_CONNECTION_FEEDBACK = "$_FORCE_SHOW_TARGET_CONNECTION_FEEDBACK_$"; //$NON-NLS-1$
	public static final int BORDER_ARC_RADIUS = 5;
	/**
	 * Both shared borders use a line width of 3: the selection border takes AbsoluteMoveHandle's
	 * selection color, and the highlight border takes HighlightHandle's color.
	 */
	public static final MFSidesBorder SELECTION_BORDER = BorderProvider.getStyledLineBorder(AbsoluteMoveHandle.SELECTION_COLOR, 3, SWT.LINE_SOLID);
	public static final MFSidesBorder HIGHLIGHT_BORDER = BorderProvider.getStyledLineBorder(HighlightHandle.COLOR, 3, SWT.LINE_SOLID);
	/**
	 * The highlight figure now on a feedback layer, or null when none is shown.
	 */
	protected IFigure borderFigure;

	public boolean enableHighlightOnMouseOver() {
		return true;
	}

	public final static IMFBorder getWebMLHighLightRoundedBorder(double scale, Color color, int lineWidth) {
		// The arc radius scales with the zoom, less one, and is floored at zero. Scale 1.0 gives 4
		// and scale 2.0 gives 9. Scale 0.1 gives (int) -0.5, which is 0.
		int arcRadius = Math.max((int) (BORDER_ARC_RADIUS * scale - 1), 0);
		return BorderProvider.getRoundedBorder(arcRadius, lineWidth, color, null, new Point(1, 1));
	}

	/**
	 * Updates the connection feedback so that it follows the request location
	 * without snapping to a target anchor.
	 */
	protected void showCreationFeedback(CreateConnectionRequest request) {
		// Passing null as the anchor leaves the feedback line ending at the pointer instead of
		// snapping to a target.
		FeedbackHelper helper = getFeedbackHelper(request);
		Point p = new Point(request.getLocation());

		helper.update(null, p);
	}

	protected final void showTargetConnectionFeedback(DropRequest request) {
		super.showTargetConnectionFeedback(request);
		// The old highlight is removed before the new one is added, so repeated show calls during
		// a drag keep a single highlight figure.
		removeOldBorderFigure();
		addNewTargetConnectionFeedback(request);
	}

	protected void addNewTargetConnectionFeedback(DropRequest request) {
		addNewBorderFigure();
	}

	protected final void eraseTargetConnectionFeedback(DropRequest request) {
		removeOldBorderFigure();
		super.eraseTargetConnectionFeedback(request);
	}

	/**
	 * Returns null when the preference is off or when the host's parent is the root, so top-level
	 * nodes get no highlight. Plain figures get a DefaultGraphicalNodeFigureHighlightBorder, and
	 * ISelfBordableFigure hosts get a HighlightHandle.
	 */
	protected final IFigure createBorderFigure(final GraphicalEditPart grEditPart) {
		ScalableFreeformRootEditPart rootEditPart = (ScalableFreeformRootEditPart) grEditPart.getRoot();
		boolean enableBorders = MFUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_ENABLE_HIGHLIGHT");
		if (enableBorders && rootEditPart != grEditPart.getParent()) {
			if (!(grEditPart.getFigure() instanceof ISelfBordableFigure)) {
				ZoomManager zoomManager = rootEditPart.getZoomManager();
				IFigure figure = getFigureForBorder(grEditPart);
				double zoom = zoomManager.getZoom();
				// The bounds shrink by one in each dimension, then scale by the zoom, because this
				// figure goes on the unscaled feedback layer. For example, bounds (10, 20, 100,
				// 50) at zoom 2.0 become (20, 40, 198, 98).
				PrecisionRectangle rect = new PrecisionRectangle(figure.getBounds());
				rect.resize(new Dimension(-1, -1));
				rect.performScale(zoom);

				DefaultGraphicalNodeFigureHighlightBorder borderFigure = new DefaultGraphicalNodeFigureHighlightBorder(figure);
				borderFigure.setBorder(createHighlightBorder(grEditPart, zoom));
				borderFigure.setBounds(rect);

				return borderFigure;
			} else {
				HighlightHandle highlightHandle = new HighlightHandle(grEditPart);
				// The handle is relocated at once, so it has bounds before addNewBorderFigure adds
				// it to a layer.
				highlightHandle.getLocator().relocate(highlightHandle);
				return highlightHandle;
			}
		}
		return null;
	}

	/**
	 * An IMFFigure may name an inner figure to outline in place of the whole figure.
	 */
	protected final IFigure getFigureForBorder(GraphicalEditPart grEditPart) {
		IFigure figure = grEditPart.getFigure();
		if (figure instanceof IMFFigure) {
			return ((IMFFigure) figure).getFigureForBorder();
		}
		return figure;
	}

	public abstract IMFBorder createHighlightBorder(final GraphicalEditPart grEditPart, double zoom);

	public abstract IMFBorder createSelectionBorder(final GraphicalEditPart grEditPart, double zoom);

	protected final Command getConnectionCreateCommand(CreateConnectionRequest request) {
		// The request's new object must be a ConnectionCommand. Storing it as the start command
		// lets the target's complete step finish the same command.
		ConnectionCommand cmd = (ConnectionCommand) request.getNewObject();
		cmd.setSource((GraphicalEditPart) getHost());
		if (cmd.canStart()) {
			request.setStartCommand(cmd);
			return cmd;
		}
		return null;
	}

	protected final Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		// Takes the command started on the source; after the target is set, canComplete decides
		// whether the connection is allowed.
		ConnectionCommand cmd = (ConnectionCommand) request.getStartCommand();
		cmd.setTarget((GraphicalEditPart) getHost());
		if (cmd.canComplete()) {
			return cmd;
		}
		return null;
	}

	protected final Command getReconnectSourceCommand(ReconnectRequest request) {
		ConnectionEditPart connEditPart = request.getConnectionEditPart();
		// Other connection edit parts get no command, so their reconnection is refused.
		if (connEditPart instanceof IReconnectableConnectionEditPart) {
			return ((IReconnectableConnectionEditPart) connEditPart).getReconnectSourceCommand(request);
		}
		return null;
	}

	protected final Command getReconnectTargetCommand(ReconnectRequest request) {
		ConnectionEditPart connEditPart = request.getConnectionEditPart();
		if (connEditPart instanceof IReconnectableConnectionEditPart) {
			return ((IReconnectableConnectionEditPart) connEditPart).getReconnectTargetCommand(request);
		}
		return null;
	}

	protected IFigure getFeedbackLayer() {
		GraphicalEditPart grEditPart = (GraphicalEditPart) getHost();
		IFigure figure = grEditPart.getFigure();
		// A HighlightHandle takes its bounds from the figure's unscaled bounds, so it goes on the
		// scaled layer. Other hosts use the base feedback layer, with bounds already scaled in
		// createBorderFigure.
		if (figure instanceof ISelfBordableFigure) {
			return getLayer(LayerConstants.SCALED_FEEDBACK_LAYER);
		} else {
			return super.getFeedbackLayer();
		}
	}

	public final void addNewBorderFigure() {
		GraphicalEditPart grEditPart = (GraphicalEditPart) getHost();
		borderFigure = createBorderFigure(grEditPart);
		if (borderFigure != null) {
			IFigure layer = getFeedbackLayer();
			layer.add(borderFigure);
		}
	}

	public final void removeOldBorderFigure() {
		if (borderFigure == null) {
			return;
		}
		// The figure is removed from its actual parent rather than from getFeedbackLayer, because
		// that layer depends on the host's figure type.
		IFigure layer = borderFigure.getParent();
		layer.remove(borderFigure);
		borderFigure = null;
	}

	public void showTargetFeedback(Request request) {
		// Flagged add requests get connection-style target feedback; all other requests go through
		// GEF's normal feedback handling.
		if (request instanceof DropRequest && RequestConstants.REQ_ADD.equals(request.getType())
				&& Boolean.TRUE.equals(request.getExtendedData().get(FORCE_SHOW_TARGET_CONNECTION_FEEDBACK))) {
			this.showTargetConnectionFeedback((DropRequest) request);
		} else {
			super.showTargetFeedback(request);
		}
	}

	/**
	 * Uses the same test as showTargetFeedback, so the feedback shown for a request is the one
	 * erased.
	 */
	public void eraseTargetFeedback(Request request) {
		if (request instanceof DropRequest && RequestConstants.REQ_ADD.equals(request.getType())
				&& Boolean.TRUE.equals(request.getExtendedData().get(FORCE_SHOW_TARGET_CONNECTION_FEEDBACK))) {
			this.eraseTargetConnectionFeedback((DropRequest) request);
		} else {
			super.eraseTargetFeedback(request);
		}
	}

}
