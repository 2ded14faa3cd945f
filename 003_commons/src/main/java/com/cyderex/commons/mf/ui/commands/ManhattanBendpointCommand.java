package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.ui.editors.ManhattanConstraint;

/**
 * Command used to modify a single Manhattan constraint value in a graph
 * connection.
 */
public final class ManhattanBendpointCommand extends AbstractBendpointCommand {

	private ManhattanConstraint constraint;

	public ManhattanBendpointCommand(String modelId) {
		super(modelId);
	}

	/**
	 * @param constraint the model constraint
	 */
	public void setConstraint(ManhattanConstraint constraint) {
		this.constraint = constraint;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.commands.AbstractBendpointCommand#computeNewValue()
	 */
	@Override
	protected String computeNewValue() {
		// With no constraint set, or a constraint without a value, the new value is the empty
		// string.
		if (constraint == null) {
			return "";
		}
		// retrieve the constraint value
		ManhattanConstraint.ManhattanConstraintValue constraintValue = constraint.getConstraintValue();
		// and return its string representation
		if (constraintValue != null) {
			return constraintValue.getStringValue();
		}
		return "";
	}

}
