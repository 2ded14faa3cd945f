/*
 * Runs an interactive session in which the user edits which flow connectors belong to the single
 * active scenario by clicking elements in the graph editor. startEditingScenario snapshots the
 * scenario's connector ids and the active element ids derived from them. handleButtonDown toggles
 * clicked elements in and out of that working set, and saveEditingScenario writes the sorted ids
 * back to the scenario's flows attribute through the editor's command stack.
 * finishEditingScenario, called directly or by pressing Escape, offers to save unsaved changes and
 * then restores the editor's previous state and selection. The working sets are null outside a
 * session, so a session must be started before clicks or saves are processed.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.core.operations.ScenarioClipboardHandler;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.ui.actions.AbstractModifyScenarioAction;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.IMFEditingStateListener;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public final class ScenarioEditingManager
	implements IMFEditingStateListener, MFPanningSelectionTool.MFSelectionToolHandler {
	/**
	 * Bit flags combined into state: EDITING is bit 0 and DIRTY is bit 1, so STATE_EDITING_DIRTY
	 * is 3; isDirty never reports a dirty bit that lacks the editing bit.
	 */
	private static final int EDITING = 0x01;
	private static final int DIRTY   = 0x02; 
	private final static int STATE_NONE = 0;
	private final static int STATE_EDITING = EDITING;
	private final static int STATE_EDITING_DIRTY = EDITING | DIRTY;
	
	private MFGraphEditor graphEditor;
	private ScenariosManager scenariosManager;
	private int state = STATE_NONE;
	private ISelection oldSelection;
	private IScenario currentEditingScenario;
	/**
	 * Immutable snapshot of the connector ids taken when the session starts; the session is dirty
	 * exactly when connectorIds differs from it.
	 */
	private Set<String> originalConnectorIds;
	private Set<String> connectorIds;
	/**
	 * Derived from connectorIds by updateActiveElementsFromConnectors; handleButtonDown checks
	 * activeElements to decide whether a click adds or removes connectors.
	 */
	private Set<String> activeElementIds;
	private Set<IMFElement> activeElements;
	
	public ScenarioEditingManager(MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;
		// Fails fast when no ScenariosManager exists for the editor's root model, since the
		// session commands below all call it.
		scenariosManager = ScenariosManagerProvider.getDefault().getScenariosManager(this.graphEditor.getRootModelElement());
		if(scenariosManager == null)
			throw new RuntimeException(new StringBuilder().append(ScenariosManager.class.getSimpleName())
					.append(" not found for ").append(graphEditor).toString());
		// The registration is removed again by dispose.
		this.graphEditor.addEditingStateListener(this);
	}
	
	public void setState(int state) {this.state = state;}
	public boolean isEditing() {
		if((state & EDITING) != 0) return true;
		return false;
	}
	public boolean isDirty() {
		if(!isEditing()) return false;
		if((state & DIRTY) != 0) return true;
		return false;
	}
	/**
	 * Only valid during a session; choosing between 3 and 1 keeps the editing bit set while
	 * toggling the dirty bit.
	 */
	private void setDirty(boolean dirty) {
		if(!isEditing()) throw new RuntimeException("Invalid state (no editing scenario)");
		setState(dirty ? STATE_EDITING_DIRTY : STATE_EDITING);
	}
	/**
	 * Reads the session's working set, which exists only between a start and a finish, so callers
	 * such as ScenariosHelper check isEditing first.
	 */
	public final boolean isActiveElementId(String id) {return activeElementIds.contains(id);}
	
	public void dispose() {
		if(graphEditor != null) {
			graphEditor.removeEditingStateListener(this);
			graphEditor = null;
		}
		scenariosManager = null;
		oldSelection = null;
		currentEditingScenario = null;
		connectorIds = null;
		originalConnectorIds = null;
		activeElementIds = null;
		activeElements = null;
	}

	/*** Implementation of IMFEditingStateListener ***/

	public void editingStateChanged(IMFEditingState oldEditingState, IMFEditingState newEditingState) {
		// force refresh of property elements
		SelectionHelper.refreshCurrentPropertyTab();
	}

	/*** Implementation of MFSelectionToolHandler ***/

	@Override
	public boolean handleButtonDown(GraphicalEditPart editPart) {
		// Any failure, including the viewer mismatch check, is logged and the click is reported as
		// not handled by returning false.
		try {
			if(!isEditing()) return false;
			if(editPart == null) return false;
			if(graphEditor.getMFScrollingGraphicalViewer() != editPart.getViewer()) throw new RuntimeException("Graphical viewers don't match");
			Object model = editPart.getModel();
			IMFElement elem = model instanceof IMFElement ? (IMFElement) model : null;
			if(elem == null) return false;
			try {
				// A click on an element outside the active set adds connectors and a click on an
				// active element removes them; for example, clicking an inactive task gives
				// addingFlag true, and the inferred connector ids are added to connectorIds.
				boolean addingFlag = !activeElements.contains(elem);
				final Collection<String> idsToModify = AbstractModifyScenarioAction.inferConnectorIds(activeElementIds, Collections.singletonList(elem), addingFlag);
				if(addingFlag) {
					connectorIds.addAll(idsToModify);
				} else {
					connectorIds.removeAll(idsToModify);
				}
				// computeNewIds adjusts the raw add or remove result against the scenario's model;
				// the returned collection is copied into a fresh mutable set before connectors are
				// resolved from it.
				connectorIds = new HashSet<String>(AbstractModifyScenarioAction.computeNewIds(connectorIds, idsToModify, currentEditingScenario.getRootElement(), addingFlag));
				final Set<IFlowConnector> connectors = new HashSet<IFlowConnector>();
				for(String connectorId : connectorIds) {
					IFlowConnector connector = (IFlowConnector) currentEditingScenario.getElementById(connectorId);
					connectors.add(connector);
				}
				updateActiveElementsFromConnectors(connectors);
				// Toggling elements back to the starting configuration makes the sets equal again
				// and clears the dirty flag.
				setDirty(!connectorIds.equals(originalConnectorIds));
				return true;
			} finally {
				// Runs on every path past the element checks, including failures inside the
				// toggle, so the manager's active ids are recomputed after each handled click.
				scenariosManager.recomputeAllActiveElementIds();
			}
		} catch(Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		return false;
	}
	private final void updateActiveElementsFromConnectors(Collection<IFlowConnector> connectors) {
		activeElementIds = ScenariosManager.computeAllActiveElementIds(connectors);
		activeElements = new HashSet<IMFElement>();
		for(String id : activeElementIds)
			activeElements.add(currentEditingScenario.getRootElement().getElementById(id));
	}
	@Override
	public boolean handleKeyDown(KeyEvent e) {
		try {
			if(!isEditing()) return false;
			if(e == null) return false;
			// Escape ends the session, which may open the save prompt, and the key counts as
			// consumed.
			if(e.character == SWT.ESC) {
				finishEditingScenario();
				return true;
			}
			return false;
		} catch(Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.bpm.ui");
		}
		return false;
	}
	@Override
	public Boolean acceptSpaceBar(KeyEvent e) {
		// Answers FALSE only during a session and null otherwise.
		return isEditing() ? Boolean.FALSE : null;
	}

	/*** Commands ***/

	public void startEditingScenario() {
		if(isEditing()) throw new RuntimeException("Invalid state (already editing scenario)");
		
		// Exactly one scenario must be active; zero or several raise an exception before any state
		// changes.
		Set<String> activeScenarioIds = scenariosManager.getActiveScenarioIds();
		int activeScenariosSize=activeScenarioIds.size();
		if(activeScenariosSize==0) throw new RuntimeException("No Scenario is active.");
		if(activeScenariosSize>1) throw new RuntimeException("No many Scenarios are active.");
		IScenario scenario = (IScenario) graphEditor.getRootModelElement().getElementById(activeScenarioIds.iterator().next());
		// An id that no longer resolves to an element leaves the manager idle without an error.
		if(scenario == null) return;
		startEditingScenario(scenario);
		
		// Captured after the session state is prepared and restored by finishEditingScenario; the
		// selection is cleared next so clicks toggle scenario membership instead of selecting.
		oldSelection = graphEditor.getMFScrollingGraphicalViewer().getSelection();
		// EDITING_SCENARIOS limits the toolbar to scenario and navigation buttons and disables the
		// property panel.
		graphEditor.setEditingState(ScenariosHelper.EDITING_SCENARIOS);
		
		// we don't want elements to be selected
		graphEditor.getMFScrollingGraphicalViewer().setSelection(StructuredSelection.EMPTY);
		
		// select default tool
		MFEditDomain editDomain = (MFEditDomain) graphEditor.getAdapter(EditDomain.class);
		editDomain.loadDefaultTool();
	}
	
	/**
	 * Builds the working sets from the scenario's current connectors and resets the state to clean
	 * editing; saveEditingScenario reuses it to restart the session from the saved data.
	 */
	private void startEditingScenario(IScenario scenario) {
		// prepare scenario information
		currentEditingScenario = scenario;
		connectorIds = new HashSet<String>();
		Collection<IFlowConnector> connectors = ScenarioClipboardHandler.getFlowConnectors(scenario);
		for(IFlowConnector connector: connectors) connectorIds.add(connector.valueOf("@id")); 
		// Copied before any edit so later changes to connectorIds cannot alter the baseline.
		originalConnectorIds = Collections.unmodifiableSet(new HashSet<String>(connectorIds));
		updateActiveElementsFromConnectors(connectors);
		setState(STATE_EDITING);
	}
	
	public void saveEditingScenario() {
		if(!isEditing()) throw new RuntimeException("Invalid state (no editing scenario)");
		// A clean session has nothing to write, so the call returns with the state unchanged.
		if(!isDirty()) return;
		try {
			List<String> newIds = new ArrayList<String>(connectorIds);
			// Sorting gives a canonical form: ids {c2, c1} are joined as "c1 c2", which lets the
			// string be compared with the stored attribute regardless of set order.
			Collections.sort(newIds);
			String oldValue = currentEditingScenario.valueOf("@flows");
			String newValue = StringUtils.join(newIds, ' ');
			// An unchanged attribute throws, the catch below logs it, and no command is executed.
			if(oldValue.equals(newValue))
				throw new RuntimeException("No changing");
			// Executed through the editor's command stack, so the change enters that stack's undo
			// history.
			AbstractMFCommand cmd = new SetAttributeCommand(currentEditingScenario, "flows", newValue, "bpm", null);
			cmd.setEditor(graphEditor);
			((CommandStack)graphEditor.getAdapter(CommandStack.class)).execute(cmd);
		} catch(Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		// The session restarts from the scenario's stored connectors only when they hold the
		// edited set; otherwise the edits stay pending and the session stays dirty.
		List<String> pendingIds = new ArrayList<String>(connectorIds);
		// Uses the same sort and join as above, so a successful write makes the two strings equal.
		Collections.sort(pendingIds);
		if(!StringUtils.join(pendingIds, ' ').equals(currentEditingScenario.valueOf("@flows")))
			return;
		// Reloading resets originalConnectorIds to the saved set and clears the dirty flag.
		startEditingScenario(currentEditingScenario);
	}
	
	public void finishEditingScenario() {
		try {
			if(!isEditing()) throw new RuntimeException("Invalid state (no editing scenario)");
			if(isDirty()) {
				// ask for saving changes
				int result = new MessageDialog(MFUIPlugin.getActiveWorkbenchShell(),
					"Save Scenario", null, new StringBuilder().append("Scenario '")
					.append(BPMElementLabelProvider.INSTANCE.getText(currentEditingScenario))
					.append("' has been modified. Save changes?").toString(),
					MessageDialog.QUESTION, new String[] {
						IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
						IDialogConstants.CANCEL_LABEL }, 0).open();
				// Button indexes follow the label array: 0 is Yes and 1 is No, and any other
				// result, such as Cancel, returns and leaves the session running.
				if(result == 0) {
					saveEditingScenario();
					// saveEditingScenario keeps the dirty flag when the stored flows do not match
					// the edited set, so this detects a write that did not take effect.
					if(isDirty()) {
						MessageDialog.openError(MFUIPlugin.getActiveWorkbenchShell(), "Save Scenario",
							"The scenario could not be saved. Editing continues.");
						return;
					}
				} else if(result != 1) {
					// cancel was selected exit the finishEditingScenario()
					return;
				}
			}
			// Reached when nothing was changed, after a successful save, or after No, which drops
			// the unsaved edits.
			graphEditor.restoreDefaultEditingState();
			scenariosManager.recomputeAllActiveElementIds();
			graphEditor.getMFScrollingGraphicalViewer().setSelection(oldSelection);
	
			// clean fields
			setState(STATE_NONE);
			oldSelection = null;
			currentEditingScenario = null;
			connectorIds = null;
			originalConnectorIds = null;
			activeElementIds = null;
			activeElements = null;
		} catch(Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		} finally {
			// Runs on every exit, including the early returns for Cancel or a failed save, so the
			// manager's active ids are recomputed even when the session continues.
			scenariosManager.recomputeAllActiveElementIds();	
		}
	}
	
	/**
	 * Checks DIRTY before EDITING because a state that reports dirty also has the editing bit.
	 */
	private String getStateAsString() {
		if(isDirty()) return "DIRTY";
		if(isEditing()) return "EDITING";
		return "NONE";
	}
}
