/*
 * Deletes the marker's elements or, when select is given, the children that relative path matches
 * under each of them. All the targets go into one DeleteCommand.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class RemoveElementResolutionGenerator extends AbstractCommandMarkerResolutionGenerator {

	@Override
	protected Command getCommand() {
		String selectAttribute = getValue("select", "");
		List<IMFElement> elements = new ArrayList<IMFElement>();
		if(!selectAttribute.equals("")) {
			for (IWebMLElement elem : elems) {
				elements.addAll(elem.selectElements("./"+selectAttribute));
			}
		}else{
			elements.addAll(elems);
		}
		// When nothing is selected, the null result makes the base class delete only the marker.
		if (elements.isEmpty()) {
			return null;
		}
		return new DeleteCommand(elements);
	}
}
