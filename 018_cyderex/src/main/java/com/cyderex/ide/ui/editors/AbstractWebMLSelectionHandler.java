/*
 * Reacts to selection changes in a graph editor by highlighting, in its graph viewer, the
 * graphical edit parts that stand for elements selected in a tree viewer. It then hands over to
 * the superclass and asks the grid view to reveal its own highlight selection. The parts left
 * highlighted after each call are kept in an instance field, so the next call can take them out of
 * the viewer's highlights before adding new ones. dispose empties that field. The class also
 * derives XPath strings for the outline root and the editor input, and gives a zoom manager fixed
 * zoom levels and fit modes.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.DefaultGraphEditorSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IDefaultGraphicalBorderEditPart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphTreeViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.grid.views.GridView;
import com.cyderex.ide.ui.grid.views.GridViewPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;

public abstract class AbstractWebMLSelectionHandler extends
		DefaultGraphEditorSelectionHandler {

	/**
	 * Constant switch around the highlight bookkeeping in notifySelectionChanged; when false, only
	 * the superclass call and the grid view step run.
	 */
	private static final boolean ENABLE_F2613 = true;
	
	/**
	 * Zoom factors in ascending order, where 1.00 is actual size.
	 */
	private static final double[] ZOOM_LEVELS;
	static {
		ZOOM_LEVELS = new double[] { 0.1, 0.25, 0.35, 0.5, 0.75, 0.8, 0.9,
				1.00, 1.50, 2.00, 2.50, 3.00, 4.00, 5.00 };
	}
	
	@SuppressWarnings("unchecked")
	private final static List<String> ZOOM_LEVEL_CONTRIBUTIONS;
	static {
		// The named fit modes offered next to the numeric levels; the capacity matches the three
		// entries added.
		ZOOM_LEVEL_CONTRIBUTIONS = new ArrayList<String>(3);
		ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_ALL);
		ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_WIDTH);
		ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_HEIGHT);
	}

	/**
	 * Every graphical edit part left highlighted by the last notification, both new and carried
	 * over, so the next notification can remove all of them first.
	 */
	private final Collection<GraphicalEditPart> lastEditPartsToHightlight = new HashSet<GraphicalEditPart>();
	
	public AbstractWebMLSelectionHandler() {
		super(true, true);
	}

	public void dispose(MFGraphEditor graphEditor) {
		// Dropping the references keeps edit parts of a disposed editor from being held by this
		// handler.
		lastEditPartsToHightlight.clear();
		super.dispose(graphEditor);
	}
	
	public final void notifySelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
		MFGraphEditor activeGraphEditor = null;
		try {
			// If the adapter is missing, is not a multi-editor, or graphEditor is null, the
			// exception is swallowed and activeGraphEditor stays null, which skips highlighting.
			activeGraphEditor = ((MFMultiEditor)graphEditor.getAdapter(MFMultiEditor.class)).getActiveGraphEditor();
		}catch (Throwable th) {
			// Do nothing
		}
		if (graphEditor != null) {
			// Only the page that is active in the multi-editor updates highlights.
			if (activeGraphEditor == graphEditor) {
            	if (ENABLE_F2613) {
	            	final MFScrollingGraphicalViewer editPartViewer = graphEditor.getMFScrollingGraphicalViewer();
	            	
	            	Collection<GraphicalEditPart> editPartsToHightlight1 = null;
	        		// An empty or non-structured selection leaves the new set null, so the old
	        		// highlights are only cleared.
	        		if (selection instanceof StructuredSelection && !selection.isEmpty()) {
	    				editPartsToHightlight1 = getElementsToHighlight(activeGraphEditor, (StructuredSelection)selection);
	    			}
	        		Collection<EditPart> currentHighlightedEditParts = editPartViewer.getCurrentHighlightedEditParts();
	        		// Works on a copy so the viewer's own collection is not changed in place; a
	        		// null collection becomes an empty set.
	        		final Collection<EditPart> currentHighlightedEditPartsClone = (currentHighlightedEditParts != null)
	        			? new HashSet<EditPart>(currentHighlightedEditParts) 
	        			: new HashSet<EditPart>();
	            	if (!lastEditPartsToHightlight.isEmpty() && currentHighlightedEditPartsClone != null) {
	            		currentHighlightedEditPartsClone.removeAll(lastEditPartsToHightlight);
						// Removes the border figure from the first previously highlighted
						// connection that has a border policy, then stops.
						for (final GraphicalEditPart grEditPart : lastEditPartsToHightlight) {
							if (grEditPart instanceof AbstractConnectionEditPart && grEditPart instanceof IDefaultGraphicalBorderEditPart) {
								final IBorderFigureEditPolicy editPolicy = 
									((IDefaultGraphicalBorderEditPart)grEditPart).getBorderFigureEditPolicy();
								if (editPolicy != null) {
									editPolicy.removeOldBorderFigure();
									break; // only one connection highlighted
								}
							}
						}
	        		}
	            	if (editPartsToHightlight1 != null && !editPartsToHightlight1.isEmpty()) {
	            		// The first connection with a border policy gets a border figure and the
	            		// break ends the loop there, so parts that come after it in iteration
	            		// order are not added to the set.
	            		for (final GraphicalEditPart grEditPart : editPartsToHightlight1) {
	            			if (grEditPart instanceof AbstractConnectionEditPart
									&& grEditPart instanceof IDefaultGraphicalBorderEditPart) {
								final IBorderFigureEditPolicy editPolicy = ((IDefaultGraphicalBorderEditPart) grEditPart)
										.getBorderFigureEditPolicy();
								if (editPolicy != null) {
									editPolicy.addNewBorderFigure();
									break; // only one connection highlighted
								}
							}
							currentHighlightedEditPartsClone.add(grEditPart);
	                	}
	            	}
	            	editPartViewer.showHighlightSelection(currentHighlightedEditPartsClone);
	            	// Rebuilt from the new parts plus every graphical part now shown, so it
	            	// mirrors the viewer's highlight state.
	            	lastEditPartsToHightlight.clear();
	            	if (editPartsToHightlight1 != null) lastEditPartsToHightlight.addAll(editPartsToHightlight1);
	            	if (currentHighlightedEditPartsClone != null) {
	            		for (final EditPart ep : currentHighlightedEditPartsClone) {
	            			if (ep instanceof GraphicalEditPart) 
	            				lastEditPartsToHightlight.add((GraphicalEditPart) ep);
	            		}
	            	}
            	}
    		}
		}
		// Runs on every call, whether or not highlighting ran.
		super.notifySelectionChanged(graphEditor, selection);
		
		try {
			// the info of a graphed element must be shown on grid view
	        IWorkbenchPage activeWorkbenchPage = Workbenches.getActivePage();
	        if (activeWorkbenchPage != null) {
	            IViewPart view = activeWorkbenchPage.findView(IWRUIConstants.ID_GRID_VIEW);
	        	// Fails, and is swallowed, when the grid view is not open or is of another type.
	        	final GridViewPage gridViewPage = (GridViewPage) ((GridView) view).getCurrentPage();
		        gridViewPage.getGridGraphicalViewer().revealCurrentHighlightSelection();
	        }
		} catch (Throwable e) {
			// Do nothing
		}
	}
	
	/**
	 * For each selected edit part that lives in a tree viewer, walks up the model's parents until
	 * one has an edit part in the graph viewer's registry, stopping at the editor's own element. A
	 * part is kept only if it belongs to an ancestor: for a selected X drawn only through its
	 * parent P, X misses the registry, model becomes P and P's part is added; if X is drawn
	 * itself, model stays X and nothing is added.
	 */
	private final static Collection<GraphicalEditPart> getElementsToHighlight(MFGraphEditor graphEditor, StructuredSelection selection) {
		final Collection<GraphicalEditPart> graphicalEditPartsToHightlight = new HashSet<GraphicalEditPart>();
		final Map<?, ?> editPartRegistry = graphEditor.getMFScrollingGraphicalViewer().getEditPartRegistry();
		final IMFElement graphEditorElement = graphEditor.getGraphEditorElement();
		for (final Iterator<?> i = selection.iterator(); i.hasNext(); ) {
			final Object obj = i.next();
			if (obj instanceof EditPart) {
				final EditPart editPart = (EditPart) obj;
				Object model = editPart.getModel();
				EditPartViewer viewer = null;
				try {
					viewer = editPart.getViewer();
				}catch (Throwable th) {
					// A failing getViewer is logged only in debug mode; viewer stays null and the
					// element is skipped.
					if (MFDebugHelper.ENABLED)
						WRUIStartupPlugin.logException(th, "Viewer not found for '" + StringUtils.abbreviate(("" + model).replace('\n', ' '), 200), "com.cyderex.ide.ui");
				}
				if (viewer instanceof MFGraphTreeViewer) {
					// Iterates model hierarchy until a graphical editpart is found
					Object graphEditPart = null;
					while ((graphEditPart == null) && (model instanceof IMFElement) && (model != graphEditorElement)) {
						graphEditPart = editPartRegistry.get(model);
						if (graphEditPart == null) {
							model = ((IMFElement)model).getParentElement();
						}
					}
					if (graphEditPart instanceof GraphicalEditPart && model != editPart.getModel()) {
						graphicalEditPartsToHightlight.add((GraphicalEditPart) graphEditPart);
					}
				}
			}
		}
		return graphicalEditPartsToHightlight;
	}
	
	public final IMFElement getOutlineRootModel(IMFElement editorModelElem) {
		String graphEditorPath = computeGraphEditorPath(editorModelElem);
		// Selects the element at the graph editor path, relative to the given element.
		return (editorModelElem != null) ? editorModelElem.selectSingleElement(graphEditorPath) : null;
	}

    public static final String computeGraphEditorPath(IMFElement element) {
        // Uses the top-level web view's XPath when there is one, else the element's root XPath.
        IMFElement topLevelView = WebModelHelper.getTopLevelWebView(element);
        if (topLevelView != null)
            return topLevelView.getXPath();
        return element.getRootXPath();
    }

    public static final String computeGraphEditorInputPath(IMFElement element) {
		return (element != null) ? element.getRootXPath() : null;
	}
    
    public void configureZoomManager(ZoomManager zoomManager, MFGraphEditor graphEditor) {
    	zoomManager.setZoomLevels(ZOOM_LEVELS);
		zoomManager.setZoomLevelContributions(ZOOM_LEVEL_CONTRIBUTIONS);
    }
}
