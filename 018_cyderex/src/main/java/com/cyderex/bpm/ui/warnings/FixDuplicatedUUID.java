/*
 * Gives a freshly computed UUID to the single element reported as duplicated. When that element is
 * a project, every reference qualified with the old project UUID is also rewritten, so each one
 * keeps its local UUID under the new project UUID. All changes are returned as separate
 * set-attribute commands, with the project's own change first.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.AbstractClipboardUUIDRefsAttributeDescriptor;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

public class FixDuplicatedUUID extends MFCommandProblemFix<IBPMElement> {

	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();

		Collection<IBPMElement> elements = getElements();
		IBPMElement elemTofix = null;
		// With zero or several elements, elemTofix stays null and no commands are returned.
		if (elements != null && elements.size() == 1) {
			elemTofix = elements.iterator().next();
		}
		if (elemTofix instanceof IBPMProject) {
			IBPMProject project = (IBPMProject) elements.iterator().next();

			String oldUUIDProject = project.valueOf("@uuid");
			String newUUIDProject = BPMHelper.computeUUID(project);

			Command cmd = new SetAttributeCommand(project, "uuid",
					newUUIDProject, project.getModelId(), null);
			result.add(cmd);

			// Scans every element in the project that has a non-empty id attribute.
			List<IMFElement> selectElements = project.selectElements("//*[string(@id) != '']");

			for (IMFElement element : selectElements) {

				// The cast requires every selected element's clipboard handler to be an
				// AbstractMFClipboardHandler.
				AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) element.getClipboardHandler();
				List<IClipboardAttributeDescriptor> attributesToCopy = clipboardHandler
						.getAttributesToCopy();
				for (IClipboardAttributeDescriptor clipboardAttributeDescriptor : attributesToCopy) {
					// In the element there is a reference
					if (clipboardAttributeDescriptor instanceof AbstractClipboardUUIDRefsAttributeDescriptor) {

						String attrName = clipboardAttributeDescriptor
								.getAttributeName();
						// A qualified reference splits on the dot into the project UUID and the
						// local UUID. For example, "P.L" gives [P, L], and with old project UUID P
						// and new UUID N it becomes "N.L". Values that do not split into exactly
						// two parts are left untouched.
						String[] oldValues = StringUtils.split(
								element.valueOf("@" + attrName), '.');
						if (oldValues != null && oldValues.length == 2) {
							String localUUID = oldValues[1];
							if (oldUUIDProject.equals(oldValues[0])) {
								String newUUIDRef = newUUIDProject + '.'
										+ localUUID;

								cmd = new SetAttributeCommand(element,
										attrName, newUUIDRef,
										element.getModelId(), null);
								result.add(cmd);
							}

						}
					}
				}
			}

		} else if (elemTofix != null) {
			// For any other element only its own UUID changes; references to it are not rewritten
			// here.
			String newUUIDProject = BPMHelper.computeUUID(elemTofix);

			Command cmd = new SetAttributeCommand(elemTofix, "uuid",
					newUUIDProject, elemTofix.getModelId(), null);
			result.add(cmd);
		}
		return result.toArray(new Command[result.size()]);
	}

}
