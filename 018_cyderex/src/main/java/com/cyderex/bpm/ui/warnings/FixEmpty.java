/*
 * Clears an ordered id list on each selected element by returning an update command with an empty
 * list. The order attribute, child name, child attribute and child class all come from the fix
 * parameters.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.UpdateIdListPropertyCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class FixEmpty extends MFCommandProblemFix<IBPMElement>{
	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();
		try {
			String orderAttrName = getParam("orderAttrName");
			String childName = getParam("childName");
			String childAttrName = getParam("childAttrName");			
			// The childClass parameter must name a loadable class; otherwise the error is logged
			// and no commands are returned at all.
			Class<? extends IMFElement> childClass = (Class<? extends IMFElement>) Class.forName(getParam("childClass"));

			for (IBPMElement e : getElements()) {
				result.add(new UpdateIdListPropertyCommand(e, 
								orderAttrName, 
								(List<String>)new ArrayList<String>(), 
								childName, childAttrName, 
								childClass));
			}
		} catch (ClassNotFoundException e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		return result.toArray(new Command[result.size()]);
	}
}
