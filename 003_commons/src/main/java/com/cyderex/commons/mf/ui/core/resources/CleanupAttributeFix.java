/*
 * Builds one SetAttributeCommand per element of the fix for the attribute named by the
 * "attributeName" parameter, passing null as its value.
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
 * Model file problem fix that removes an element's attribute.
 *
 */
public class CleanupAttributeFix extends MFCommandProblemFix<IMFElement> {

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix#getResolveCommands()
	 */
	@Override
	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();
		try {
			String attributeName = getParam("attributeName"); //$NON-NLS-1$
			for (IMFElement e : getElements()) {
				// Unlike ChangeAttributeFix, no value parameter is read, and null goes in the
				// value position.
				result.add(new SetAttributeCommand(e, attributeName, null, e.getModelId(), null));
			}
		} catch (Throwable e) {
			// A failure is logged, and the commands built so far are still returned, possibly
			// none.
			Logs.logError(
					e,
					MFUIPlugin.getDefault().getBundle());
		}
		return result.toArray(new Command[result.size()]);
	}

}
