/*
 * Marks an element as a landmark or not, and adds it to or drops it from the space-separated
 * landmarks list of its owning element. compute finds that owner and decides, once, whether the
 * list has to change. execute and redo always write the element's landmark flag. They rebuild the
 * list through OperationHelper.getNewLandmarksAttribute only when it changes, and they set a list
 * reading "" or " " to null. undo writes back the list read during compute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.operations.OperationHelper;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

/**
 * Command used to set the landmark attribute of an element and to update the
 * landmarks attribute of its parent accordingly.
 * 
 */
public final class SetLandmarkCommand extends AbstractMFCommand {

	private IMFElement modelElem;
	private IMFElement parent;
	private String qname;
	private String value;
	/**
	 * True when the element becomes a landmark; it is written as "true" or "false".
	 */
	private boolean valueToSet;
	private String oldValue;
	/**
	 * Opposite of valueToSet, used by undo; it is not read from the element.
	 */
	private String oldValueToSet;
	private boolean computed;
	private boolean changed;

	/**
	 * Build the command.
	 * 
	 * @param modelElem
	 * @param valueToSet
	 *            Whether the element becomes a landmark
	 * @param value
	 *            The value to set
	 * @param modelId
	 * @param viewer
	 *            EditPartViewer
	 */
	public SetLandmarkCommand(IMFElement modelElem, boolean valueToSet, final String value, String modelId, EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		this.qname = "landmarks";
		this.value = value;
		this.valueToSet = valueToSet;
		setEditPartViewer(viewer);
	}

	public boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	private final void compute() {
		// For a unit, the owner is its grandparent, or one level higher when the grandparent is an
		// IOperationGroup; for any other element it is the direct parent.
		if (modelElem instanceof IUnit) {
			parent = modelElem.getParentElement().getParentElement();
			if (parent instanceof IOperationGroup) {
				parent = parent.getParentElement();
			}
		} else {
			parent = modelElem.getParentElement();
		}
		oldValue = parent.valueOf("@" + qname);
		oldValueToSet = valueToSet ? "false" : "true";
		if (oldValue == null) {
			changed = value != null;
		} else {
			if (value == null) {
				changed = true;
			} else {
				// Example: the list is "a b c". Value "b" with valueToSet true means nothing
				// changes, and with false it must be removed. Value "d" always counts as a change.
				if (ArrayUtils.contains(StringUtils.split(oldValue, ' '), value)) {
					if (!valueToSet) {
						changed = true;
					} else {
						changed = false;
					}
				} else {
					changed = true;
				}
			}
		}
		computed = true;
	}

	public void execute() {
		if (!computed) {
			compute();
		}
		// The flag is written even when the list itself stays as it is.
		setAttribute(modelElem, "landmark", valueToSet ? "true" : "false");
		if (changed) {
			String newValue = OperationHelper.getNewLandmarksAttribute(parent, value, valueToSet);
			setAttribute(parent, qname, newValue);
			// A list left as "" or " " is set to null instead of staying blank.
			if (parent.valueOf("@" + qname).equals("") || parent.valueOf("@" + qname).equals(" ")) {
				setAttribute(parent, qname, null);
			}
		}
		endOperationSession();
		reveal(modelElem);
	}

	public void undo() {
		setAttribute(modelElem, "landmark", oldValueToSet);
		if (changed) {
			// oldValue was captured in compute, so undo restores the list as it was before the
			// first execute.
			setAttribute(parent, qname, oldValue);
			if (parent.valueOf("@" + qname).equals("") || parent.valueOf("@" + qname).equals(" ")) {
				setAttribute(parent, qname, null);
			}

			endOperationSession();
			reveal(modelElem);
		}
	}

	public void redo() {
		setAttribute(modelElem, "landmark", valueToSet ? "true" : "false");
		if (changed) {
			// The new list is computed again from the owner's current list rather than being kept
			// from execute.
			String newValue = OperationHelper.getNewLandmarksAttribute(parent, value, valueToSet);
			setAttribute(parent, qname, newValue);
			if (parent.valueOf("@" + qname).equals("") || parent.valueOf("@" + qname).equals(" ")) {
				setAttribute(parent, qname, null);
			}
			endOperationSession();
			reveal(modelElem);
		}
	}

}
