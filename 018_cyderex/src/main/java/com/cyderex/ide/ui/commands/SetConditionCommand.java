/*
 * Sets a condition on a model element to an id. The id is stored under attrName when it names an
 * ordinary element and under attrName + "Variable" when it names an IVariable. Execute and undo
 * each write one attribute of the pair and clear the other.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IVariable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetConditionCommand extends AbstractMFCommand {
	private IMFElement modelElem;
	private String attrName;
	private String value;
	private String oldValue;
	private boolean newIsVariable;
	private boolean oldWasVariable;
	
	public SetConditionCommand(IMFElement modelElem, String attrName, String value, EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		this.attrName = attrName;
		this.value = value;
		oldValue = modelElem.valueOf('@' + attrName);
		// The old value comes from the plain attribute, or from the Variable attribute when the
		// plain one is empty. For attrName "condition", that is "conditionVariable".
		oldValue = StringUtils.defaultIfEmpty(oldValue, modelElem.valueOf('@' + attrName + "Variable"));
		// Both kinds are decided once here, so redo repeats exactly what execute did.
		newIsVariable = modelElem.getElementById(value) instanceof IVariable;
		oldWasVariable = modelElem.getElementById(oldValue) instanceof IVariable;
		setEditPartViewer(viewer);
	}

	public void execute() {
		if(newIsVariable) {
			setAttribute(modelElem, attrName + "Variable", value);
			setAttribute(modelElem, attrName, null);
		} else {
			setAttribute(modelElem, attrName + "Variable", null);
			setAttribute(modelElem, attrName, value);
		}
		endOperationSession();
		reveal(modelElem);
	}

	public void undo() {
		if(oldWasVariable) {
			setAttribute(modelElem, attrName + "Variable", oldValue);
			setAttribute(modelElem, attrName, null);
		} else {
			setAttribute(modelElem, attrName + "Variable", null);
			setAttribute(modelElem, attrName, oldValue);
		}
		endOperationSession();
		reveal(modelElem);
	}

	public void redo() {
		execute();
	}
}
