/*
 * Builds one SetAttributeCommand per element of the fix. Each command sets the attribute named by
 * the "attributeName" parameter to the "attributeValue" parameter and carries that element's model
 * id.
 */
package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

/**
 * Model file problem fix that changes the value of an element attribute. 
 *
 */
public class ChangeAttributeFix extends MFCommandProblemFix<IMFElement> {
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix#getResolveCommands()
	 */
	@Override
	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();
		try {
			// Both parameters are read once, so every element's command uses the same name and
			// value.
			String attributeName = getParam("attributeName"); //$NON-NLS-1$
			String attributeValue = getParam("attributeValue"); //$NON-NLS-1$
			for (IMFElement e : getElements()) {
				result.add(new SetAttributeCommand(e, attributeName, attributeValue, e.getModelId(), null));
			}
		} catch (Throwable e) {
			// Any Throwable is logged, not thrown, and the commands built before it are still
			// returned, which may be an empty array.
			Logs.logError(
					e,
					MFUIPlugin.getDefault().getBundle());
		}
		return result.toArray(new Command[result.size()]);
	}

}
