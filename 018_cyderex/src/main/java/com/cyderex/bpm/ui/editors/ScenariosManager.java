/*
 * Tracks which scenarios are switched on for one multi-editor's model, and from them derives the
 * set of element ids those scenarios touch so that scenario figures can be redrawn. The
 * constructor keeps only the given ids that resolve to IScenario elements, then fills the element
 * set. Each change to the active scenarios (setActive, deactive, manageScenarios, restoreBackup)
 * ends by refreshing the scenario edit parts in every graph editor; all but restoreBackup first
 * recompute the element set from the model. Element ids come from each active scenario's flow
 * connectors. After dispose, methods that call checkNonDisposed throw a RuntimeException.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.core.operations.ScenarioClipboardHandler;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.ui.commands.AddScenarioCommand;
import com.cyderex.bpm.ui.dialogs.ScenariosManagementDialog;
import com.cyderex.bpm.ui.dialogs.ScenariosManagementDialog.ScenariosManagementChildContent;
import com.cyderex.bpm.ui.figures.IScenarioFigure;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand.ChangeInfo;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.window.Window;

public final class ScenariosManager {
	
	/**
	 * Checked by ScenariosManagerProvider before it writes the active scenario ids to a file
	 * marker when a bpm editor closes.
	 */
	public static final boolean ENABLED = true;
	
	public static final boolean DEBUG = false;
	
	
	private MFMultiEditor multiEditor;
	private boolean disposed = false;
	
	/**
	 * Ids of the scenarios currently switched on; the set is edited in place by setActive,
	 * deactive, manageScenarios and restoreBackup.
	 */
	private Set<String> activeScenarioIds;
	/**
	 * Union of element ids reached by the active scenarios; fillActiveElementIds replaces the
	 * whole set, so a view from getActiveElementIds taken earlier keeps showing the old contents.
	 */
	private Set<String> activeElementIds;
	
	
	
	/**
	 * Snapshot of both sets, filled by copying in getBackup; its private fields are read and
	 * written only by the enclosing class.
	 */
	public static final class ScenariosManagerBackup {
		private Set<String> activeScenarioIds = new HashSet<String>();
		private Set<String> activeElementIds = new HashSet<String>();
	}


	/**
	 * A null id set means nothing is active; ids that do not resolve, or resolve to a non-scenario
	 * element, are dropped, e.g. {"s1","t7"} where t7 is a task keeps only s1.
	 */
	public ScenariosManager(MFMultiEditor multiEditor, Set<String> activeScenarioIds) {
		this.activeScenarioIds = new HashSet<String>();
		this.activeElementIds = new HashSet<String>();
		
		this.multiEditor = multiEditor;
		if (activeScenarioIds!=null) {
			final IMFRootElement rootElement = multiEditor.getInputModel();
			for (String scenarioId : activeScenarioIds) {
				final IMFElement element = rootElement.getElementById(scenarioId);
				if (element instanceof IScenario) this.activeScenarioIds.add(scenarioId);
			}
		}
		
		fillActiveElementIds();
	}
	
	
	
	private final void checkNonDisposed() { 
		if (disposed) throw new RuntimeException(MessageFormat.format("{0} is disposed", ScenariosManager.class.getSimpleName())); 
	}
	
	/**
	 * Calling dispose a second time throws, because checkNonDisposed runs first.
	 */
	public void dispose() {
		checkNonDisposed();
		multiEditor = null;
		if (activeElementIds!=null) { activeElementIds.clear(); activeElementIds = null; }
		if (activeScenarioIds!=null) { activeScenarioIds.clear(); activeScenarioIds = null; }
		disposed = true;
	}
	
	public boolean isDisposed() {
		return disposed;
	}
	
	
	public Set<String> getActiveScenarioIds() {
		checkNonDisposed();
		return Collections.unmodifiableSet(activeScenarioIds);
	}
	
	public final boolean isActiveElementId(String id) {
		return activeElementIds.contains(id);
	}
	
	public final boolean hasActiveScenarios() {
		return (activeScenarioIds!=null && !activeScenarioIds.isEmpty());
	}
	
	/**
	 * Ids are removed one by one, so if a lookup fails midway the earlier removals stand, the
	 * error is logged, and the finally block still recomputes and refreshes.
	 */
	public void deactive(Collection<IScenario> scenarios) {
		try {
			for (IScenario scenario : scenarios) {
				final String id = scenario.valueOf("@id");
				activeScenarioIds.remove(id);
			}
		} catch (Exception ex) {
			WRUIStartupPlugin.logException(ex, "com.cyderex.bpm.ui");
		} finally {
			recomputeAllActiveElementIds();
		}
	}
	
	/**
	 * Asking for the state a scenario already has logs a warning and changes nothing, with no
	 * recompute or refresh.
	 */
	public void setActive(IScenario scenario, boolean activeFlag) {
		checkNonDisposed();
		final String id = scenario.valueOf("@id");
		boolean oldActiveFlag = activeScenarioIds.contains(id);
		
		if (oldActiveFlag == activeFlag) {
			Throwable ex = new RuntimeException(MessageFormat.format("{0}[{1}] is already {2}", 
				IScenario.class.getSimpleName(), id, (activeFlag ? "active" : "inactive")));
			WRUIStartupPlugin.logException(ex, ex.getLocalizedMessage(), "com.cyderex.bpm.ui", IStatus.WARNING);
			return;
		}
		
		if (activeFlag) activeScenarioIds.add(id);
		else activeScenarioIds.remove(id);
		
		recomputeAllActiveElementIds();
	}
	
	/**
	 * The element set is rebuilt before the refresh so that redrawn figures see the new active
	 * elements.
	 */
	public final void recomputeAllActiveElementIds() {
		fillActiveElementIds();
		refreshEditParts();
	}
	
	/**
	 * The cast assumes every stored id still resolves to a scenario; manageScenarios drops ids
	 * from the active set before deleting their scenarios for this reason.
	 */
	private final void fillActiveElementIds() {
		checkNonDisposed();
		
		final IMFRootElement rootElement = multiEditor.getInputModel(); 
				
		this.activeElementIds = new HashSet<String>();
		for (String ascenarioId : this.activeScenarioIds) {			
			final IScenario scenario = (IScenario) rootElement.getElementById(ascenarioId);
			this.activeElementIds.addAll( computeAllActiveElementIds( ScenarioClipboardHandler.getFlowConnectors(scenario) ) );
		}
	}
	
	public final static Set<String> computeAllActiveElementIds(Collection<IFlowConnector> flowConnectors) {
		final Set<String> activeElementIds = new HashSet<String>();
		
		for (IFlowConnector bpmFlowConnector : flowConnectors) {
			activeElementIds.add(bpmFlowConnector.valueOf("@id"));
			activeElementIds.add(bpmFlowConnector.getParentElement().valueOf("@id"));
			activeElementIds.add(bpmFlowConnector.valueOf("@to"));
		}
		
		return activeElementIds;
	}
	
	public final Set<String> getActiveElementIds() {
		return Collections.unmodifiableSet(this.activeElementIds);
	}

	
	/**
	 * Per graph editor, only edit parts whose figure is an IScenarioFigure and whose model is an
	 * IMFElement are collected and refreshed together in one call.
	 */
	private final void refreshEditParts() {
		checkNonDisposed();
		for (MFGraphEditor graphEditor : multiEditor.getGraphEditorList()) {
			MFScrollingGraphicalViewer viewer = graphEditor.getMFScrollingGraphicalViewer();
			
			final Map<Object, GraphicalEditPart> editPartRegistry = viewer.getEditPartRegistry();
			final Map<IFigure, GraphicalEditPart> visualPartMap = viewer.getVisualPartMap();
			
			final Set<IMFElement> refreshSet = new HashSet<IMFElement>();
			for (Object k : visualPartMap.keySet()) {
				if (k instanceof IScenarioFigure) {
					final EditPart editPart = visualPartMap.get(k);
					final Object model = editPart.getModel();
					if (model instanceof IMFElement) {
						refreshSet.add((IMFElement) model);
					}
				}
			}
			
			graphEditor.doRefreshEditParts(refreshSet, editPartRegistry, null, false);
		}
	}
	
	/**
	 * Cancel or an unchanged dialog returns before the try, so no recompute happens then. Children
	 * whose id is not found in the model become add commands; found ones are kept and renamed if
	 * changed; dialog scenarios not listed among the children are deactivated and deleted. The
	 * finally block recomputes even when the command fails or nothing changed.
	 */
	public void manageScenarios() {
		checkNonDisposed();
		
		// open dialog
		final ScenariosManagementDialog dialog = new ScenariosManagementDialog(multiEditor);
		if (dialog.open()!=Window.OK) return;
		
		// dialog values changed ?
		if (!dialog.isChanged()) return;
		
		try {
			// create compound command to do add, remove and edit on scenarios
			final CompoundCommand compoundCommand = new CompoundCommand();
			
			final IMFRootElement rootElement = multiEditor.getInputModel();  
			
			// collect elements from the dialog's content description
			final ScenariosManagementDialog.ScenariosManagementContent content = dialog.getScenariosManagementContent();
			final Set<ChangeInfo> changeInfo = new HashSet<ChangeInfo>();
			final Set<String> usedIds = new HashSet<String>();
			// Every add command gets this same one-element selection holding the root element.
			final List<IMFElement> parentCmdSelection = new ArrayList<IMFElement>();
			parentCmdSelection.add(rootElement);
			for (ScenariosManagementChildContent child : content.getChildren()) {
				final IScenario scenario = (IScenario) rootElement.getElementById(child.scenarioElementId);
				if (scenario==null) {
					// add
					final AddScenarioCommand addCmd = new AddScenarioCommand("bpm");
					addCmd.setSelection(parentCmdSelection);
					addCmd.setPreferredName(child.getName());
					compoundCommand.add(addCmd);
				} else {
					usedIds.add(child.scenarioElementId);
					
					// edit
					if (child.isChanged()) {
						final ChangeInfo newName = new ChangeInfo(scenario, "name", child.getName());
						changeInfo.add(newName);
					}
				}
			}
			
			// remove
			final List<IMFElement> scenariosToDelete = new ArrayList<IMFElement>();
			for (IScenario scenario : dialog.getScenarios()) {
				final String id = scenario.valueOf("@id");
				if (!usedIds.contains(id)) {
					// Removing the id before deletion keeps the later recompute from looking up a
					// scenario that no longer exists.
					activeScenarioIds.remove(id);
					scenariosToDelete.add(scenario);
				}
			}
			if (!scenariosToDelete.isEmpty()) {
				final DeleteCommand deleteCmd = new DeleteCommand(scenariosToDelete);
				compoundCommand.add(deleteCmd);
			}
			
			// edit
			if (!changeInfo.isEmpty()) {
				final Command setNameCmd = new SetAttributesBulkCommand(rootElement, changeInfo, null);
				compoundCommand.add(setNameCmd);
			}
			
			// nothing changed?
			if (compoundCommand.isEmpty()) return;
			
			// execute compound command
			final Command cmd = compoundCommand.unwrap();
			// Executing through the editor's command stack runs the whole batch as one command;
			// unwrap hands over a lone inner command directly when only one was added.
			final CommandStack commandStack = (CommandStack) multiEditor.getAdapter(CommandStack.class);
			commandStack.execute(cmd);
		} finally {
			recomputeAllActiveElementIds();
		}
	}
	
	/**
	 * Both sets are copied, so later changes to the manager do not alter the backup.
	 */
	public ScenariosManagerBackup getBackup() {
		checkNonDisposed();
		
		final ScenariosManagerBackup backup = new ScenariosManagerBackup();
		backup.activeScenarioIds.addAll(this.activeScenarioIds);
		backup.activeElementIds.addAll(this.activeElementIds);
		return backup;
	}
	
	/**
	 * A null backup clears both sets. The element set is restored from the backup rather than
	 * recomputed from the model, and edit parts are refreshed only when either set's contents
	 * differ from before.
	 */
	public void restoreBackup(ScenariosManagerBackup backup) {
		checkNonDisposed();
		
		boolean refresh = false;
		final Set<String> oldActiveScenarioIds = new HashSet<String>(this.activeScenarioIds);
		final Set<String> oldActiveElementIds = new HashSet<String>(this.activeElementIds);
		
		this.activeScenarioIds.clear();
		this.activeElementIds.clear();
		if (backup!=null) {
			this.activeScenarioIds.addAll(backup.activeScenarioIds);
			this.activeElementIds.addAll(backup.activeElementIds);
		}
		
		// Refresh whenever the contents of either set differ from before.
		if ( (!oldActiveScenarioIds.equals(this.activeScenarioIds))
				|| (!oldActiveElementIds.equals(this.activeElementIds))) {
			refresh = true;
		}

		if (refresh) {
			refreshEditParts();
		}
	}
	

}
