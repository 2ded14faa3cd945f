/*
 * Base for bendpoint commands that rewrite a connection's bendpoint string. computeNewValue parses
 * the current value into int arrays, lets the subclass edit that list in place and serialises it
 * back. Callers set the bendpoint index and a pair of dimensions beforehand for the subclass to
 * use.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.ui.figures.FigureHelper;

import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;

public abstract class AbstractRelativeDimensionsBendpointCommand extends
		AbstractBendpointCommand {

	private int index;

	private Dimension dim1, dim2;

	public AbstractRelativeDimensionsBendpointCommand(String modelId) {
		super(modelId);
	}

	protected String computeNewValue() {
		List<int[]> bendpoints = getBendpoints();
		updateBendpointsValue(bendpoints);
		return toString(bendpoints);
	}

	protected abstract void updateBendpointsValue(List<int[]> bendpoints);

	protected final List<int[]> getBendpoints() {
		return FigureHelper.getBendpoints(getValue());
	}

	private String toString(List<int[]> bendpoints) {
		return FigureHelper.bendpointsToString(bendpoints);
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final int getIndex() {
		return index;
	}

	public final void setRelativeDimensions(Dimension dim1, Dimension dim2) {
		this.dim1 = dim1;
		this.dim2 = dim2;
	}

	/**
	 * Flattens the two dimensions into one array; for example, 10x20 and 30x40 give {10, 20, 30,
	 * 40}. setRelativeDimensions must have been called first.
	 */
	protected final int[] createRelativeDimensions() {
		return new int[] { dim1.width, dim1.height, dim2.width, dim2.height };
	}
}
