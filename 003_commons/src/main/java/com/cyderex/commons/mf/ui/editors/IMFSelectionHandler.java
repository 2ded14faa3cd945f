package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

import java.util.List;
import java.util.Set;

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
 * Decides the graph editor's behavior for selection, navigation, reveal, zoom, deletion and
 * layers.
 */
public interface IMFSelectionHandler {
	/**
	 * Compute the parent element for selection purposes.
	 * @return the parent element for selection purposes.
	 */
	IMFElement getParentForSelection(IMFElement element);

	/**
	 * Computes the root element of a new graph editor based on a passed
	 * element.
	 * 
	 * @param element the root element.
	 * @param mainRoot the root of the hierarchy.
	 * @return the root element of a new graph editor based on a passed element.
	 */
	IMFElement computeNewGraphEditorInputElement(IMFElement element, IMFElement curInput, IMFRootElement mainRoot);

	/**
	 * Returns the set of all root elements that are available for the current editor.
	 * @param mainRoot the main element
	 * @return the set of all root elements that are available for the current editor
	 */
	Set<IMFElement> computeAvailableGraphEditorRoots(IMFElement mainRoot);

	/**
	 * Convenience method for obtaining the root model element which will be displayed inside the outline view
	 * 
	 * @param elem
	 *            The current input of the graph editor
	 * @return the model element to set as root content of the outline view
	 */
	IMFElement getOutlineRootModel(IMFElement elem);

	/**
	 * Whether revealing an element may scroll horizontally; the next method covers vertical
	 * scrolling.
	 */
	boolean isEnableHorizontalReveal();

	boolean isEnableVerticalReveal();

	/**
	 * Centering is decided per edit part, unlike the plain reveal flags.
	 */
	boolean isEnableHorizontalCenteringReveal(EditPart ep);

	boolean isEnableVerticalCenteringReveal(EditPart ep);

	boolean canBeClosed();

	void notifyGraphEditorClosed(MFGraphEditor closedEditor);

	/**
	 * Lists the outline elements that need refreshing when the editor input changes from the last
	 * input to the new one.
	 */
	List<IMFElement> getElementsToRefreshInOutlineDueToInputChange(IMFElement lastEditorInput, IMFElement newEditorInput);

	/**
	 * Returns the tree children list with entries removed for the given editor.
	 */
	List<?> filterOutTreeModelChildren(List<?> modelChildren, MFGraphEditor mfGraphEditor);

	void notifySelectionChanged(MFGraphEditor editor, ISelection newSelection);

	void configureZoomManager(ZoomManager zoomManager, MFGraphEditor editor);

	Insets createWorkAreaInsets();

	void dispose(MFGraphEditor mfGraphEditor);

	Point getZoomToRectangleOffset();

	MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor editor);

	AlphaFigureManager createAlphaFigureManager(MFGraphEditor editor);

	GridLayer createGridLayer(MFScalableFreeformRootEditPart editPart);

	boolean canBeRelocatedToTopLeftPoint(GraphicalEditPart child);

	/**
	 * Spacing used by the editor grid; it should match the layer from createGridLayer.
	 */
	int getGridSpacing();

	int getLeftFloatingPaletteColumns();
	
	void fillNoGraphWorkArea(Composite workArea, MFGraphEditor editor);
	
	void refresh(MFGraphEditor editor, MFElementChangedEvent event);
	
	MFScalableFreeformRootEditPart.IHandleLayer createHandleLayer();

	MFScalableFreeformRootEditPart.IHightlightLayer createHightlightLayer();

	/**
	 * The result is a boxed Boolean, so callers must handle null as a third answer.
	 */
	Boolean requiresGraphPanel(MFGraphEditor e, ISelection selection);

	ConfirmDeleteAction createConfirmDeleteAction(MFGraphEditor editor, EditPartViewer viewer);

	/**
	 * The handler builds both the confirming action and the command that deletes the elements.
	 */
	DeleteCommand createDeleteCommand(MFGraphEditor editor, Set<IMFElement> elements, EditPartViewer viewer);

	void routeAll(MFGraphEditor editor);

	IContentOutlinePage getOutline(MFGraphEditor editor, MFGraphContentOutlinePage mfGraphContentOutlinePage);

	boolean belongsTo(IMFElement e, MFGraphEditor editor);

	/**
	 * This string is later given back to applyNavigationExtraInfo as ExtraInfo, so the two methods
	 * must agree on its content.
	 */
	String getNavigationExtraInfo(MFGraphEditor editor);

	void applyNavigationExtraInfo(MFGraphEditor editor, MFNavigationLocationProvider.MFNavigationMarkerModel.ExtraInfo extraInfo);

	ISpecialInputElementType getSpecialInputElementType(IMFElement rE);

	MFPieMenuControl.PieMenuConfigurationProvider createPieMenuConfigurationProvider();

	/**
	 * Called before navigation to a marker; handlePostGotoMarker is called after it for the same
	 * marker model.
	 */
	void handlePreGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel markerModel, MFGraphEditor graphEditor);

	void handlePostGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel markerModel, MFGraphEditor graphEditor);
}
