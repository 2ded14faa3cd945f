/*
 * Supplies container figures whose content pane places children by explicit coordinates, and
 * refreshes the displayed name from the shared BPM label provider on every update. Subclasses
 * decide how a name is shown through setName. They may break it into lines with the wrapName
 * helpers, which default to 25 characters and keep long words whole.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;

import org.apache.commons.lang.WordUtils;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

/**
 * A BPM node figure whose children (nodes, annotations, comments) are placed freely in its content
 * pane: lanes, groups, tasks, embedded processes and text annotations. On every update the figure
 * shows the element's label through {@link #setName(String)}.
 */
public abstract class AbstractBPMXYContainerFigure extends AbstractBPMFigure {

	/**
	 * Line length at which the names are wrapped, as for the event and gateway figures.
	 */
	protected static final int NAME_WRAP_LENGTH = 25;

	public AbstractBPMXYContainerFigure(Color color, int minWidth, int minHeight) {
		super(color, minWidth, minHeight);
	}

	/**
	 * Shows the (possibly wrapped) name of the element.
	 */
	protected abstract void setName(String name);

	/**
	 * A content pane laid out by coordinates.
	 */
	@Override
	protected IFigure createContentPaneFigure() {
		Figure figure = new Figure();
		// XYLayout places each child at the rectangle constraint it is given, with no automatic
		// flow.
		figure.setLayoutManager(new XYLayout());
		return figure;
	}

	public void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		// The text comes from the label provider's singleton rather than straight from the model,
		// and setName receives it unwrapped.
		setName(BPMElementLabelProvider.INSTANCE.getText(model));
	}

	/**
	 * The default case: lines of 25 characters, with long words kept whole.
	 */
	protected static final String wrapName(String name) {
		return wrapName(name, false);
	}

	protected static final String wrapName(String name, boolean wrapLongWords) {
		return wrapName(name, NAME_WRAP_LENGTH, wrapLongWords);
	}

	/**
	 * Breaks the name into lines ("\n") of at most wrapLength characters at spaces; words longer
	 * than a line are cut only when wrapLongWords is set. A null name stays null.
	 */
	protected static final String wrapName(String name, int wrapLength, boolean wrapLongWords) {
		// For example, "Approve purchase order request" with a length of 25 becomes "Approve
		// purchase order\nrequest", because adding " request" would reach 30 characters.
		return WordUtils.wrap(name, wrapLength, "\n", wrapLongWords);
	}
}
