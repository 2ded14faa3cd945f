package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

/**
 * Removes all elements identified by the fix parameter "elementsToRemove".
 * "elementsToRemove" may contain one or more (blank separated) xPaths. For any
 * one of them, all matching elements will be removed. The xPaths are evaluated
 * against the first element of the fix.
 * 
 *
 */
public class RemoveElementsFix extends MFCommandProblemFix<IMFElement> {
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix#getResolveCommands()
	 */
	@Override
	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();
		try {
			List<IMFElement> elementsToRemove = new ArrayList<IMFElement>();
			// The XPaths are evaluated against the first element only. resolve() never calls this
			// method with no elements.
			IMFElement element = getElements().iterator().next();
			// The parameter is split on whitespace. A missing parameter ends in the catch below,
			// and no command is returned.
			for (String xPath : StringUtils
					.split(getParam("elementsToRemove"))) { //$NON-NLS-1$
				elementsToRemove.addAll(element.selectElements(xPath));
			}
			if (!elementsToRemove.isEmpty()) {
				// All matches go into one DeleteCommand, so the removal is a single undo step.
				// With no matches, no command is returned.
				result.add(new DeleteCommand(elementsToRemove));
			}
		} catch (Throwable e) {
			Logs.logError(
					e,
					MFUIPlugin.getDefault().getBundle());
		}
		return result.toArray(new Command[result.size()]);
	}

}
