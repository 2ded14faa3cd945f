/*
 * Adds selected flow connectors to, or removes them from, the single active scenario by rewriting
 * its space-separated flows attribute. calculateEnabled needs a non-empty selection, a scenarios
 * manager for its root and exactly one active scenario. It then infers which connector ids would
 * change and caches the manager, the ids and the root for run. run merges or subtracts those ids,
 * sorts and joins them, and executes a SetAttributeCommand only if the text changed. The cache is
 * cleared afterwards on every path.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.editors.ScenariosManager;
import com.cyderex.bpm.ui.editors.ScenariosManagerProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The {@link AbstractModifyScenarioAction} is an abstract superclass for
 * add/remove connector operation from/to active scenario.
 */
public abstract class AbstractModifyScenarioAction extends LazySelectionAction {

	private ScenariosManager scenariosManager;
	/**
	 * Ids whose membership in the active scenario differs from addingFlag; a null or empty value
	 * means the action is disabled.
	 */
	private Collection<String> idsToModify;
	private IMFRootElement rootElement;
	private final boolean addingFlag;

	/**
	 * Constructor
	 * 
	 * @param part
	 *            the associated workbench part
	 */
	public AbstractModifyScenarioAction(IWorkbenchPart part, boolean addingFlag) {
		super(part);
		this.addingFlag = addingFlag;
	}

	protected final boolean calculateEnabled() {
		scenariosManager = null;
		idsToModify = null;
		rootElement = null;
		List<IMFElement> modelElemList = SelectionHelper.getModelElements(
				getSelection(), false);
		if (modelElemList == null || modelElemList.isEmpty())
			return false;

		scenariosManager = ScenariosManagerProvider.getDefault()
				.getScenariosManager(
						modelElemList.iterator().next().getRootElement());
		if (scenariosManager == null)
			return false;

		Set<String> activeScenarioIds = scenariosManager
				.getActiveScenarioIds();
		// Zero active scenarios and several active scenarios both disable the action, because run
		// needs exactly one target scenario.
		if (activeScenarioIds.size() != 1)
			return false;

		idsToModify = inferConnectorIds(scenariosManager.getActiveElementIds(),
				modelElemList, addingFlag);

		boolean enabled = idsToModify != null && !idsToModify.isEmpty();
		if (enabled && modelElemList != null && !modelElemList.isEmpty()) {
			rootElement = modelElemList.iterator().next().getRootElement();
		}
		return enabled;
	}

	/**
	 * When adding, a node contributes the outgoing connectors ScenariosHelper reports as
	 * available; when removing, it contributes all its outgoing and incoming connectors. A
	 * directly selected connector counts in both cases. An id is kept only if its active
	 * membership differs from the flag. Example: with active ids {a,b} and connectors a and c,
	 * adding yields {c} and removing yields {a}.
	 */
	public final static Collection<String> inferConnectorIds(
			Set<String> activeElementIds, Collection<IMFElement> modelElemList,
			boolean addingFlag) {
		final Collection<IFlowConnector> selectedConnectors = new HashSet<IFlowConnector>();
		for (IMFElement element : modelElemList) {
			if (element instanceof IBPMNode) {
				if (addingFlag) {
					selectedConnectors.addAll(ScenariosHelper
							.getAvailableOutgoingFlowConnectors((IBPMNode) element));
				} else {
					selectedConnectors.addAll(((IBPMNode) element).getOutgoingFlowConnectorList());
					selectedConnectors.addAll(((IBPMNode) element).getIncomingFlowConnectorList());
				}
			} else if (element instanceof IFlowConnector)
				selectedConnectors.add((IFlowConnector) element);
		}
		final Collection<String> idsToModify = new HashSet<String>();
		for (IFlowConnector connector : selectedConnectors) {
			final String id = connector.valueOf("@id");
			if (activeElementIds.contains(id) == addingFlag)
				continue;
			idsToModify.add(id);
		}
		return idsToModify;
	}

	public final void run() {

		try {
			// The active set is read again here, and zero or several active scenarios raise an
			// exception that the catch below only logs.
			final Set<String> activeScenarioIds = scenariosManager
					.getActiveScenarioIds();

			final int activeScenariosSize = activeScenarioIds.size();
			if (activeScenariosSize == 0)
				throw new RuntimeException("No Scenario is active.");
			else if (activeScenariosSize > 1)
				throw new RuntimeException("No many Scenarios are active.");

			final IScenario scenario = (IScenario) rootElement
					.getElementById(activeScenarioIds.iterator().next());
			final String oldValue = scenario.valueOf("@flows");
			List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils
					.split(oldValue)));

			ids = new ArrayList<String>(computeNewIds(ids, idsToModify,
					rootElement, addingFlag));

			// Sorting makes the joined text independent of hash-set order, so the equality test
			// can spot an unchanged set. Example: old "f1 f2" with nothing to add joins back to
			// "f1 f2", and no command runs.
			Collections.sort(ids);
			String newValue = StringUtils.join(ids, ' ');

			if (oldValue.equals(newValue))
				throw new RuntimeException("No changing");

			final AbstractMFCommand cmd = new SetAttributeCommand(scenario,
					"flows", newValue, "bpm", null);
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
			getWorkbenchPart().getAdapter(CommandStack.class)
					.execute(cmd);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}	finally{
			// The cached state is dropped even after a failure, so it lasts only from one
			// calculateEnabled to the next run.
			rootElement = null;
			idsToModify = null;
			scenariosManager = null;
		}
	}

	/**
	 * When adding, the union of old and new ids is replaced by every connector
	 * getAllAvailableFlowConnectors returns for each id that resolves to an element. Ids with no
	 * element are therefore dropped, and related connectors may be added. When removing, the ids
	 * are simply subtracted.
	 */
	public final static Set<String> computeNewIds(Collection<String> oldIds,
			Collection<String> idsToModify, IMFRootElement rootElement,
			boolean addingFlag) {

		final Set<String> ids = new HashSet<String>(oldIds);

		if (addingFlag) {
			ids.addAll(idsToModify);
			final Collection<IFlowConnector> connectors = new HashSet<IFlowConnector>();
			for (String id : ids) {
				final IFlowConnector connector = (IFlowConnector) rootElement
						.getElementById(id);
				if (connector != null)
					connectors.addAll(ScenariosHelper
							.getAllAvailableFlowConnectors(connector));
			}
			ids.clear();
			for (IFlowConnector connector : connectors) {
				ids.add(connector.valueOf("@id"));
			}
		} else
			ids.removeAll(idsToModify);

		return ids;
	}

}
