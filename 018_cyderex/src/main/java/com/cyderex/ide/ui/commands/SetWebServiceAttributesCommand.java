/*
 * Sets several attributes of one element, given as parallel arrays of names and values, as one
 * undoable change. The constructor turns empty new values into null and records the current
 * values, with empty values also held as null. Entries whose name is empty are skipped by every
 * method. hasNewValues reports whether any named entry differs, and undo writes the recorded
 * values back.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

/**
 * Command used to set value attributes of a web service operation
 * 
 */
public final class SetWebServiceAttributesCommand extends AbstractMFCommand {

	private IMFElement modelElem;
	private String[] attrNames;
	private String[] newValues;
	private String[] oldValues;

	/**
	 * Build the command.
	 * 
	 * @param modelElem
	 * @param attrNames
	 * @param newValues
	 *            The value to set
	 * @param viewer
	 *            EditPartViewer
	 */
	public SetWebServiceAttributesCommand(IMFElement modelElem, String[] attrNames, String[] newValues,
			EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		this.attrNames = attrNames;
		this.newValues = newValues;
		// Same length as attrNames; slots for empty names stay null.
		oldValues = new String[attrNames.length];
		for (int i = 0; i < attrNames.length; i++) {
			// newValues is the caller's array, so this change to null is visible to the caller
			// too.
			newValues[i] = StringUtils.defaultIfEmpty(newValues[i], null);
			if (!StringUtils.isEmpty(attrNames[i])) {
				oldValues[i] = StringUtils.defaultIfEmpty(modelElem.valueOf("@" + attrNames[i]), null);
			}
		}
		setEditPartViewer(viewer);
	}

	public boolean hasNewValues() {
		for (int i = 0; i < attrNames.length; i++) {
			if (!StringUtils.isEmpty(attrNames[i])) {
				// Null and "" compare as equal here; for example old null against new "" is not a
				// new value.
				String oldValue = StringUtils.defaultString(oldValues[i]);
				String newValue = StringUtils.defaultString(newValues[i]);
				if (!oldValue.equals(newValue)) {
					return true;
				}
			}
		}
		return false;
	}

	public void execute() {
		for (int i = 0; i < attrNames.length; i++) {
			if (!StringUtils.isEmpty(attrNames[i])) {
				setAttribute(modelElem, attrNames[i], newValues[i]);
			}
		}
		endOperationSession();
		reveal(modelElem);
	}

	public void undo() {
		for (int i = 0; i < attrNames.length; i++) {
			if (!StringUtils.isEmpty(attrNames[i])) {
				setAttribute(modelElem, attrNames[i], oldValues[i]);
			}
		}
		endOperationSession();
		reveal(modelElem);
	}

	public void redo() {
		// Writes the new values again and ends a fresh operation session.
		execute();
	}

}
