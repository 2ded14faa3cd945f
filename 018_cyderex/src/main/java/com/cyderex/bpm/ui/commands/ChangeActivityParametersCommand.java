/*
 * Turns the edited state of an activity-parameters dialog into model edits on one BPM node, and
 * replays those edits as undoable operations. compute runs once, on the first canExecute or
 * execute call, and walks the dialog's families and their children. For each entry, process either
 * matches an existing element or has createAPNode build a new detached one. Changed order and
 * editPolicy values, new elements and existing elements the dialog no longer holds are queued in
 * the add, remove and change collections. Pruning then nests new children under new parents and
 * drops empty new containers, and execute applies the queues while recording the redo and undo
 * lists.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.IChild;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.IFamily;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.IModel;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.IParameterReferencer;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel.PropertyParameterModel;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPartViewer;

public final class ChangeActivityParametersCommand extends AbstractMFCommand {

	private final IBPMNode bpmNode;
	private final ActivityParametersDialogModel data;
	private final MFUpdater updater;
	private final IMFIdProvider idProvider;
	/**
	 * Dialog models that already have a new element; process checks this so no model gets a second
	 * element, and compute uses it to tell new families from existing ones.
	 */
	private final Map<IModel, IMFElement> createElements = new HashMap<IModel, IMFElement>();
	/**
	 * Maps each new element to the parent it will be added under; after pruning, only entries
	 * whose parent is not itself pending addition remain.
	 */
	final Map<IMFElement, IMFElement> elementsToAdd = new HashMap<IMFElement, IMFElement>();
	final Set<IMFElement> elementsToRemove = new HashSet<IMFElement>();
	/**
	 * Holds, per element, the attribute-name and new-value pairs to set; it is filled only through
	 * changeAPValue.
	 */
	final Map<IMFElement, Collection<Pair<String, String>>> elementsToChange = new HashMap<IMFElement, Collection<Pair<String, String>>>();
	private boolean computed;
	/**
	 * True when compute left any addition, removal or attribute change; undo and redo also check
	 * it.
	 */
	private boolean changed;
	/**
	 * Kept in run order: the updater's undo steps are placed first, ahead of the deletes of added
	 * elements.
	 */
	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

	/**
	 * The model id, id provider and updater all come from the node's root element, so new ids and
	 * queued updates belong to that node's model.
	 */
	public ChangeActivityParametersCommand(IBPMNode bpmNode, ActivityParametersDialogModel data, EditPartViewer viewer) {
		super(bpmNode.getModelId());
		this.bpmNode = bpmNode;
		this.data = data;
		setEditPartViewer(viewer);
		setRootElement(bpmNode.getRootElement());
		this.idProvider = bpmNode.getRootElement().getIdProvider();
		updater = bpmNode.getRootElement().getModelUpdater();
	}
	
	@Override
	public boolean canExecute() {
		// Computing here lets the command report itself unexecutable when the dialog left the node
		// unchanged; the result is cached for execute.
		if (!computed) {
			compute();
		}
		return changed;
	}
	

	/**
	 * Fills the three queues and the changed flag. The computed flag caches the results, so later
	 * edits to the dialog model are not seen by this command.
	 */
	private final void compute() {
		List<String> newOrderIds = new ArrayList<String>();
		for (ActivityParametersDialogModel.IFamily<?> family : data.getChildren()) {
			IMFElement mfElement = process(family, bpmNode, newOrderIds);
			// A new family already has its children and order from createAPNode.
			if (createElements.containsKey(family)) {
				continue;
			}
			// Child ids are collected in dialog order and joined with single spaces; for example,
			// children matched to a1 and a2 give "a1 a2", which is compared with the stored
			// @order.
			List<String> childOrderIds = new ArrayList<String>();
			for (ActivityParametersDialogModel.IChild child : family.getChildren()) {
				process(child, mfElement, childOrderIds);
			}
			String newChildOrder = StringUtils.join(childOrderIds, " ");
			String oldChildOrder = mfElement.valueOf("@order");
			if (!oldChildOrder.equals(newChildOrder)) {
				changeAPValue(mfElement, "order", newChildOrder, elementsToChange);
			}
		}
		String newOrder = StringUtils.join(newOrderIds, " ");
		String oldOrder = bpmNode.valueOf("@parametersOrder");
		if (!oldOrder.equals(newOrder)) {
			changeAPValue(bpmNode, "parametersOrder", newOrder, elementsToChange);
		}

		// Only tasks and choice gateways are scanned for parameter containers; for any other node
		// type nothing is queued for removal.
		Set<IMFElement> elements = new HashSet<IMFElement>();
		if (bpmNode instanceof ITask) {
			elements.addAll(((ITask)bpmNode).getSimpleParametersList());
			elements.addAll(((ITask)bpmNode).getBusinessObjectParameterList());
		} else 
		if (bpmNode instanceof IChoiceGateway) {
			elements.addAll(((IChoiceGateway)bpmNode).getSimpleParametersList());
			elements.addAll(((IChoiceGateway)bpmNode).getBusinessObjectParameterList());
		}
		for (IMFElement mfElement : elements) {
			String mfElementId = mfElement.valueOf("@id");
			IModel model = data.getModelByMFElementId(mfElementId);
			// An existing container whose id the dialog model no longer knows is removed whole;
			// its children are checked only when the container itself is kept.
			if (model == null) {
				elementsToRemove.add(mfElement);
			} else {
				Set<IMFElement> childElements = new HashSet<IMFElement>();
				if (mfElement instanceof ISimpleParameters) {
					childElements.addAll(((ISimpleParameters)mfElement).getSimpleParameterList());
				} else 
				if (mfElement instanceof IBusinessObjectParameter) {
					childElements.addAll(((IBusinessObjectParameter)mfElement).getPropertyParameterList());
				}
				for (IMFElement childElement : childElements) {
					String childElementId = childElement.valueOf("@id");
					IModel childModel = data.getModelByMFElementId(childElementId);
					if (childModel == null) {
						elementsToRemove.add(childElement);
					}
				}
			}
		}
		
		// new elements whose parent is also new are attached directly to that parent
		ISimpleParameters simpleParameters = null;
		// Iterates over a copy because entries are removed from the map inside the loop;
		// simpleParameters ends up holding the last new ISimpleParameters the loop meets.
		for (IMFElement elem : new HashSet<IMFElement>(elementsToAdd.keySet())) {
			if (elem instanceof ISimpleParameters) {
				simpleParameters = (ISimpleParameters) elem;
			}
			IMFElement parent = elementsToAdd.get(elem);
			
			if (elementsToRemove.contains(elem)) {
				elementsToAdd.remove(elem);
			} else
			if (elementsToAdd.get(parent) != null) {
				((MFElement) parent).addChild(elem, null);
				elementsToAdd.remove(elem);
			}
		}
		// an empty new simple parameters container is not added, and its id is dropped from the order
		if (simpleParameters != null) {
			if (simpleParameters.getSimpleParameterList().isEmpty()) {
				elementsToAdd.remove(simpleParameters);
				Collection<Pair<String, String>> changes = elementsToChange.get(bpmNode);
				if (changes != null && !changes.isEmpty()) {
					Set<Pair<String, String>> pairsToReadd = new HashSet<Pair<String,String>>();
					for (Iterator<Pair<String, String>> iter = changes.iterator(); iter.hasNext();) {
						Pair<String, String> pair = iter.next();
						if ("parametersOrder".equals(pair.first)) {
							// Example: with a pending parametersOrder of "p1 s3 p2" and s3 as the
							// empty container, the ids become p1 and p2; if the stored value is
							// already "p1 p2" the pair is dropped, otherwise it is replaced by "p1
							// p2". Only the first parametersOrder pair is handled, then the loop
							// stops.
							List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils.split(pair.second)));
							ids.remove(simpleParameters.valueOf("@id"));
							String oldValue = bpmNode.valueOf('@' + pair.first);
							String newValue = StringUtils.join(ids, " ");
							if (!oldValue.equals(newValue)) {
								pairsToReadd.add(new Pair<String, String>(pair.first, newValue));
							}
							iter.remove();
							break;
						}
					}
					changes.addAll(pairsToReadd);
					// Dropping the empty entry lets changed stay false when nothing else is
					// pending.
					if (changes.isEmpty()) {
						elementsToChange.remove(bpmNode);
					}
				}
			}
		}

		for (IMFElement elemToAdd : new HashSet<IMFElement>(elementsToAdd.keySet())) {
			IMFElement parentElem = elementsToAdd.get(elemToAdd);
			// A new business object parameter with a blank edit policy and no property parameters
			// carries no data, so it is dropped and its id is taken out of its parent's pending
			// parametersOrder, as is done above.
			if (elemToAdd instanceof IBusinessObjectParameter && 
                StringUtils.isBlank(elemToAdd.valueOf("@editPolicy")) && 
                ((IBusinessObjectParameter) elemToAdd).getPropertyParameterList().isEmpty())
            {
                elementsToAdd.remove(elemToAdd);
                Collection<Pair<String, String>> changes = elementsToChange.get(parentElem);
                if (changes != null && !changes.isEmpty()) {
                    Set<Pair<String, String>> pairsToReadd = new HashSet<Pair<String,String>>();
                    for (Iterator<Pair<String, String>> iter = changes.iterator(); iter.hasNext();) {
                        Pair<String, String> pair = iter.next();
                        if ("parametersOrder".equals(pair.first)) {
                            List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils.split(pair.second)));
                            ids.remove(elemToAdd.valueOf("@id"));
                            String oldValue = parentElem.valueOf('@' + pair.first);
                            String newValue = StringUtils.join(ids, " ");
                            if (!oldValue.equals(newValue)) {
                                pairsToReadd.add(new Pair<String, String>(pair.first, newValue));
                            }
                            iter.remove();
                            break;
                        }
                    }
                    changes.addAll(pairsToReadd);
                    if (changes.isEmpty()) {
                        elementsToChange.remove(parentElem);
                    }
                }
            }
		}
		
		
		changed = false || !elementsToAdd.isEmpty() || !elementsToRemove.isEmpty() || !elementsToChange.isEmpty();
		if ("2".equals("")) {
			MFDebugHelper.printOutTraceLine("Hide");
			System.err.println("*****************************");
			System.err.println("ELEMENTS TO ADD [" + elementsToAdd.size() + "]");
			for (IMFElement elem : elementsToAdd.keySet()) {
				System.err.println(elem + "\nto\n" + elementsToAdd.get(elem));
			}
			System.err.println("*****************************");
			System.err.println("*****************************");
			System.err.println("ELEMENTS TO REMOVE [" + elementsToRemove.size() + "]");
			for (IMFElement elem : elementsToRemove) {
				System.err.println(elem);
			}
			System.err.println("*****************************");
			System.err.println("*****************************");
			System.err.println("ELEMENTS TO CHANGE [" + elementsToChange.size() + "]");
			for (Entry<IMFElement, Collection<Pair<String, String>>> entry : elementsToChange.entrySet()) {
				IMFElement elem = entry.getKey();
				for (Pair<String, String> pair : entry.getValue()) {
					String oldValue = elem.valueOf('@' +pair.first);
					String newValue = pair.second;
					System.err.println(elem.getXPath() + " @" + pair.first + " '" + oldValue + "' => '" + newValue + "'");
				}
			}
			System.err.println("*****************************");
		}
		computed = true;
	}

	/**
	 * Finds the model element for one dialog entry under parent, appends its id to newOrderIds and
	 * queues an editPolicy change when the value differs. With no match, a child whose edit policy
	 * is blank gets no element and returns null, and a model already created also returns null.
	 * Anything else is built by createAPNode and queued for addition.
	 */
	private IMFElement process(final IModel dataModel, final IMFElement parent, final List<String> newOrderIds) {
		String mfElementId = dataModel.getMFElementId();
		if (dataModel instanceof IParameterReferencer) {
			// Parameter-referencing entries are matched to the BusinessObjectParameter under
			// parent whose @parameter equals the referenced id, and that element's id replaces the
			// model's own id.
			IMFElement referencedElement = parent.selectSingleElement("BusinessObjectParameter[string(@parameter) = '" + ((IParameterReferencer)dataModel).getParameterId() + "']");
			if (referencedElement != null) {
				mfElementId = referencedElement.valueOf("@id");
			}
		}
		// With no id there is nothing to look up, so the entry is treated as new.
		IMFElement mfElement = mfElementId != null ? parent.getElementById(mfElementId) : null;
		if (mfElement == null) {
			if (dataModel instanceof IChild) {
				if (StringUtils.isBlank(dataModel.getEditPolicy())) {
					return null;
				}
			}
			if (createElements.keySet().contains(dataModel)) {
				return null;
			}
			else {
				IMFElement elementToAdd = createAPNode(parent, dataModel);
				Assert.isNotNull(elementToAdd);
				elementsToAdd.put(elementToAdd, parent);
				// The new element's id goes into the order list, so the parent's order attribute
				// lists it.
				newOrderIds.add(elementToAdd.valueOf("@id"));
				return elementToAdd;
			}
		} else {
			newOrderIds.add(mfElementId);
			
			String newEditPolicy = dataModel.getEditPolicy();
			String oldEditPolicy = mfElement.valueOf("@editPolicy");
			if (!newEditPolicy.equals(oldEditPolicy)) {
				changeAPValue(mfElement, "editPolicy", newEditPolicy, elementsToChange);
			}
			
			return mfElement;
		}
	} 
	
	/**
	 * Builds a detached element of the model's public type and gives it a fresh id, the edit
	 * policy and, for parameter or property models, the reference attribute. For a family, its
	 * children are processed against the new element, so their queue entries name it as parent and
	 * compute's pruning later nests them. The children's ids form the new element's order.
	 */
	private IMFElement createAPNode(IMFElement parent, IModel dataModel) {
		String editPolicy = dataModel.getEditPolicy();
		boolean isFamily = dataModel instanceof IFamily;
		// Families may have no edit policy; children arrive here only with a non-blank one,
		// because process returns null for them first.
		Assert.isTrue(isFamily || StringUtils.isNotBlank(editPolicy));
		Class<? extends IMFElement> publicType = dataModel.getMFElementPublicType();
		IMFElement newElement = createElement(publicType, getModelId());
		Pair<String, Integer> idPair = idProvider.getFirstFreeId(MFElementHelper.getParentId(parent), publicType, null, true);
		String newId = idPair.first;
		setAttribute(newElement, "id", newId);
		setAttribute(newElement, "editPolicy", editPolicy);
		if (dataModel instanceof IParameterReferencer) {
			setAttribute(newElement, "parameter", ((IParameterReferencer)dataModel).getParameterId());
		} else
		if (dataModel instanceof PropertyParameterModel) {
			setAttribute(newElement, "property", ((PropertyParameterModel)dataModel).getPropertyUUID());
		}
		if (isFamily) {
			List<String> newOrderIds = new ArrayList<String>();
			for (ActivityParametersDialogModel.IChild child : ((IFamily<?>)dataModel).getChildren()) {
				process(child, newElement, newOrderIds);
			}
			setAttribute(newElement, "order", StringUtils.join(newOrderIds, " "));
		}
		// Registering the model here stops process from creating a second element for it.
		createElements.put(dataModel, newElement);
		return newElement;
	}
	
	/**
	 * Adds one attribute change for mfElement and creates its set on first use, so changes for one
	 * element build up across calls.
	 */
	private static void changeAPValue(IMFElement mfElement, String attributeName, String newValue, Map<IMFElement, Collection<Pair<String, String>>> elementsToChange) {
		Collection<Pair<String, String>> changes = elementsToChange.get(mfElement);
		if (changes == null) {
			changes = new HashSet<Pair<String,String>>();
			elementsToChange.put(mfElement, changes);
		}
		changes.add(new Pair<String, String>(attributeName, newValue));
	}
	
	@Override
	public void execute() {
		if (!computed) {
			compute();
		}
		if (changed) {
			// Each addition runs at once; an add operation is kept for redo and a delete of the
			// same element is kept for undo.
			for (Entry<IMFElement, IMFElement> entry : elementsToAdd.entrySet()) {
				IMFElement elemToAdd = entry.getKey();
				IMFElement parent = entry.getValue();
				AddChildMFOperation addChildMFOperation = new AddChildMFOperation(elemToAdd, parent, null, rootElem);
				redoOperations.add(addChildMFOperation);
				undoOperations.add(new DeleteMFOperation(elemToAdd, rootElem));
				addChildMFOperation.execute();
			}
			// Removals and attribute changes are only queued on the updater. update later returns
			// a pair whose first list is used as redo and whose second list is used as undo.
			updater.prepareToDelete(elementsToRemove);
			
			for (Entry<IMFElement, Collection<Pair<String, String>>> entry : elementsToChange.entrySet()) {
				IMFElement elem = entry.getKey();
				for (Pair<String, String> pair : entry.getValue()) {
					updater.prepareToSetAttribute(elem, pair.first, pair.second);
				}
			}
			updater.prepareToPostUpdate(bpmNode);
			Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
			redoOperations.addAll(undoRedoOperations.first);
			// Inserted at the front, so on undo the updater's undo operations run before the added
			// elements are deleted.
			undoOperations.addAll(0, undoRedoOperations.second);
			// The node is revealed only when some operation was recorded.
			if (!redoOperations.isEmpty()) {
				reveal(bpmNode);
			}
		}
	}
	
	@Override
	public void undo() {
		// Replays the recorded list and then ends the operation session; when nothing is recorded,
		// nothing happens.
		if (changed && !undoOperations.isEmpty()) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(bpmNode);
		}
	}
	
	@Override
	public void redo() {
		if (changed && !redoOperations.isEmpty()) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(bpmNode);
		}
	}

}
