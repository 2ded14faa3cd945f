/*
 * Builds one attribute-setting command for each element whose uuid list loses entries after the
 * subclass checks each uuid; elements with nothing to drop get no command.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

/**
 * Removes from an attribute holding a space separated list of uuids (the "attributeName"
 * parameter) the uuids that refer to nothing.
 */
public abstract class AbstractFixInvalidUUIDs extends MFCommandProblemFix<IBPMElement> {

	public Command[] getResolveCommands() {
		String attributeName = getParam("attributeName");
		List<Command> result = new ArrayList<Command>();
		for (IBPMElement element : getElements()) {
			String oldValue = element.valueOf("@" + attributeName);
			List<String> validUUIDs = new ArrayList<String>();
			// Runs of whitespace separate entries, so "a  b" gives the two uuids a and b.
			for (String uuid : StringUtils.split(oldValue)) {
				if (checkUUID(uuid)) {
					validUUIDs.add(uuid);
				}
			}
			String newValue = StringUtils.join(validUUIDs, ' ');
			// The old value is compared after trimming, so a list that loses nothing but has
			// spaces only at its ends produces no command.
			if (!newValue.equals(StringUtils.trim(oldValue))) {
				// A join that comes out empty becomes null, which is passed as the new value when
				// every uuid was invalid.
				result.add(new SetAttributeCommand(element, attributeName, StringUtils.defaultIfEmpty(newValue, null),
						element.getModelId(), null));
			}
		}
		return result.toArray(new Command[result.size()]);
	}

	/**
	 * Whether the uuid refers to an existing element.
	 */
	protected abstract boolean checkUUID(String uuid);
}
