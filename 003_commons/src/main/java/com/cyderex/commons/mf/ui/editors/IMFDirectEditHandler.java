/*
 * Defines the contract that in-place editing calls for a model element. The editor checks
 * availability and enablement, opens the cell editor of the given class, fills it through
 * initialText, may surround it with a frame, and notifies the handler after placing it. It then
 * turns the edited text into a command through getCommand. Stub fixes everything except
 * initialText and getCommand.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Text;

/**
 * Direct editing of a model element in place, in the diagram or in the tree: the text shown
 * when the cell editor opens and the command that applies the edited text.
 */
public interface IMFDirectEditHandler {

	/**
	 * Border of the frame drawn around a text cell editor in the diagram.
	 */
	Border BORDER_FRAME = new LineBorder(1);

	/**
	 * Whether the element can be edited now.
	 */
	boolean isEnabled(IMFElement model);

	/**
	 * Fills the cell editor's text with the element's current value.
	 */
	void initialText(Text text, IMFElement model, EditPart editPart);

	/**
	 * The command that sets the edited text on the element, or null for no change.
	 */
	Command getCommand(String text, IMFElement model);

	/**
	 * The class of the cell editor to open for this element.
	 */
	Class<? extends CellEditor> getCellEditorClass(IMFElement model);

	/**
	 * Whether editing is offered on the element's diagram figure.
	 */
	boolean isAvailableForGraphicalNode();

	/**
	 * Whether editing is offered on the element's tree item.
	 */
	boolean isAvailableForTreeNode();

	/**
	 * A figure drawn around the cell editor in the diagram, or null for none.
	 */
	IFigure createCustomCellEditorFrame();

	/**
	 * Called once the cell editor's control has been placed over the edited figure.
	 */
	void postRelocatedDirectEditCellEditor(CellEditor cellEditor);

	/**
	 * Defaults: enabled, available in the diagram and in the tree, edited with a text cell
	 * editor without frame.
	 */
	abstract class Stub implements IMFDirectEditHandler {

		public boolean isEnabled(IMFElement model) {
			return true;
		}

		public Class<? extends CellEditor> getCellEditorClass(IMFElement model) {
			// A text cell editor, which is the kind whose Text initialText fills.
			return TextCellEditor.class;
		}

		public boolean isAvailableForGraphicalNode() {
			return true;
		}

		public boolean isAvailableForTreeNode() {
			return true;
		}

		public IFigure createCustomCellEditorFrame() {
			// Null, so the diagram draws no frame.
			return null;
		}

		/**
		 * Nothing to adjust after the editor has been placed.
		 */
		public void postRelocatedDirectEditCellEditor(CellEditor cellEditor) {
		}
	}
}
