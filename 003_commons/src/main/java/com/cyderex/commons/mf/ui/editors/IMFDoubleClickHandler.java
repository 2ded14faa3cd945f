/*
 * Defines typed double-click handlers for GEF edit parts, with request wrappers that hold the
 * original GEF request. A caller wraps the GEF request in the default request class for a tree
 * node, graph node or graph connection, then passes it with the edit part to the typed
 * handleDoubleClick. By default that method forwards the unwrapped GEF request to the untyped
 * overload, which does nothing, and reports the click as consumed. Graph-node requests work out
 * once, when built, whether the click fell on the node figure's title.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.figures.NodeFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.requests.LocationRequest;

/**
 * Model independent handler for double clicks.
 * 
 * 
 */
public interface IMFDoubleClickHandler<E extends EditPart, R extends IMFDoubleClickHandler.IRequest> {
	interface IRequest {
		Request getGefRequest();
	}

	interface ITreeNodeRequest extends IRequest {
	}

	interface IGraphRequest extends IRequest {
	}

	interface IGraphNodeRequest extends IGraphRequest {
		boolean isOnTitleFigure();
	}

	interface IGraphConnectionRequest extends IGraphRequest {
	}

	public abstract static class AbstractRequest implements IRequest {
		private final Request fGefRequest;

		public AbstractRequest(Request gefRequest) {
			// A null GEF request fails here with a NullPointerException, so getGefRequest never
			// returns null.
			this.fGefRequest = Preconditions.checkNotNull(gefRequest);
		}

		public final Request getGefRequest() {
			return this.fGefRequest;
		}
	}

	public static class DefaultTreeNodeRequest extends AbstractRequest implements ITreeNodeRequest {
		public DefaultTreeNodeRequest(Request gefRequest) {
			super(gefRequest);
		}
	}

	public static abstract class AbstractGraphRequest extends AbstractRequest implements IGraphRequest {
		public AbstractGraphRequest(Request gefRequest) {
			super(gefRequest);
		}
	}

	public static class DefaultGraphNodeRequest extends AbstractGraphRequest implements IGraphNodeRequest {
		private final boolean isOnTitleFigure;
		private final NodeEditPart fNodeEditPart;

		public DefaultGraphNodeRequest(Request gefRequest, NodeEditPart nodeEditPart) {
			super(gefRequest);
			this.fNodeEditPart = Preconditions.checkNotNull(nodeEditPart);
			// Computed once, after the null check on the edit part, so later changes to the figure
			// are not reflected.
			this.isOnTitleFigure = computeIsOnTitleFigure(gefRequest, nodeEditPart);
		}

		public boolean isOnTitleFigure() {
			return this.isOnTitleFigure;
		}

		/**
		 * Returns false unless the figure is a NodeFigure and the request is a LocationRequest; in
		 * that case the figure judges the click location. Any exception is logged against the
		 * plug-in's bundle and yields false, so it never stops the request from being built.
		 */
		private static boolean computeIsOnTitleFigure(Request gefRequest, NodeEditPart nodeEditPart) {
			try {
				IFigure figure = nodeEditPart.getFigure();
				if (!(figure instanceof NodeFigure)) {
					return false;
				}
				if (!(gefRequest instanceof LocationRequest)) {
					return false;
				}
				Point location = ((LocationRequest) gefRequest).getLocation();
				return ((NodeFigure) figure).isOnTitleFigure(location);
			} catch (Exception e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				return false;
			}
		}
	}

	public static class DefaultGraphConnectionRequest extends AbstractGraphRequest implements IGraphConnectionRequest {
		public DefaultGraphConnectionRequest(Request gefRequest) {
			super(gefRequest);
		}
	}
	
	/**
	 * Pairs each request kind with its edit part: tree nodes with TreeEditPart, graph nodes with
	 * NodeEditPart, and connections with ConnectionEditPart.
	 */
	public interface IMFTreeNodeDoubleClickHandler extends IMFDoubleClickHandler<TreeEditPart, ITreeNodeRequest> {}
	public interface IMFGraphNodeDoubleClickHandler extends IMFDoubleClickHandler<NodeEditPart, IGraphNodeRequest> {}
	public interface IMFGraphConnectionDoubleClickHandler extends IMFDoubleClickHandler<ConnectionEditPart, IGraphConnectionRequest> {}

	/**
	 * Handle a double click event relative to a given edit part and request.
	 * 
	 * @param editPart
	 * @param request
	 * @return true when the double click is consumed; by default it is handed to
	 *         {@link #handleDoubleClick(EditPart, Request)} with its GEF request, and consumed.
	 */
	default boolean handleDoubleClick(E editPart, R request) {
		handleDoubleClick((EditPart) editPart, request.getGefRequest());
		return true;
	}

	/**
	 * Handles a double click on the edit part, given the GEF request; does nothing by default.
	 */
	default void handleDoubleClick(EditPart editPart, Request request) {
	}
}
