/*
 * Builds the MF diagram's layer stack by letting GEF create its usual layers, then swapping in the
 * editor's handle layer at the same position and inserting highlight and bookmark layers beneath
 * it. Which optional layers exist is decided by the null-returning hooks, all consulted once from
 * createLayers. The ids of the bookmark layers are recorded as they are added and exposed bottom
 * first through getBookmarkLayerIds.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFWarningLayerHelper.IWarningFileFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;

/**
 * Root edit part of the MF diagrams. Above the zoomed layers it stacks, from bottom to top:
 * the bookmark layers (the general bookmarks, the warnings when the editor filters warning files,
 * the debug locations when the editor has a debug location manager, then the editor's own
 * layers), the highlight layer when the editor makes one, then GEF's handle, feedback and guide
 * layers, the handle layer being the one the editor makes. As a node edit part does for its
 * children, it adds the bookmark figures of its contents (a process's tabs bars) to those layers.
 */
public class MFScalableFreeformRootEditPart extends ScalableFreeformRootEditPart implements GraphicalEditPartWithBookmark {

	/**
	 * The layer of the selection handles.
	 */
	public interface IHandleLayer extends IFigure {
	}

	/**
	 * The layer of the highlight figures, under the handles.
	 */
	public interface IHightlightLayer extends IFigure {
	}

	/**
	 * Key of the highlight layer in the layered pane; looking it up finds nothing when
	 * createHightlightLayer returned null.
	 */
	public static final String HIGHLIGHT_LAYER = "Highlight Layer";

	// made by createLayers, which the super constructor calls: an initializer here would run after it
	private List<String> bookmarkLayerIds;

	private final DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer listenerForBookmarkLayer = new DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer(this);

	public MFScalableFreeformRootEditPart() {
		// Registered at construction so the listener is attached before any content edit part is
		// added to this root.
		addEditPartListener(listenerForBookmarkLayer);
	}

	public final DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer getListenerForBookmarkLayer() {
		return listenerForBookmarkLayer;
	}

	@Override
	protected void createLayers(LayeredPane layeredPane) {
		bookmarkLayerIds = new ArrayList<String>();
		super.createLayers(layeredPane);
		IFigure defaultHandleLayer = layeredPane.getLayer(HANDLE_LAYER);
		int index = layeredPane.getChildren().indexOf(defaultHandleLayer);
		// Removing first keeps the old layer out of the pane and frees the HANDLE_LAYER key for
		// the replacement.
		layeredPane.remove(defaultHandleLayer);
		layeredPane.add(createHandleLayer(), HANDLE_LAYER, index);
		IHightlightLayer hightlightLayer = createHightlightLayer();
		if (hightlightLayer != null) {
			// Inserting at the same index slides the handle layer up one, leaving the highlight
			// directly under it: with the handle layer at 2, the highlight takes 2 and the handles
			// move to 3.
			layeredPane.add(hightlightLayer, HIGHLIGHT_LAYER, index);
		}
		// Also at index, so the general bookmarks go under the highlight, or under the handles
		// when there is none; continuing the example, bookmarks at 2, highlight 3, handles 4.
		addBookmarkLayer(layeredPane, new MFBookmarkLayer(), MFBookmarkLayer.LAYER_ID, index);
		IWarningFileFilter warningFileFilter = getWarningFileFilter();
		if (warningFileFilter != null) {
			// The pre-increment puts each later layer just above the one before it and still under
			// the highlight and handles: warnings at 3 push the highlight to 4 and the handles to
			// 5.
			addBookmarkLayer(layeredPane, new MFWarningLayer(warningFileFilter), MFWarningLayer.LAYER_ID, ++index);
		}
		if (MFDebugLocationLayer.ENABLED && getDebugLocationManager() != null) {
			addBookmarkLayer(layeredPane, new MFDebugLocationLayer(), MFDebugLocationLayer.LAYER_ID, ++index);
		}
		List<String> customLayerIds = addCustomBookmarkLayers(layeredPane);
		if (customLayerIds != null) {
			// Appended after the built-in ids, which keeps the list bottom first as long as the
			// editor's layers go above them.
			bookmarkLayerIds.addAll(customLayerIds);
		}
	}

	private void addBookmarkLayer(LayeredPane layeredPane, AbstractMFBookmarkLayer layer, String layerId, int index) {
		layeredPane.add(layer, layerId, index);
		bookmarkLayerIds.add(layerId);
	}

	/**
	 * The ids of the bookmark layers, bottom first.
	 */
	public final List<String> getBookmarkLayerIds() {
		return Collections.unmodifiableList(bookmarkLayerIds);
	}

	/**
	 * The filter of the files whose warnings are shown; null shows no warning layer.
	 */
	protected IWarningFileFilter getWarningFileFilter() {
		return null;
	}

	/**
	 * The manager of the debug locations shown; null shows no debug location layer.
	 */
	protected IMFDebugLocationManager getDebugLocationManager() {
		return null;
	}

	/**
	 * Adds the editor's own bookmark layers on top and returns their ids, or null for none.
	 */
	protected List<String> addCustomBookmarkLayers(LayeredPane layeredPane) {
		return null;
	}

	protected IHandleLayer createHandleLayer() {
		return new HandleLayer();
	}

	/**
	 * The highlight layer, or null for none.
	 */
	protected IHightlightLayer createHightlightLayer() {
		return null;
	}

	private static final class HandleLayer extends FreeformLayer implements IHandleLayer {
	}
}
