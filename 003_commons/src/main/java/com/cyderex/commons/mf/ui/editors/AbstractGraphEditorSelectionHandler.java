/*
 * Supplies default behaviour for an IMFSelectionHandler, so that concrete graph editor handlers
 * override only what they need. The only state is the two reveal flags. They are fixed at
 * construction and read through final getters. Most other methods pass their argument through or
 * return a fixed false, true or null, or do nothing. The active behaviours are resolving the input
 * element's root XPath and asking the viewer to reveal the highlighted selection whenever the
 * selection changes.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ISelection;

public abstract class AbstractGraphEditorSelectionHandler implements IMFSelectionHandler {
	
	/**
	 * Set once in the constructor and exposed only through final getters, so subclasses cannot
	 * change these flags.
	 */
	private final boolean enableHorizontalReveal;
	private final boolean enableVerticalReveal;
	
	protected AbstractGraphEditorSelectionHandler(boolean enableHorizontalReveal, boolean enableVerticalReveal) {
		super();
		this.enableHorizontalReveal = enableHorizontalReveal;
		this.enableVerticalReveal = enableVerticalReveal;
	}

	public boolean canBeClosed() {
		return false;
	}

	public IMFElement computeNewGraphEditorInputElement(IMFElement editorInputElem,
			IMFElement graphEditorModel,
			IMFRootElement rootElement) {
		// Ignores the model and root arguments and resolves the input element's own root XPath
		// against itself; a null input yields null.
		return editorInputElem != null ? editorInputElem.selectSingleElement(editorInputElem.getRootXPath()) : null;
	}

	public Set<IMFElement> computeAvailableGraphEditorRoots(
			IMFElement graphEditorElement) {
		// A new mutable set holding just the given element, so there is exactly one available
		// root; a null argument gives a set containing null.
		Set<IMFElement> set = new HashSet<IMFElement>();
		set.add(graphEditorElement);
		return set;
	}

	public final boolean isEnableHorizontalReveal() {
		return enableHorizontalReveal;
	}
	
	public final boolean isEnableVerticalReveal() {
		return enableVerticalReveal;
	}
	
	public boolean isEnableHorizontalCenteringReveal(EditPart graphicPart) {
		return true;
	}
	
	public boolean isEnableVerticalCenteringReveal(EditPart graphicPart) {
		return true;
	}
	
	public IMFElement getParentForSelection(IMFElement selectedElement) {
		return selectedElement != null ? selectedElement.getParentElement() : null;
	}
	
	public void notifyGraphEditorClosed(MFGraphEditor closedGraphEditor) {
	}
	
	/**
	 * The default returns null rather than an empty list.
	 */
	public List<IMFElement> getElementsToRefreshInOutline(IMFElement newElement) {
		return null;
	}
	
	public List filterOutTreeModelChildren(List modelChildren,
			IMFElement treeElement) {
		return modelChildren;
	}
	
	public void notifySelectionChanged(MFGraphEditor graphEditor, ISelection newSelection) {
		// Any Throwable raised while revealing is swallowed, so a failed reveal never escapes the
		// selection notification.
		try {
			graphEditor.getMFScrollingGraphicalViewer().revealCurrentHighlightSelection();
		} catch(Throwable e) {
		}
	}
	
	public void dispose() {
	}
	
	public IMFElement getOutlineRootModel(IMFElement editorRootModel) {
		return editorRootModel;
	}

	public Insets createWorkAreaInsets() {
		return null;
	}

	public Point getZoomToRectangleOffset() {
		return null;
	}

	public boolean performPreDeleteAction(List selectedObjects) {
		// Does nothing and reports false; canPerformPreDeleteAction also returns false by default.
		return false;
	}	
	
	public boolean canPerformPreDeleteAction(List selectedObjects) {
		return false;
	}
	
	public MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor graphEditor) {
		return null;
	}
	
	public AlphaFigureManager createAlphaFigureManager(MFGraphEditor graphEditor) {
		return null;
	}

	/**
	 * By default the input element's palette is the one of its type.
	 */
	public ISpecialInputElementType getSpecialInputElementType(IMFElement newGraphEditorInputElement) {
		return null;
	}

	/**
	 * By default there is no pie menu.
	 */
	public MFPieMenuControl.PieMenuConfigurationProvider createPieMenuConfigurationProvider() {
		return null;
	}

	/**
	 * By default nothing is done before or after going to a marker.
	 */
	public void handlePreGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel markerModel, MFGraphEditor graphEditor) {
	}

	public void handlePostGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel markerModel, MFGraphEditor graphEditor) {
	}
}
