/*
 * Builds the right-click menu of the BPM graph editor: submenus of actions that add gateways and
 * start, intermediate catching, intermediate throwing and end events, followed by "change type"
 * submenus of conversion actions. Each contributeToMenu call creates fresh action lists and reads
 * the selection once. addSubMenu updates every action, hands it the click location, drops the
 * disabled ones and appends a submenu to a named menu group only if any action remains. The class
 * also listens to the graph editor's editing state: while scenarios are being edited, the context
 * menu is reported unavailable and the status line shows an ESC hint.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.AddComplexGatewayAction;
import com.cyderex.bpm.ui.actions.AddEndCancelAction;
import com.cyderex.bpm.ui.actions.AddEndCompensationAction;
import com.cyderex.bpm.ui.actions.AddEndErrorAction;
import com.cyderex.bpm.ui.actions.AddEndEventAction;
import com.cyderex.bpm.ui.actions.AddEndMessageAction;
import com.cyderex.bpm.ui.actions.AddEndMultipleAction;
import com.cyderex.bpm.ui.actions.AddEndSignalAction;
import com.cyderex.bpm.ui.actions.AddEndTerminateAction;
import com.cyderex.bpm.ui.actions.AddExclusiveEventGatewayAction;
import com.cyderex.bpm.ui.actions.AddExclusiveGatewayAction;
import com.cyderex.bpm.ui.actions.AddInclusiveGatewayAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingCancelAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingCompensationAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingConditionalAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingErrorAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingLinkAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingMessageAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingMultipleAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingSignalAction;
import com.cyderex.bpm.ui.actions.AddIntermediateCatchingTimerAction;
import com.cyderex.bpm.ui.actions.AddIntermediateThrowingCompensationAction;
import com.cyderex.bpm.ui.actions.AddIntermediateThrowingEventAction;
import com.cyderex.bpm.ui.actions.AddIntermediateThrowingLinkAction;
import com.cyderex.bpm.ui.actions.AddIntermediateThrowingMessageAction;
import com.cyderex.bpm.ui.actions.AddIntermediateThrowingMultipleAction;
import com.cyderex.bpm.ui.actions.AddIntermediateThrowingSignalAction;
import com.cyderex.bpm.ui.actions.AddParallelGatewayAction;
import com.cyderex.bpm.ui.actions.AddStartConditionalAction;
import com.cyderex.bpm.ui.actions.AddStartEventAction;
import com.cyderex.bpm.ui.actions.AddStartMessageAction;
import com.cyderex.bpm.ui.actions.AddStartMultipleAction;
import com.cyderex.bpm.ui.actions.AddStartSignalAction;
import com.cyderex.bpm.ui.actions.AddStartTimerAction;
import com.cyderex.bpm.ui.actions.ConvertToAnotherBPMElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.IMFEditingStateListener;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFContextMenuContributor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Two roles share the one availability flag: a context-menu contributor that fills the menu on
 * demand, and an editing-state listener that switches the menu off while scenarios are being
 * edited.
 */
public class BPMProjectEditorContextMenuContributor extends AbstractMFContextMenuContributor implements IMFEditingStateListener {

	/**
	 * Starts true, so the menu is offered until the first editing-state change arrives; after that
	 * it follows only the latest state given to editingStateChanged.
	 */
	private boolean isAvailableContextMenu=true;

	/**
	 * The part must be an MFGraphEditor, or the cast throws ClassCastException. The contributor
	 * registers itself as that editor's editing-state listener, and the action factories below
	 * construct every action from the inherited workbenchPart.
	 */
	public BPMProjectEditorContextMenuContributor(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		((MFGraphEditor) workbenchPart).addEditingStateListener(this);
	}
	
	/**
	 * The previous state is ignored; only the new state decides availability and the status text.
	 */
	@Override
	public void editingStateChanged(IMFEditingState oldEditingState,
			IMFEditingState newEditingState) {
		// This is a reference comparison against the shared EDITING_SCENARIOS constant. Any other
		// state, null included, makes the menu available again and clears the status line.
		final boolean editingScenarios = (newEditingState == ScenariosHelper.EDITING_SCENARIOS);
		isAvailableContextMenu = !editingScenarios;
		if (editingScenarios) {
			// The hint stays on the status line until a later state change replaces it with the
			// empty string in the else branch.
			MFMultiEditor.setStatusLineMessage("Press ESC to cancel");
		} else {
			MFMultiEditor.setStatusLineMessage("");
		}
	}
	
	/**
	 * The value comes straight from the flag that editingStateChanged sets. No menu state is
	 * computed here.
	 */
	@Override
	public boolean isAvailableContextMenu() {
		return isAvailableContextMenu;
	}
	
	/**
	 * The selection is read once, so every submenu below tests its actions against the same
	 * selection. The method is final; to change the menu contents, override the three-argument
	 * overload instead.
	 */
	@Override
	public final void contributeToMenu(IMenuManager menu, Point location) {
		ISelection selection = getSelection();
		contributeToMenu(menu, location, selection);
	}
	
	/**
	 * Submenus are appended in this order, so the order of the calls sets their order within each
	 * group. The five "add" submenus go to "group.add" and the conversion submenus go to the
	 * refactor group. Both groups must already exist in the menu, because JFace appendToGroup
	 * throws IllegalArgumentException for an unknown group. Three conversion lists share the label
	 * "Change Type to", so if more than one of them has enabled actions, the same label appears
	 * more than once.
	 */
	public void contributeToMenu(IMenuManager menu, Point location, ISelection selection) {
		addSubMenu("Add Gateways", getGatewayActions(), menu, location, selection, "group.add");
		addSubMenu("Add Start Events", getStartEventActions(), menu, location, selection, "group.add");
		addSubMenu("Add Intermediate Catching Events", getIntermediateCatchingEventActions(), menu, location, selection, "group.add");
		addSubMenu("Add Intermediate Throwing Events", getIntermediateThrowingEventActions(), menu, location, selection, "group.add");
		addSubMenu("Add End Events", getEndEventActions(), menu, location, selection, "group.add");
		// Each conversion submenu is built from one tag array defined on
		// ConvertToAnotherBPMElement. Which entries survive depends on the factory and on each
		// action's enablement for the current selection.
		addSubMenu("Change Type to", getAllConvertToActions(ConvertToAnotherBPMElement.ACTIVITIES_EXTENDED), menu, location, selection, "com.cyderex.mf.ui.group.refactor");
		addSubMenu("Change Type to", getAllConvertToActions(ConvertToAnotherBPMElement.START_EVENTS), menu, location, selection, "com.cyderex.mf.ui.group.refactor");
		addSubMenu("Change Catching Type to", getAllConvertToActions(ConvertToAnotherBPMElement.INTERMEDIATE_CATCHING_EVENTS), menu, location, selection, "com.cyderex.mf.ui.group.refactor");
		addSubMenu("Change Throwing Type to", getAllConvertToActions(ConvertToAnotherBPMElement.INTERMEDIATE_THROWING_EVENTS), menu, location, selection, "com.cyderex.mf.ui.group.refactor");
		addSubMenu("Change Type to", getAllConvertToActions(ConvertToAnotherBPMElement.END_EVENTS), menu, location, selection, "com.cyderex.mf.ui.group.refactor");
	}
	
	/**
	 * The method changes the list it is given by removing disabled actions, so the list must
	 * support Iterator.remove. The ArrayLists built below do. Example: if only two of the five
	 * gateway actions are enabled for the current selection, the "Add Gateways" submenu shows just
	 * those two, in their original order. If none are enabled, nothing is added.
	 */
	private void addSubMenu(String label, List<LazySelectionAction> actions, IMenuManager menu, Point location, ISelection selection, String groupName) {
		// An explicit Iterator is used because removing items during a for-each loop over an
		// ArrayList would throw ConcurrentModificationException.
		for (Iterator<LazySelectionAction> i = actions.iterator(); i.hasNext();) {
			LazySelectionAction action = i.next();
			// update runs before isEnabled so that enablement reflects the current selection and
			// not whatever state the new action was created with.
			action.update();
			// Every action receives the click point, whether it survives the filter or not.
			// Enabled ones keep it for when they run.
			action.setLocation(location);
			if (!action.isEnabled()) {
				i.remove();
			}
		}
		// Returning here means the menu never shows an empty submenu for a category that does not
		// apply to the selection.
		if (actions.isEmpty()) {
			return;
		}
		// A new MenuManager is created on every call. Nothing is cached between menu openings, and
		// the same is true of the actions.
		MenuManager subMenu = new MenuManager(label);
		for (LazySelectionAction action : actions) {
			subMenu.add(action);
		}
		// The submenu is appended after anything already in the group. This is why the calling
		// order in contributeToMenu decides the order on screen.
		menu.appendToGroup(groupName, subMenu);
	}

	/**
	 * Five gateway actions are returned, in the order they should appear. Each gets an id, a short
	 * label for the submenu entry, a longer description and a small tool icon. A new list of new
	 * instances is built on every call, because addSubMenu removes items from it.
	 */
	private List<LazySelectionAction> getGatewayActions() {
		List<LazySelectionAction> actions = new ArrayList<LazySelectionAction>();
		// One variable is reused for each action in turn. Each block below fully configures its
		// action before adding it to the list.
		LazySelectionAction action = null;
		
		action = new AddExclusiveGatewayAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddExclusiveGatewayAction");
		action.setText("Exclusive");
		action.setDescription("Add Exclusive Gateway");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EXCLUSIVE_GATEWAY));
		actions.add(action);
		
		action = new AddInclusiveGatewayAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddInclusiveGatewayAction");
		action.setText("Inclusive");
		action.setDescription("Add Inclusive Gateway");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INCLUSIVE_GATEWAY));
		actions.add(action);
		
		action = new AddParallelGatewayAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddParallelGatewayAction");
		action.setText("Parallel");
		action.setDescription("Add Parallel Gateway");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_PARALLEL_GATEWAY));
		actions.add(action);
		
		action = new AddComplexGatewayAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddComplexGatewayAction");
		action.setText("Complex");
		action.setDescription("Add Complex Gateway");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_COMPLEX_GATEWAY));
		actions.add(action);
		
		action = new AddExclusiveEventGatewayAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddExclusiveEventGatewayAction");
		action.setText("Exclusive Event");
		action.setDescription("Add Exclusive Event Gateway");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EXCLUSIVE_EVENT_GATEWAY));
		actions.add(action);

		return actions;
	}

	/**
	 * Six start-event actions are returned, following the same pattern as the gateway list.
	 * Insertion order is the order shown in the "Add Start Events" submenu.
	 */
	private List<LazySelectionAction> getStartEventActions() {
		List<LazySelectionAction> actions = new ArrayList<LazySelectionAction>();
		LazySelectionAction action = null;
		
		// The plain start event comes first, and typed variants such as message and timer follow.
		action = new AddStartEventAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddStartEventAction");
		action.setText("Event");
		action.setDescription("Add Start Event");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_EVENT));
		actions.add(action);
		
		action = new AddStartMessageAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddStartMessageAction");
		action.setText("Message");
		action.setDescription("Add Start Message");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_MESSAGE));
		actions.add(action);
		
		action = new AddStartTimerAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddStartTimerAction");
		action.setText("Timer");
		action.setDescription("Add Start Timer");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_TIMER));
		actions.add(action);

		action = new AddStartConditionalAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddStartConditionalAction");
		action.setText("Conditional");
		action.setDescription("Add Start Conditional");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_CONDITIONAL));
		actions.add(action);

		action = new AddStartSignalAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddStartSignalAction");
		action.setText("Signal");
		action.setDescription("Add Start Signal");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_SIGNAL));
		actions.add(action);

		action = new AddStartMultipleAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddStartMultipleAction");
		action.setText("Multiple");
		action.setDescription("Add Start Multiple");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_MULTIPLE));
		actions.add(action);

		return actions;
	}
	
	/**
	 * Nine intermediate catching-event actions are returned, beginning with Message. Unlike the
	 * throwing list, this one has no plain "Event" entry.
	 */
	private List<LazySelectionAction> getIntermediateCatchingEventActions() {
		List<LazySelectionAction> actions = new ArrayList<LazySelectionAction>();
		LazySelectionAction action = null;
		
		action = new AddIntermediateCatchingMessageAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingMessageAction");
		action.setText("Message");
		action.setDescription("Add Intermediate Catching Message");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MESSAGE));
		actions.add(action);
				
		// Labels repeat across categories, such as "Timer" and "Message". They are only
		// unambiguous because each category has its own submenu.
		action = new AddIntermediateCatchingTimerAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingTimerAction");
		action.setText("Timer");
		action.setDescription("Add Intermediate Catching Timer");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_TIMER));
		actions.add(action);

		action = new AddIntermediateCatchingConditionalAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingConditionalAction");
		action.setText("Conditional");
		action.setDescription("Add Intermediate Catching Conditional");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CONDITIONAL));
		actions.add(action);

		action = new AddIntermediateCatchingLinkAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingLinkAction");
		action.setText("Link");
		action.setDescription("Add Intermediate Catching Link");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_LINK));
		actions.add(action);

		action = new AddIntermediateCatchingErrorAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingErrorAction");
		action.setText("Error");
		action.setDescription("Add Intermediate Catching Error");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_ERROR));
		actions.add(action);

		action = new AddIntermediateCatchingCancelAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingCancelAction");
		action.setText("Cancel");
		action.setDescription("Add Intermediate Catching Cancel");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CANCEL));
		actions.add(action);

		action = new AddIntermediateCatchingCompensationAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingCompensationAction");
		action.setText("Compensation");
		action.setDescription("Add Intermediate Catching Compensation");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_COMPENSATION));
		actions.add(action);
		
		// Signal and Multiple come last, in the same relative order as in the other event lists.
		action = new AddIntermediateCatchingSignalAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingSignalAction");
		action.setText("Signal");
		action.setDescription("Add Intermediate Catching Signal");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_SIGNAL));
		actions.add(action);

		action = new AddIntermediateCatchingMultipleAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateCatchingMultipleAction");
		action.setText("Multiple");
		action.setDescription("Add Intermediate Catching Multiple");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MULTIPLE));
		actions.add(action);

		return actions;
	}
	
	/**
	 * Six intermediate throwing-event actions are returned, starting with a plain "Event" entry.
	 * As with the other factories, a new list is built for each menu opening.
	 */
	private List<LazySelectionAction> getIntermediateThrowingEventActions() {
		List<LazySelectionAction> actions = new ArrayList<LazySelectionAction>();
		LazySelectionAction action = null;
		
		action = new AddIntermediateThrowingEventAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateThrowingEventAction");
		action.setText("Event");
		action.setDescription("Add Intermediate Throwing Event");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_EVENT));
		actions.add(action);
				
		action = new AddIntermediateThrowingMessageAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateThrowingMessageAction");
		action.setText("Message");
		action.setDescription("Add Intermediate Throwing Message");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MESSAGE));
		actions.add(action);

		// Unlike the catching list, there are no timer, conditional, error or cancel entries here.
		action = new AddIntermediateThrowingLinkAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateThrowingLinkAction");
		action.setText("Link");
		action.setDescription("Add Intermediate Throwing Link");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_LINK));
		actions.add(action);


		action = new AddIntermediateThrowingCompensationAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateThrowingCompensationAction");
		action.setText("Compensation");
		action.setDescription("Add Intermediate Throwing Compensation");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_COMPENSATION));
		actions.add(action);
		
		action = new AddIntermediateThrowingSignalAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateThrowingSignalAction");
		action.setText("Signal");
		action.setDescription("Add Intermediate Throwing Signal");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_SIGNAL));
		actions.add(action);

		action = new AddIntermediateThrowingMultipleAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddIntermediateThrowingMultipleAction");
		action.setText("Multiple");
		action.setDescription("Add Intermediate Throwing Multiple");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MULTIPLE));
		actions.add(action);

		return actions;
	}
	
	/**
	 * Eight end-event actions are returned. Terminate is added last, after Multiple, so it appears
	 * at the bottom of the "Add End Events" submenu.
	 */
	private List<LazySelectionAction> getEndEventActions() {
		List<LazySelectionAction> actions = new ArrayList<LazySelectionAction>();
		LazySelectionAction action = null;
		
		// As in the start list, the plain event comes first.
		action = new AddEndEventAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndEventAction");
		action.setText("Event");
		action.setDescription("Add End Event");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_EVENT));
		actions.add(action);
		
		action = new AddEndMessageAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndMessageAction");
		action.setText("Message");
		action.setDescription("Add End Message");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_MESSAGE));
		actions.add(action);

		action = new AddEndErrorAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndErrorAction");
		action.setText("Error");
		action.setDescription("Add End Error");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_ERROR));
		actions.add(action);

		action = new AddEndCancelAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndCancelAction");
		action.setText("Cancel");
		action.setDescription("Add End Cancel");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_CANCEL));
		actions.add(action);

		action = new AddEndCompensationAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndCompensationAction");
		action.setText("Compensation");
		action.setDescription("Add End Compensation");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_COMPENSATION));
		actions.add(action);

		action = new AddEndSignalAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndSignalAction");
		action.setText("Signal");
		action.setDescription("Add End Signal");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_SIGNAL));
		actions.add(action);

		action = new AddEndMultipleAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndMultipleAction");
		action.setText("Multiple");
		action.setDescription("Add End Multiple");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_MULTIPLE));
		actions.add(action);
		
		// Terminate is the only one of these kinds that does not appear in any other event list.
		action = new AddEndTerminateAction(workbenchPart);
		action.setId("com.cyderex.bpm.ui.actions.AddEndTerminateAction");
		action.setText("Terminate");
		action.setDescription("Add End Terminate");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_TERMINATE));
		actions.add(action);

		return actions;
	}

	/**
	 * One conversion action is asked for from the factory for each tag, in array order. Tags for
	 * which the factory returns null are skipped. Unlike the add actions, these actions get no id,
	 * text, description or icon here. An empty tag array, or one where every tag yields null,
	 * gives an empty list, and addSubMenu then adds no submenu.
	 */
	private List<LazySelectionAction> getAllConvertToActions(String[] tags) {
		List<LazySelectionAction> actions = new ArrayList<LazySelectionAction>();
		for (String tag : tags) {
			ConvertToAnotherBPMElement action = ConvertToAnotherBPMElement.createConvertToAnotherBPMElement(workbenchPart, tag);
			// Skipping nulls keeps addSubMenu from calling update on a null entry, which would
			// throw NullPointerException.
			if (action!=null) {
				actions.add(action);
			}
		}
		return actions;
	}
	

}
