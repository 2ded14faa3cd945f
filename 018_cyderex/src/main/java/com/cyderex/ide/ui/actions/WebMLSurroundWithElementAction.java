/*
 * Surround-with action for WebML diagrams that wraps selected elements in a new element of a given
 * public type. computeModelElements reduces the selection to its top-most WebML elements, leaving
 * out links, relationships and relationship roles. computeParentNewElement then requires them all
 * to share one parent, looking past content-units and operation-units containers. Each element's
 * type must also be accepted by the clipboard handler of the first element.
 * createMFSurroundCommand supplies the WebMLSurroundCommand the base class runs.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.ui.actions.MFSurroundWithElementAction;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.WebMLSurroundCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class WebMLSurroundWithElementAction extends MFSurroundWithElementAction {
	
	public WebMLSurroundWithElementAction(IWorkbenchPart part, Class<? extends IMFElement> publicType,
			String namePrefix) {
		// The default command label is "Surround with " followed by the generic label text of
		// publicType.
		this(part, publicType, namePrefix, "Surround with " + WebMLElementLabelProvider.getGenericText(publicType));
	}

	public WebMLSurroundWithElementAction(IWorkbenchPart part, Class<? extends IMFElement> publicType,
			String namePrefix, String cmdLabel) {
		super(part, publicType, namePrefix, "webml", cmdLabel);
	}
	
	public static final Set<IWebMLElement> computeModelElements(ISelection selection) {
		List<IMFElement> modelElemList = SelectionHelper.getModelElements(selection, true);
		// A null element list gives null rather than an empty set; an empty list gives an empty
		// set.
		if (modelElemList == null)
			return null;
		Set<IMFElement> modelElems = new HashSet<IMFElement>(modelElemList);
		// Only top-most elements remain, so a child is not wrapped separately from a selected
		// ancestor.
		SelectionHelper.removeDescendants(modelElems);
		Set<IWebMLElement> res = new HashSet<IWebMLElement>();
		for (IMFElement elem : modelElems) {
			if (elem instanceof IGenericLink || elem instanceof IRelationship || elem instanceof IRelationshipRole)
				continue;
			if (elem instanceof IWebMLElement)
				res.add((IWebMLElement) elem);
		}
		return res;
	}

	protected Set<? extends IMFElement> doComputeModelElements(
			ISelection selection) {
		return computeModelElements(selection);
	}

	protected IMFElement computeParentNewElement(
			Set<? extends IMFElement> selectedElements,
			Class<? extends IMFElement> publicType) {
		// Needs a non-empty set; the first element's handler, cast to AbstractMFClipboardHandler,
		// defines which public types may be surrounded.
		IMFElement firstElem = selectedElements.iterator().next();
		AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) firstElem.getClipboardHandler(publicType);
		Set<Class<? extends IMFElement>> publicTypes = handler.getPublicTypes();
		IMFElement parentNewElem = null;
		for (IMFElement elem : selectedElements) {
			IMFElement p = elem.getParentElement();
			if (p == null) {
				return null;
			}
			// Elements inside a content-units or operation-units container are compared by that
			// container's parent, so units from both groups of one element can be surrounded
			// together.
			if (p.getPublicType() == IContentUnits.class
					|| p.getPublicType() == IOperationUnits.class) {
				p = p.getParentElement();
			}
			// Example: a content unit and an operation unit under the same element P both resolve
			// to P and pass; a third element under another parent makes the method return null.
			if (parentNewElem == null)
				parentNewElem = p;
			else if (p != parentNewElem)
				return null;
			// One element whose public type the handler does not list makes the whole selection
			// ineligible.
			if (!publicTypes.contains(elem.getPublicType())) {
				return null;
			}
		}
		return parentNewElem;
	}

	protected MFSurroundCommand createMFSurroundCommand(
			Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement targetRootElement,
			ClipboardElementSet clipboardElementSet,
			List<IMFElement> elems, IMFElement parentNewElem,
			String modelId) {
		return new WebMLSurroundCommand(publicType, label, namePrefix, 
				targetRootElement, clipboardElementSet, elems, parentNewElem, modelId);
	}	
}
