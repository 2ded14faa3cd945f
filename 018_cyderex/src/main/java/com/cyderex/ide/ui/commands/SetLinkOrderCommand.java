package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.operations.OperationHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

/**
 * Command used to set the link order and the type of a link.
 */
public final class SetLinkOrderCommand extends AbstractMFCommand {

	private IMFElement modelElem;
	private IMFElement parent;
	private String qname;
	private String value;
	private boolean valueToSet;
	private String type;
	private String oldValue;
	private String oldType;
	private boolean computed;
	private boolean changed;

	/**
	 * Build the command.
	 * 
	 * @param modelElem
	 * @param qname
	 *            The name of the order attribute of the parent
	 * @param valueToSet
	 * @param type
	 *            The link type to set
	 * @param value
	 *            The value to set
	 * @param modelId
	 * @param viewer
	 *            EditPartViewer
	 */
	public SetLinkOrderCommand(IMFElement modelElem, String qname, boolean valueToSet, String type, final String value,
			String modelId, EditPartViewer viewer) {
		super(modelElem);
		setLabel("Change Link Order");

		this.modelElem = modelElem;
		this.qname = qname;
		this.value = value;
		this.valueToSet = valueToSet;
		this.type = type;
		setEditPartViewer(viewer);
	}

	public boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	/**
	 * Changed when the link type differs or the parent's order list must be updated.
	 */
	private final void compute() {
		oldType = modelElem.valueOf("@type");
		parent = modelElem.getParentElement();
		oldValue = parent.valueOf("@" + qname);
		if (oldValue == null) {
			changed = (value != null) || !StringUtils.equals(oldType, type);
		} else {
			if (value == null) {
				changed = true;
			} else {
				// With oldValue "l1 l2", value "l2" and valueToSet true, only a type change
				// counts.
				if (ArrayUtils.contains(StringUtils.split(oldValue, " "), value)) {
					if (!valueToSet) {
						changed = true;
					} else {
						changed = !StringUtils.equals(oldType, type);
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
		// The type is written on every execute, even when changed is false.
		setAttribute(modelElem, "type", type);
		if (changed) {
			// The list is re-read just before writing, so undo restores it as it was at execute
			// time rather than at compute time.
			oldValue = parent.valueOf("@" + qname);

			String newValue = OperationHelper.getNewOrderAttribute(parent, qname, value, valueToSet);
			setAttribute(parent, qname, newValue);
			clearIfBlank();
			endOperationSession();
			reveal(modelElem);
		}
	}

	/**
	 * When the parent's order attribute reads as empty or a single space, the order attribute is
	 * removed rather than left blank.
	 */
	private void clearIfBlank() {
		String current = parent.valueOf("@" + qname);
		if (StringUtils.equals(current, "") || StringUtils.equals(current, " ")) {
			setAttribute(parent, qname, null);
		}
	}

	public void undo() {
		setAttribute(modelElem, "type", oldType);
		if (changed) {
			setAttribute(parent, qname, oldValue);
			clearIfBlank();
			endOperationSession();
			reveal(modelElem);
		}
	}

	public void redo() {
		setAttribute(modelElem, "type", type);
		if (changed) {
			String newValue = OperationHelper.getNewOrderAttribute(parent, qname, value, valueToSet);
			setAttribute(parent, qname, newValue);
			clearIfBlank();
			endOperationSession();
			reveal(modelElem);
		}
	}

}
