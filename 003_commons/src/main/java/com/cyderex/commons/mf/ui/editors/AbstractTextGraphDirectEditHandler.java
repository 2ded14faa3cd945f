/*
 * Base for text direct-edit handlers. The cell editor class is fixed to a TextGraphCellEditor
 * type, which subclasses change only through getTextGraphCellEditorClass, and a bordered frame
 * figure is offered around that editor.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.CellEditor;

/**
 * A convenient abstract class for implementing
 * {@link IMFDirectEditHandler direct edit handlers} supporting text based
 * editing of edit parts.
 */
public abstract class AbstractTextGraphDirectEditHandler extends IMFDirectEditHandler.Stub {

	@Override
	public final Class<? extends CellEditor> getCellEditorClass(IMFElement model) {
		return getTextGraphCellEditorClass();
	}

	public Class<? extends TextGraphCellEditor> getTextGraphCellEditorClass() {
		return TextGraphCellEditor.class;
	}

	@Override
	public IFigure createCustomCellEditorFrame() {
		Class<? extends CellEditor> clazz = getTextGraphCellEditorClass();
		// A subclass returning null from getTextGraphCellEditorClass gets no frame, so null is
		// returned instead of a figure.
		if (clazz != null && TextGraphCellEditor.class.isAssignableFrom(clazz)) {
			Figure cellEditorFrame = new Figure();
			cellEditorFrame.setBorder(BORDER_FRAME);
			return cellEditorFrame;
		} else {
			return null;
		}
	}

}
