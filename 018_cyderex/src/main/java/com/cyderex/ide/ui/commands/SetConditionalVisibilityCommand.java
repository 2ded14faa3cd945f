/*
 * Replaces an element's conditional visibility children of one condition type with new children
 * built from condition ids and scripts, as an undoable command. The type supplies the child
 * element name to select, the model interface to create and the parts of the label. Execute
 * deletes the old children and builds the new ones, and undo and redo swap the two remembered
 * lists.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.dialogs.ConditionalVisibilityInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class SetConditionalVisibilityCommand extends AbstractMFCommand {
	private IMFElement elem;
	private VisibilityConditionTypes.Type type;
	private List<ConditionalVisibilityInfo> newInfos;

	private List<IMFElement> oldSubElems;
	private List<IMFElement> newSubElems;
	
	public SetConditionalVisibilityCommand(IMFElement elem, List<ConditionalVisibilityInfo> newInfos, VisibilityConditionTypes.Type type) {
		super(elem);
		this.elem = elem;
		this.newInfos = newInfos;
		this.type = type;
		// The label combines the capitalised type id with its state.
		setLabel("Change Conditional " + StringUtils.capitalize(type.id) + " " + type.state);
	}
	
	public final boolean canExecute() {
		return true;
	}
	
	public final void execute() {
		oldSubElems = elem.selectElements(type.conditionalElementName);
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);
		}
		
		newSubElems = new ArrayList<IMFElement>();
		for (ConditionalVisibilityInfo info : newInfos) {
			IMFElement newSubElem = createElement(type.publicType, getModelId());
			newSubElems.add(newSubElem);
			// A condition id naming an IVariable goes into conditionVariable, and any other id
			// goes into condition.
			if (elem.getElementById(info.getCondId()) instanceof IVariable) {
				setAttribute(newSubElem, "conditionVariable", info.getCondId());
			} else {
				setAttribute(newSubElem, "condition", info.getCondId());
			}
			// The script becomes the child's text, and the child is added with a null position.
			setText(newSubElem, info.getScript());
			addChild(newSubElem, elem, null);
		}
		endOperationSession();
	}
	
	public final void undo() {
		for (IMFElement newSubElem : newSubElems) {
			delete(newSubElem);
		}
		
		for (IMFElement oldSubElem : oldSubElems) {
			addChild(oldSubElem, elem, null);
		}
		endOperationSession();
	}
	
	public final void redo() {
		// Both lists are set only in execute, so undo and redo need it to have run first; redo
		// reuses the children it created.
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);
		}
		
		for (IMFElement newSubElem : newSubElems) {
			addChild(newSubElem, elem, null);
		}
		endOperationSession();
	}
	
}
