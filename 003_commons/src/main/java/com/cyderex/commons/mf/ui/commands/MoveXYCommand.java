/*
 * Sets an element's x and y coordinate attributes, remembering the old values at execute time.
 * Undo and redo touch only the coordinates that actually differed, and an operation session is
 * ended only when something changed.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

public final class MoveXYCommand extends AbstractMFMoveCommand {

	private String xQName;
	private String yQName;
	private String xValue;
	private String yValue;
	private String oldXValue;
	private String oldYValue;
	private boolean xChanged;
	private boolean yChanged;

	public MoveXYCommand(IMFElement modelElem, String xQName, String yQName, int xValue, int yValue, String modelId) {
		super(modelElem);
		setLabel("Move Element");
		this.xQName = xQName;
		this.yQName = yQName;
		this.xValue = String.valueOf(xValue);
		this.yValue = String.valueOf(yValue);

		if ("".equals("xx")) {
			System.err.println(modelElem.valueOf("@name") + " [" + modelElem.valueOf("@id") + "]" + " ("
					+ modelElem.valueOf("@gr:x") + " , " + modelElem.valueOf("@gr:y") + ")" + " (" + xValue + " , "
					+ yValue + ")");
		}
	}

	@Override
	public void execute() {
		// Old values are read at execute time rather than at construction, so they reflect the
		// model as it stands when the move happens.
		oldXValue = modelElem.valueOf("@" + xQName);
		oldYValue = modelElem.valueOf("@" + yQName);
		// The comparison is between strings: moving to (10, 40) from "10","25" sets only y, and
		// redo and undo later touch only y.
		xChanged = !xValue.equals(oldXValue);
		yChanged = !yValue.equals(oldYValue);
		if (xChanged) {
			setAttribute(modelElem, xQName, xValue);
		}
		if (yChanged) {
			setAttribute(modelElem, yQName, yValue);
		}
		if (xChanged || yChanged) {
			endOperationSession();
		}
	}

	@Override
	public void undo() {
		// The change flags are false until execute runs, so an earlier undo does nothing.
		if (xChanged) {
			setAttribute(modelElem, xQName, oldXValue);
		}
		if (yChanged) {
			setAttribute(modelElem, yQName, oldYValue);
		}
		if (xChanged || yChanged) {
			endOperationSession();
		}
	}

	@Override
	public void redo() {
		if (xChanged) {
			setAttribute(modelElem, xQName, xValue);
		}
		if (yChanged) {
			setAttribute(modelElem, yQName, yValue);
		}
		if (xChanged || yChanged) {
			endOperationSession();
		}
	}

}
