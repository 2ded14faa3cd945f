/*
 * Assigns a newly computed UUID to each selected element whose uuid attribute is blank and returns
 * one set-attribute command for each such element.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

public class FixElementUUID extends MFCommandProblemFix<IBPMElement> {



	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();

		for (IBPMElement element : getElements()) {
			String uuid = element.valueOf("@uuid");
			// Whitespace-only values count as blank and are replaced, while any other existing
			// value is kept.
			if(!StringUtils.isBlank(uuid)) {
				continue;
			}
			
			
			uuid = BPMHelper.computeUUID(element);
			
			Command cmd = new SetAttributeCommand(element, "uuid", uuid, element.getModelId(), null);
			result.add(cmd);
		}
		
		return result.toArray(new Command[result.size()]);
	}

}
