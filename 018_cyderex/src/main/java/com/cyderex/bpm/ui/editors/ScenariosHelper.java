/*
 * Holds the static rules for showing scenarios: an editing state that narrows the toolbar to
 * scenario and navigation buttons without a property panel, a test for whether an element falls
 * outside the active scenarios, dimming of such figures, and a reachability walk over flow
 * connectors. isNotShownInScenario prefers the working set of a running ScenarioEditingManager
 * over the ScenariosManager's stored active ids, so figures reflect unsaved edits. The connector
 * walk follows outgoing connectors depth first and stops at choice gateways.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.ui.figures.IScenarioFigure;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractGraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.IMFEditingStateListener;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.tools.FitInWindowToolEntry;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionToolEntry;
import com.cyderex.commons.mf.ui.tools.MFPanningToolEntry;
import com.cyderex.commons.mf.ui.tools.NoZoomToolEntry;
import com.cyderex.commons.mf.ui.tools.ZoomInToolEntry;
import com.cyderex.commons.mf.ui.tools.ZoomOutToolEntry;
import com.cyderex.commons.mf.ui.tools.ZoomToRectangleToolEntry;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.EditPartViewer;

public class ScenariosHelper {
	public static final IMFEditingStateListener.IMFEditingState EDITING_SCENARIOS = new IMFEditingStateListener.IMFEditingState() {
		@Override
		public boolean isEnable(AbstractGraphToolBarGenericButton button) {
			if(button == null) return false;
			// Scenario toolbar buttons decide for themselves; the casts through Object let the
			// instanceof test and cast compile against the button's declared type.
			if((Object) button instanceof BPMTopToolBarContributor.AbstractToolBarScenarioButton)
				return ((BPMTopToolBarContributor.AbstractToolBarScenarioButton) (Object) button).isEditingScenarioButton();
			// Navigation and zoom tools are matched by comparing buttonId with their entry class
			// names; every other button is disabled.
			if(MFPanningSelectionToolEntry.class.getName().equals(button.buttonId)) return true;
			if(MFPanningToolEntry.class.getName().equals(button.buttonId)) return true;
			if(ZoomInToolEntry.class.getName().equals(button.buttonId)) return true;
			if(ZoomOutToolEntry.class.getName().equals(button.buttonId)) return true;
			if(ZoomToRectangleToolEntry.class.getName().equals(button.buttonId)) return true;
			if(FitInWindowToolEntry.class.getName().equals(button.buttonId)) return true;
			if(NoZoomToolEntry.class.getName().equals(button.buttonId)) return true;
			return false;
		}
		@Override
		public boolean isEnablePropertyPanel() {
			// The property panel stays disabled for the whole scenario session.
			return false;
		}
	};
	
	public static final boolean isNotShownInScenario(IMFElement element, EditPartViewer editPartViewer) {
		if(element == null || editPartViewer == null)
			return false;
		if(element instanceof IAnalystNote) // special case: analyst notes reflect the visibility of their owner
			return isNotShownInScenario(element.getParentElement().getParentElement(), editPartViewer);
		ScenariosManager manager = ScenariosManagerProvider.getDefault().getScenariosManager(element.getRootElement());
		if(manager == null || !manager.hasActiveScenarios()) // there's no active scenario
			return false;
		if(element instanceof ITextAnnotation) // text annotations are hidden while scenarios are active
			return true;
		String id = element.valueOf("@id"); //$NON-NLS-1$
		if(StringUtils.isBlank(id)) // element doesn't have @id attribute
			return false;
		ScenarioEditingManager editingManager = null;
		try {
			// If the viewer is not an MFScrollingGraphicalViewer or the toolbar contributor is not
			// a BPMTopToolBarContributor, the cast throws; the exception is logged and
			// editingManager stays null, so the stored active ids decide.
			editingManager =
				((BPMTopToolBarContributor) ((MFScrollingGraphicalViewer)editPartViewer).getGraphEditor()
					.getTopToolBarContributor()).getEditingManager();
		} catch(Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		// During a session the unsaved working set decides, so toggled elements change appearance
		// before they are saved.
		if(editingManager != null && editingManager.isEditing())
			return !editingManager.isActiveElementId(id);
		return !manager.isActiveElementId(id);
	}
	
	public static final void updateFigureGraphics(IScenarioFigure figure, Graphics graphics) {
		// Figures that are shown keep their graphics untouched.
		if(!figure.isNotShownInScenario()) return;
 		// The initial 0xff is always replaced: hidden connections get 15 and other hidden figures
 		// 35 on the 0 to 255 alpha scale, so connections fade more.
 		int newAlpha = 0xff;
		if(figure instanceof Connection) {
			newAlpha = 15;
		} else {
			newAlpha = 35;
		}
 		// Graphics are changed only when the alpha differs.
 		if(graphics.getAlpha() != newAlpha) {
 			graphics.setAlpha(newAlpha);
  		} 
	}
	
	public static final Collection<IFlowConnector> getAllAvailableFlowConnectors(IFlowConnector connector) {
		Collection<IFlowConnector> connectors = new HashSet<IFlowConnector>();
		findOutAvailablePaths(connector, connectors);
		// The seed is added after the walk; if a cycle leads back to it, the walk has already
		// added and expanded it, and the set drops the duplicate. Example: c1 into task B, c2 from
		// B into choice gateway G, and c3 out of G give {c1, c2}.
		connectors.add(connector);
		return connectors;
	}
	
	public static final Collection<IFlowConnector> getAvailableOutgoingFlowConnectors(IBPMNode node) {
		// Choice gateways and null nodes contribute no outgoing connectors, which stops the walk
		// at a gateway; other nodes return their own connector list.
		return node instanceof IChoiceGateway || node == null ? Collections.<IFlowConnector>emptySet()
			: node.getOutgoingFlowConnectorList();
	}
	
	private static final void findOutAvailablePaths(IFlowConnector connector, Collection<IFlowConnector> connectors) {
		for(IFlowConnector conn : getAvailableOutgoingFlowConnectors(connector.getTargetBPMNode())) {
			// The visited check ends the recursion on cycles; recursion depth grows with the
			// longest chain of unvisited connectors.
			if(connectors.contains(conn))
				continue;
			connectors.add(conn);
			findOutAvailablePaths(conn, connectors);
		}
	}
}
