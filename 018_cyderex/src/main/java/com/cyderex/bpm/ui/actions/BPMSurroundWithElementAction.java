/*
 * Narrows a selection to the top-level BPM elements that can be wrapped, finds the single parent
 * that will hold the new wrapping element, and builds the BPM command that performs the surround.
 * The base action calls the three overridden hooks. computeModelElements is also public and
 * static, so other code can apply the same selection rules.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.ui.commands.BPMSurroundCommand;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.ui.actions.MFSurroundWithElementAction;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class BPMSurroundWithElementAction extends MFSurroundWithElementAction {

	/**
	 * Instantiates a new BPM surround with element action.
	 * 
	 * @param part
	 *            the part
	 * @param publicType
	 *            the public type
	 * @param namePrefix
	 *            the name prefix
	 */
	public BPMSurroundWithElementAction(IWorkbenchPart part,
			Class<? extends IMFElement> publicType, String namePrefix) {
		// Uses the "bpm" model id and a command label of "Surround with " followed by the generic
		// label text of the type.
		super(part, publicType, namePrefix, "bpm", "Surround with "
				+ BPMElementLabelProvider.getGenericText(publicType));
	}

	/**
	 * Instantiates a new BPM surround with element action.
	 * 
	 * @param part
	 *            the part
	 * @param publicType
	 *            the public type
	 * @param namePrefix
	 *            the name prefix
	 * @param modelId
	 *            the model id
	 * @param cmdLabel
	 *            the cmd label
	 */
	protected BPMSurroundWithElementAction(IWorkbenchPart part,
			Class<? extends IMFElement> publicType, String namePrefix,
			String modelId, String cmdLabel) {
		super(part, publicType, namePrefix, modelId, cmdLabel);
	}

	/**
	 * Compute model elements.
	 * 
	 * @param selection
	 *            the selection
	 * @return the set of selected BPM elements
	 */
	public static final Set<? extends IBPMElement> computeModelElements(
			ISelection selection) {
		List<IMFElement> modelElemList = SelectionHelper.getModelElements(
				selection, true);
		// A null result from the selection helper is passed on as null, not as an empty set.
		if (modelElemList == null) {
			return null;
		}
		Set<IMFElement> modelElems = new HashSet<IMFElement>(modelElemList);
		// Drops elements that descend from another selected element, so a child selected together
		// with its parent is wrapped once, through its parent.
		SelectionHelper.removeDescendants(modelElems);
		Set<IBPMElement> res = new HashSet<IBPMElement>();
		for (final IMFElement elem : modelElems) {
			// Sequence flows and message flows are never wrapped, and neither are elements that
			// are not BPM elements.
			if (elem instanceof IFlowConnector || elem instanceof IMessageFlow) {
				continue;
			}
			if (elem instanceof IBPMElement) {
				res.add((IBPMElement) elem);
			}
		}
		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Set<? extends IMFElement> doComputeModelElements(
			ISelection selection) {
		return computeModelElements(selection);
	}

	/**
	 * {@inheritDoc}
	 */
	protected IMFElement computeParentNewElement(
			Set<? extends IMFElement> selectedElements,
			Class<? extends IMFElement> publicType) {
		// The set must not be empty; an empty set makes next() throw NoSuchElementException.
		IMFElement firstElem = selectedElements.iterator().next();
		// An embedded subprocess is looked up through the clipboard handler of the embedded
		// process type.
		if (publicType == IEmbeddedSubprocess.class) {
			publicType = IEmbeddedProcess.class;
		}
		AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) firstElem
				.getClipboardHandler(publicType);
		Set<Class<? extends IMFElement>> publicTypes = handler
				.getPublicTypes();
		IMFElement parentNewElem = null;
		// The parent is returned only when every element has the same non-null parent, compared by
		// identity, and every element's public type is among the handler's public types. For
		// example, elements A and B under parent P give P, but if B's parent is Q the result is
		// null.
		for (IMFElement elem : selectedElements) {
			IMFElement p = elem.getParentElement();
			if (p == null) {
				return null;
			}
			if (parentNewElem == null) {
				parentNewElem = p;
			} else if (p != parentNewElem) {
				return null;
			}
			if (!publicTypes.contains(elem.getPublicType())) {
				return null;
			}
		}
		return parentNewElem;
	}

	/**
	 * {@inheritDoc}
	 */
	protected MFSurroundCommand createMFSurroundCommand(
			Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement targetRootElement,
			ClipboardElementSet clipboardElementSet, List<IMFElement> elems,
			IMFElement parentNewElem, String modelId) {
		// Passes every argument unchanged to the BPM-specific command.
		return new BPMSurroundCommand(publicType, label, namePrefix,
				targetRootElement, clipboardElementSet, elems, parentNewElem,
				modelId);
	}

}
