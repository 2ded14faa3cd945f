/*
 * Controls repainting of translucent ("alpha") figures in a graph editor as the viewer selection
 * changes. Each time the selection changes, a listener calls refreshAll(true). refreshAll captures
 * the elements that were hidden before, gathers candidate elements (previously hidden ones,
 * tracked connections, connections related to the selection, and optionally every alpha
 * connection), and clears the hidden ids. It then recomputes each candidate's hidden state and
 * repaints only the figures whose state changed. Subclasses decide what counts as a connection,
 * which connection ids are tracked, and when an unselected connection is hidden. Selected
 * connections are never hidden.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.operations.AbstractContainerClipboardHandler;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.figures.IAlphaFigure;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public abstract class AbstractWebMLAlphaFigureManager extends AlphaFigureManager {
	/**
	 * Ids of the connections selected at the last refresh. _getConnectionIdsSets adds this set to
	 * the tracked sets, so the next refresh still reconsiders those connections after they have
	 * been deselected.
	 */
	private final Collection<String> selectedConnectionIds= new HashSet<>();
	private ISelectionChangedListener selectionChangedListener= new ISelectionChangedListener() {
		
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			refreshAll(true);
		}
	};
	
	public AbstractWebMLAlphaFigureManager(MFGraphEditor graphEditor, String key) {
		super(graphEditor, key);
	}

	protected final void logException(Throwable exception) {
		WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
	}

	/**
	 * Unlike the selection listener, this form also adds every alpha connection figure in the
	 * viewer to the candidates.
	 */
	protected final void refreshAll() {
		refreshAll(false);
	}

	/**
	 * The listener is only registered for a non-null viewer. doDispose removes it from whatever
	 * getViewer() returns at that time.
	 */
	@Override
	public void setViewer(MFScrollingGraphicalViewer viewer) {
		super.setViewer(viewer);
		if (viewer == null)
			return;
		viewer.addSelectionChangedListener(selectionChangedListener);
	}

	/**
	 * Each step has its own try block, so a failure while clearing the ids cannot prevent the
	 * listener from being removed.
	 */
	protected void doDispose() {
		try {
			selectedConnectionIds.clear();
		} catch (Throwable exception) {
			logException(exception);
		}
		try {
			if (getViewer() != null)
				getViewer().removeSelectionChangedListener(selectionChangedListener);
		} catch (Throwable exception) {
			logException(exception);
		}
	}

	private final void refreshAll(boolean retrieveConnectionsOnlyBySelection) {
		try {
			checkNonDisposed();
			
			// The old hidden state must be resolved to elements before clearHiddenIds runs below.
			// It is the baseline that each recomputed state is compared with. Ids that no longer
			// resolve to an element are dropped.
			Set<IMFElement> oldHiddenElements= new HashSet<>();
			for (String elementId : getAllHiddenIds()) {
				IMFElement element= computeElementById(elementId);
				if (element != null)
					oldHiddenElements.add(element);
			}
			Set<IMFElement> elementsToRefresh= new HashSet<>(oldHiddenElements);
			Set<Collection<String>> connectionIdsSets= _getConnectionIdsSets();
			for (Collection<String> connectionIds : connectionIdsSets) {
				for (String connectionId : connectionIds) {
					IMFElement connection= computeElementById(connectionId);
					if (connection != null)
						elementsToRefresh.add(connection);
				}
			}
			// These collections are cleared in place, including selectedConnectionIds, after their
			// elements have been collected as candidates.
			for (Collection<String> idsToClear : connectionIdsSets)
				idsToClear.clear();

			List<IMFElement> selectedElements= null;
			selectedConnectionIds.clear();
			if (getViewer() != null) {
				selectedElements= SelectionHelper.getModelElements(
						getViewer().getSelection(), 
						false);
				if (selectedElements != null && !selectedElements.isEmpty()) {
					for (IMFElement selectedElement : selectedElements) {
						String elementId= selectedElement == null ? null : getElementId(selectedElement);
						// Only selected connections with a non-blank id are tracked. Nodes and
						// elements whose id is blank are ignored here.
						if (! StringUtils.isBlank(elementId) && isConnection(selectedElement))
							selectedConnectionIds.add(elementId);
					}
					addConnectionsToRefreshByCurrentSelection(selectedElements, elementsToRefresh);
				}

				// With no viewer, no selection is read: selectedElements stays null and only the
				// old hidden elements and tracked connections are recomputed.
				if (! retrieveConnectionsOnlyBySelection)
					addAllConnections(elementsToRefresh);
				
			} // End if (getViewer() != null)

			clearHiddenIds();
			// Keep only the elements whose hidden state has changed
			for (Iterator<IMFElement> i= elementsToRefresh.iterator(); i.hasNext(); ) {
				IMFElement element= i.next();
				boolean mustBeHidden= recomputeMustBeHidden(element, selectedElements);
				boolean wasHidden = oldHiddenElements.contains(element);
				// For example, an element that was hidden and still must be hidden is dropped from
				// the set, and so is an element that was visible and stays visible. Only elements
				// whose state flipped are repainted.
				if (wasHidden == mustBeHidden)
					i.remove();
			}

			if (getViewer() != null) {
				Map<?, ?> editPartRegistry= getViewer().getEditPartRegistry();
				for (IMFElement element : elementsToRefresh) {
					try {
						// Elements with no graphical edit part in the registry, or whose figure is
						// not an IAlphaFigure, are skipped without repainting.
						Object editPart= editPartRegistry.get(element);
						if (! (editPart instanceof GraphicalEditPart))
							continue;
						GraphicalEditPart grEditPart= (GraphicalEditPart)editPart;
						IFigure fig= grEditPart.getFigure();
						if (! (fig instanceof IAlphaFigure))
							continue;
						if (fig instanceof Connection) {
							fig.repaint();
							continue;
						}

						if (! (fig instanceof Connection) )
							fig.repaint();
					} // End try
					catch (Throwable exception) {
						// A failure for one element is logged and the loop continues with the
						// remaining elements.
						logException(exception);
					}
				} // End for
			} // End if (getViewer() != null)
			
		} catch (Throwable exception) {
			logException(exception);
		}
	}

	/**
	 * The visual part map is keyed by figure. Only figures that are both IAlphaFigure and
	 * Connection are taken, and the model of each one's edit part is added when it is an
	 * IMFElement.
	 */
	private final void addAllConnections(Set<IMFElement> elementsToRefresh) {
		Map<?, ?> visualPartMap= getViewer().getVisualPartMap();
		for (Object fig : visualPartMap.keySet()) {
			if (! (fig instanceof IAlphaFigure) )
				continue;
			if (! (fig instanceof Connection) )
				continue;
			
			EditPart editPart= (EditPart)visualPartMap.get(fig);
			Object model= editPart.getModel();
			if (model instanceof IMFElement)
				elementsToRefresh.add((IMFElement)model);
		} // End for
	}

	/**
	 * If the subclass returns null, a fresh set is used. In either case selectedConnectionIds is
	 * added to the returned set, so refreshAll always collects it and clears it along with the
	 * others.
	 */
	private final Set<Collection<String>> _getConnectionIdsSets() {
		Set<Collection<String>> set= getConnectionIdsSets();
		if (set == null)
			set= new HashSet<>();
		set.add(selectedConnectionIds);
		return set;
	}
	protected abstract Set<Collection<String>> getConnectionIdsSets();

	protected abstract void addConnectionsToRefreshByCurrentSelection(
			List<IMFElement> selectedElements, 
			Set<IMFElement> elementsToRefresh);

	protected abstract boolean isConnection(IMFElement element);

	/**
	 * A connection that is currently selected is always shown. Other connections are decided by
	 * the subclass, and non-connections by AbstractContainerClipboardHandler. If the element's
	 * disposal check or any computation throws, the element is treated as visible.
	 */
	protected final boolean computeMustBeHidden(IMFElement element, List<IMFElement> selectedElements) {
		try {
			checkNonDisposed();

			if (isConnection(element)) { 
				if (selectedConnectionIds.contains(getElementId(element)))
					return false;
				else
					return computeConnectionMustBeHidden(element, selectedElements);
			} // End if (isConnection(element))
			return AbstractContainerClipboardHandler.mustBeHidden(element, selectedElements);
		} catch (Throwable exception) {
			logException(exception);
			return false;
		}
	}

	protected abstract boolean computeConnectionMustBeHidden(IMFElement element, List<IMFElement> selectedElements);

	public final boolean recomputeMustBeHidden(
			IMFElement element, 
			List<IMFElement> selectedElements) {
		// isWeak is true only for a unit that is itself in the selection. For example, a selected
		// unit gives true, while an unselected unit, a non-unit element or a null selection list
		// gives false.
		boolean isWeak= selectedElements != null && element instanceof IUnit && selectedElements.contains(element);
		return recomputeMustBeHidden(element, selectedElements, isWeak);
	}

}
