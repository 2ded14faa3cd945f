package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

/**
 * Command used to set the type field and subType field of an element
 * 
 */
public final class SetTypeCommand extends AbstractMFCommand {

	private IMFElement modelElem;
	private String typeQName;
	private String subTypeQName;
	private String newTypeValue;
	private String newSubTypeValue;
	private String oldTypeValue;
	private String oldSubTypeValue;

	/**
	 * Build the command.
	 * 
	 * @param modelElem
	 * @param typeQName
	 * @param subTypeQName
	 * @param newTypeValue
	 *            The type value to set
	 * @param newSubTypeValue
	 *            The subType value to set
	 * @param viewer
	 *            EditPartViewer
	 */
	public SetTypeCommand(IMFElement modelElem, String typeQName, String subTypeQName, final String newTypeValue,
			String newSubTypeValue, EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		this.typeQName = typeQName;
		this.subTypeQName = subTypeQName;
		this.newTypeValue = newTypeValue;
		// Null and empty subtypes both become "", so a missing subType and an empty one compare
		// equal.
		this.newSubTypeValue = StringUtils.defaultIfEmpty(newSubTypeValue, "");
		// Old values are captured at construction, so undo restores the state from when the
		// command was created.
		oldTypeValue = modelElem.valueOf("@" + typeQName);
		oldSubTypeValue = StringUtils.defaultIfEmpty(modelElem.valueOf("@" + subTypeQName), "");
		setEditPartViewer(viewer);
	}

	/**
	 * Executable when either the type or the subtype differs. newTypeValue must not be null.
	 */
	public boolean canExecute() {
		if (!newTypeValue.equals(oldTypeValue)) {
			return true;
		}
		if (!newSubTypeValue.equals(oldSubTypeValue)) {
			return true;
		}
		return false;
	}

	public void execute() {
		setAttribute(modelElem, typeQName, newTypeValue);
		setAttribute(modelElem, subTypeQName, newSubTypeValue);
		endOperationSession();
		reveal(modelElem);
	}

	public void undo() {
		setAttribute(modelElem, typeQName, oldTypeValue);
		setAttribute(modelElem, subTypeQName, oldSubTypeValue);
		endOperationSession();
		reveal(modelElem);
	}

	public void redo() {
		// Redo writes the same new values again.
		execute();
	}

}
