/*
 * Provides the stock answers an MF graph editor asks its selection handler for: reveal and
 * centering flags, grid spacing, layers, outline and navigation hooks, and delete hooks. Most
 * queries return a fixed value, null or the input they were given, and most notifications do
 * nothing. Subclasses override single methods to change one feature. Only the two reveal flags are
 * state; they are fixed at construction and exposed through final getters. The few methods with
 * logic are belongsTo, which walks an element's parent chain, and
 * computeNewGraphEditorInputElement, which resolves the element's current root through a registry
 * XPath provider. fillNoGraphWorkArea is a final entry point that checks its arguments before
 * calling the doFillNoGraphWorkArea hook.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * A default selection handler which defines a default setup of graph editor features.
 */
public class DefaultGraphEditorSelectionHandler implements IMFSelectionHandler {

	/**
	 * If true - the horizontal reveal is enabled.
	 * 
	 * @see {@link #isEnableHorizontalReveal()}
	 */
	private final boolean enableHorizontalReveal;
	/**
	 * If true - the vertical reveal is enabled.
	 * 
	 * @see {@link #isEnableVerticalReveal()}
	 */
	private final boolean enableVerticalReveal;

	/**
	 * Creates a new handler.
	 * 
	 * @param enableHorizontalReveal @see {@link #isEnableHorizontalReveal()}
	 * @param enableVerticalReveal @see {@link #isEnableVerticalReveal()}
	 */
	protected DefaultGraphEditorSelectionHandler(boolean enableHorizontalReveal, boolean enableVerticalReveal) {
		// Both flags are final, so reveal behaviour cannot change during the handler's lifetime; a
		// subclass picks it through this protected constructor.
		this.enableHorizontalReveal = enableHorizontalReveal;
		this.enableVerticalReveal = enableVerticalReveal;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getOutlineRootModel(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	public IMFElement getOutlineRootModel(IMFElement editorModelElem) {
		// The editor's own model element doubles as the outline root, so the outline shows the
		// same tree as the graph.
		return editorModelElem;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createConfirmDeleteAction(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      org.eclipse.gef.EditPartViewer)
	 */
	@Override
	public ConfirmDeleteAction createConfirmDeleteAction(MFGraphEditor graphEditor, EditPartViewer viewer) {
		// A new delete action is built for each call, bound to the given editor and viewer.
		return new ConfirmDeleteAction(graphEditor, viewer);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createDeleteCommand(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      java.util.Set, org.eclipse.gef.EditPartViewer)
	 */
	@Override
	public DeleteCommand createDeleteCommand(MFGraphEditor graphEditor, Set<IMFElement> modelElems,
			EditPartViewer viewer) {
		// By default no delete command is provided for the given model elements.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#isEnableHorizontalReveal()
	 */
	@Override
	public final boolean isEnableHorizontalReveal() {
		return enableHorizontalReveal;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#isEnableVerticalReveal()
	 */
	@Override
	public final boolean isEnableVerticalReveal() {
		return enableVerticalReveal;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#isEnableHorizontalCenteringReveal(org.eclipse.gef.EditPart)
	 */
	@Override
	public boolean isEnableHorizontalCenteringReveal(EditPart part) {
		// Horizontal centering is enabled for every edit part, whatever its type.
		return true;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#isEnableVerticalCenteringReveal(org.eclipse.gef.EditPart)
	 */
	@Override
	public boolean isEnableVerticalCenteringReveal(EditPart part) {
		// Vertical centering is likewise enabled for every edit part.
		return true;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createWorkAreaInsets()
	 */
	@Override
	public Insets createWorkAreaInsets() {
		// No work area insets are supplied by default.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#requiresGraphPanel(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public Boolean requiresGraphPanel(MFGraphEditor graphEditor, ISelection selection) {
		// Boxed true, so callers receive a non-null Boolean and every selection asks for the graph
		// panel.
		return true;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getGridSpacing()
	 */
	@Override
	public int getGridSpacing() {
		// Grid spacing of 10 units between grid lines.
		return 10;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getOutline(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage)
	 */
	@Override
	public IContentOutlinePage getOutline(MFGraphEditor graphEditor, MFGraphContentOutlinePage outlinePage) {
		// The supplied outline page is used unchanged.
		return outlinePage;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#configureZoomManager(org.eclipse.gef.editparts.ZoomManager,
	 *      com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public void configureZoomManager(ZoomManager zoomManager, MFGraphEditor graphEditor) {
		// no-op
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#computeNewGraphEditorInputElement(com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFRootElement)
	 */
	@Override
	public IMFElement computeNewGraphEditorInputElement(IMFElement element, IMFElement graphModel,
			IMFRootElement rootElement) {
		// For a non-null element, the registry provider for that element's model id computes the
		// current root XPath, and the element then selects the single node it points to. A null
		// element yields null without calling the registry.
		return element != null ? element.selectSingleElement(MFUIRegistry.getRootXPathProvider(element.getModelId())
				.computeCurrentRootXPath(element)) : null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#computeAvailableGraphEditorRoots(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	public Set<IMFElement> computeAvailableGraphEditorRoots(IMFElement graphEditorElement) {
		// A fresh mutable set holding only the given element, so the editor element is its own
		// sole available root.
		Set<IMFElement> set = new HashSet<IMFElement>();
		set.add(graphEditorElement);
		return set;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getParentForSelection(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	public IMFElement getParentForSelection(IMFElement elem) {
		// Selection moves to the direct parent; a null element gives null rather than an
		// exception.
		return elem != null ? elem.getParentElement() : null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#canBeClosed()
	 */
	@Override
	public boolean canBeClosed() {
		// Graph editors using this handler report that they cannot be closed.
		return false;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#notifyGraphEditorClosed(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public void notifyGraphEditorClosed(MFGraphEditor graphEditor) {
		// no-op
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getElementsToRefreshInOutlineDueToInputChange(com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	public List<IMFElement> getElementsToRefreshInOutlineDueToInputChange(IMFElement newElement, IMFElement oldElement) {
		// No extra outline elements are refreshed when the input changes.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#filterOutTreeModelChildren(java.util.List,
	 *      com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public List<?> filterOutTreeModelChildren(List<?> children, MFGraphEditor graphEditor) {
		// The tree children are passed through without filtering.
		return children;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#notifySelectionChanged(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void notifySelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
		// Any Throwable raised while revealing the highlighted selection is swallowed, so a
		// selection change never reports a failure to its caller.
		try {
			graphEditor.getGraphicalViewer().revealCurrentHighlightSelection();
		} catch (Throwable t) {
			// ignored
		}
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#dispose(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public void dispose(MFGraphEditor graphEditor) {
		// no-op
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getZoomToRectangleOffset()
	 */
	@Override
	public Point getZoomToRectangleOffset() {
		// No offset is applied when zooming to a rectangle.
		return null;
	}

	/**
	 * Performs an action before deletion; by default nothing is done.
	 * 
	 * @param selectedObjects the selected objects
	 * @return always false
	 */
	public boolean performPreDeleteAction(List<?> selectedObjects) {
		return false;
	}

	/**
	 * Tells whether an action before deletion can be performed; by default it cannot.
	 * 
	 * @param selectedObjects the selected objects
	 * @return always false
	 */
	public boolean canPerformPreDeleteAction(List<?> selectedObjects) {
		return false;
	}

	/**
	 * Performs an action after deletion; by default nothing is done.
	 * 
	 * @param selectedObjects the selected objects
	 * @param graphEditor the graph editor
	 * @return always false
	 */
	public boolean performPostDeleteAction(List<?> selectedObjects, MFGraphEditor graphEditor) {
		return false;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getSelectionToolHandler(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor graphEditor) {
		// No custom selection-tool handler by default.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createAlphaFigureManager(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public AlphaFigureManager createAlphaFigureManager(MFGraphEditor graphEditor) {
		// No alpha figure manager by default.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createGridLayer(com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart)
	 */
	@Override
	public GridLayer createGridLayer(MFScalableFreeformRootEditPart scalableFreeformRootEditPart) {
		// No grid layer is created here.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#canBeRelocatedToTopLeftPoint(org.eclipse.gef.GraphicalEditPart)
	 */
	@Override
	public boolean canBeRelocatedToTopLeftPoint(GraphicalEditPart editPart) {
		// No edit part may be moved to the top-left point by default.
		return false;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#fillNoGraphWorkArea(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public final void fillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor) {
		// Both arguments are checked, editor first, before the hook runs; Guava throws
		// NullPointerException on null, so doFillNoGraphWorkArea can rely on non-null arguments.
		Preconditions.checkNotNull(graphEditor);
		Preconditions.checkNotNull(noGraphWorkArea);
		doFillNoGraphWorkArea(noGraphWorkArea, graphEditor);
	}

	/**
	 * Template method for {@link #fillNoGraphWorkArea(Composite, MFGraphEditor)}.
	 * 
	 * @param noGraphWorkArea
	 * @param graphEditor
	 */
	protected void doFillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor) {
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#refresh(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      com.cyderex.commons.mf.MFElementChangedEvent)
	 */
	@Override
	public void refresh(MFGraphEditor graphEditor, MFElementChangedEvent event) {
		// no-op
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#belongsTo(com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public boolean belongsTo(IMFElement element, MFGraphEditor graphEditor) {
		// A null graphEditor fails here with an exception, before any element is examined.
		IMFElement graphEditorElement = graphEditor.getGraphEditorElement();
		// Walks from the element up through its parents and compares each against the editor
		// element by identity. For example, with element E, parent P and editor element G as P's
		// parent, the loop checks E, then P, then G and returns true at G. A null element, or
		// reaching the top of the chain without a match, gives false.
		for (IMFElement temp = element; temp != null; temp = temp.getParentElement()) {
			if (temp == graphEditorElement) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#routeAll(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public void routeAll(MFGraphEditor graphEditor) {
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getLeftFloatingPaletteColumns()
	 */
	@Override
	public int getLeftFloatingPaletteColumns() {
		// The left floating palette gets a single column.
		return 1;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getNavigationExtraInfo(com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public String getNavigationExtraInfo(MFGraphEditor graphEditor) {
		// No extra navigation info is recorded.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#applyNavigationExtraInfo(com.cyderex.commons.mf.ui.editors.MFGraphEditor,
	 *      com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider.MFNavigationMarkerModel.ExtraInfo)
	 */
	@Override
	public void applyNavigationExtraInfo(MFGraphEditor graphEditor,
			MFNavigationLocationProvider.MFNavigationMarkerModel.ExtraInfo extraInfo) {
	}

	/**
	 * A default implementation for a handle layer.
	 */
	private static final class HandleLayer extends FreeformLayer implements MFScalableFreeformRootEditPart.IHandleLayer {

		/**
		 * @see org.eclipse.draw2d.Figure#toString()
		 */
		@Override
		public String toString() {
			// Label appended to the figure's default text so this layer can be told apart in debug
			// output.
			return super.toString() + " [" + "Handle Layer" + "]";
		}
	}

	/**
	 * A default implementation for an highlight layer.
	 */
	private static final class HightlightLayer extends FreeformLayer
			implements MFScalableFreeformRootEditPart.IHightlightLayer {

		/**
		 * @see org.eclipse.draw2d.Figure#toString()
		 */
		@Override
		public String toString() {
			// Label appended likewise for the highlight layer.
			return super.toString() + " [" + "Highlight Layer" + "]";
		}
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createHandleLayer()
	 */
	@Override
	public MFScalableFreeformRootEditPart.IHandleLayer createHandleLayer() {
		// A new layer instance is returned on each call.
		return new HandleLayer();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createHightlightLayer()
	 */
	@Override
	public MFScalableFreeformRootEditPart.IHightlightLayer createHightlightLayer() {
		// A new highlight layer instance is returned on each call.
		return new HightlightLayer();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#getSpecialInputElementType(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	public ISpecialInputElementType getSpecialInputElementType(IMFElement newGraphEditorInputElement) {
		// No special input element type by default.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#createPieMenuConfigurationProvider()
	 */
	@Override
	public MFPieMenuControl.PieMenuConfigurationProvider createPieMenuConfigurationProvider() {
		// No pie menu configuration by default.
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#handlePreGotoMarker(com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider.MFNavigationMarkerModel,
	 *      com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public void handlePreGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel,
			MFGraphEditor graphEditor) {
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IMFSelectionHandler#handlePostGotoMarker(com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider.MFNavigationMarkerModel,
	 *      com.cyderex.commons.mf.ui.editors.MFGraphEditor)
	 */
	@Override
	public void handlePostGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel,
			MFGraphEditor activeGraphEditor) {
	}
}
