/*
 * Repoints each subprocess whose targetId refers to a start event so that it targets that event's
 * pool instead. When the pool holds more than one start event across its lanes, the subprocess's
 * incoming flow connectors also get the start event's qualified UUID as their targetId.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class FixUpdateSubprocessStartEvent extends MFCommandProblemFix<IBPMElement> {

	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();

		for (IBPMElement e : getElements()) {
			if(e instanceof ISubprocess) {
				ISubprocess subprocess = (ISubprocess)e;
				IBPMElement element = BPMHelper.getBPMElementByUUID(e.valueOf("@targetId"));
				
				IPool pool = null;
				// A subprocess that targets anything other than a start event, or a UUID that does
				// not resolve, produces no commands.
				if(element instanceof IStartEvent) {
					pool = element.getPool();
					String newValue = BPMHelper.getQualifiedUUID(pool);
					result.add(new SetAttributeCommand(subprocess, "targetId", newValue, subprocess.getModelId(), null));
					
					// This counts the start events under the pool's lanes; with one or none, the
					// connectors are left unchanged.
					if(pool!=null && pool.selectElements("Lane/StartEvent").size() > 1) {
						newValue = BPMHelper.getQualifiedUUID(element);
						for (IFlowConnector fc : subprocess.getIncomingFlowConnectorList()) {
							result.add(new SetAttributeCommand(fc, "targetId", newValue, fc.getModelId(), null));
						}
					}
				}
				
			}
		}
		
		return result.toArray(new Command[result.size()]);
	}

}
