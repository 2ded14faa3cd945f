/*
 * Lets the user directly edit an element's "name" attribute, available for graphical and tree
 * nodes on every element. The text field starts from the value read with the "@name" path.
 * Submitting different text produces a SetAttributeCommand labelled "Change Name".
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

public class NameDirectEditHandler extends AbstractTextGraphDirectEditHandler {

	private final String attributeName;

	public NameDirectEditHandler() {
		attributeName = "name";
	}

	@Override
	public void initialText(Text text,
			IMFElement model, EditPart editPart) {
		text.setText(model.valueOf('@' + attributeName));
	}

	@Override
	public Command getCommand(String text, IMFElement model) {
		// Returns null when the text equals the current value, so typing "Foo" over "Foo" creates
		// no command and nothing goes on the undo stack.
		if (!model.valueOf('@' + attributeName).equals(text)) {
			Command cmd = new SetAttributeCommand(model, attributeName, text, model.getModelId(), null);
			cmd.setLabel("Change " + StringUtils.capitalize(attributeName));
			return cmd;
		}
		return null;
	}

	protected String getCommandDescription() {
		return "Change " + StringUtils.capitalize(attributeName);
	}

	@Override
	public boolean isEnabled(IMFElement model) {
		return true;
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
