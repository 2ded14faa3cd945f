/*
 * Lets an attribute be edited in place as a single "name:type" string in a text cell editor, on
 * both graphical and tree nodes; the edited text goes to a SetAttributeNameAndTypeCommand.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.commands.SetAttributeNameAndTypeCommand;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Text;

public class AttributeDirectEditHandler extends IMFDirectEditHandler.Stub {

	@Override
	public void initialText(Text text, IMFElement model, EditPart editPart) {
		String name = model.valueOf("@name");
		String typeName = model.valueOf("@type");
		String subType = model.valueOf("@subType");
		// A non-empty subType that resolves to an element replaces the type: name "age", type
		// "integer" and a subType pointing at an element named "Years" show "age:Years".
		if (!subType.equals("")) {
			IMFElement subTypeElem = model.getElementById(subType);
			if (subTypeElem != null) {
				typeName = subTypeElem.valueOf("@name");
			}
		}
		text.setText(name + ':' + typeName);
	}

	@Override
	public Command getCommand(String text, IMFElement model) {
		// The whole raw text is passed on, and splitting it into name and type is left to the
		// command.
		return new SetAttributeNameAndTypeCommand((IAttribute) model, text, null);
	}

	public boolean isEnabled(IMFElement model) {
		return true;
	}

	@Override
	public Class<? extends CellEditor> getCellEditorClass(IMFElement model) {
		return TextCellEditor.class;
	}

	@Override
	public boolean isAvailableForGraphicalNode() {
		return true;
	}

	@Override
	public boolean isAvailableForTreeNode() {
		return true;
	}

}
