/*
 * Resolves a problem on one measurement by asking the user to pick a sequence flow from the flow
 * connectors the clipboard handler reports as available. If a flow connector is chosen, the result
 * is a single command that sets the measurement's connector attribute to that connector's id.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class ChooseFlowConnectorQuickFix extends MFCommandProblemFix<IBPMElement> {



	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();
		try {
			Collection<IBPMElement> elements = getElements();
			// Only a selection of exactly one element is handled; a null collection, an empty one
			// or several elements give an empty array.
			if (elements != null && elements.size() == 1) {
				IMFElement node = elements.iterator().next();
				if (node instanceof IMeasurement) {
					IMeasurement measurement = (IMeasurement) node;
					List elems = MeasurementClipboardHandler
							.getAvailableFlowConnectors(measurement);

					Object connector = ListSelectionDialog.open(
							MFUIPlugin.getActiveWorkbenchShell(), elems, true,
							BPMElementLabelProvider.INSTANCE,
							"Sequence Flow", "Select a sequence flow:", null,
							null);
					// The instanceof test also rejects a null result, so a cancelled dialog gives
					// no command.
					if (connector instanceof IFlowConnector) {
						String connectorId = ((IFlowConnector) connector)
								.valueOf("@id");
						Command cmd = new SetAttributeCommand(measurement,
								"connector", connectorId, "bpm", null);
						result.add(cmd);
					}

				}
			}
		} catch (Throwable e) {
			// Any failure, including one inside the dialog, is logged instead of thrown, and
			// whatever was collected (at most one command) is still returned.
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
		}
		return result.toArray(new Command[result.size()]);
	}

}
