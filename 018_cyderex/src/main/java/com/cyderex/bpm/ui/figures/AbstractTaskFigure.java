/*
 * A task-like figure answers three questions for its border: which figure the border follows,
 * which children it goes around, and where its bounds are.
 */
package com.cyderex.bpm.ui.figures;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A task-like figure (task, embedded process): its selection and highlight border follows its
 * background figure and dips under the content children that have a border of their own.
 */
public interface AbstractTaskFigure {

	IFigure getBackgroundFigure();

	/**
	 * The children whose own borders the task's border goes around.
	 */
	List<IFigure> getContentChildrenForBorder();

	Rectangle getBounds();
}
