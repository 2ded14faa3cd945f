/*
 * Adds a port to a selected service view, with an operation-units container holding one solicit
 * unit. That unit's id, name and default attribute values come from its unit type. canExecute
 * allows the command only for exactly one selected service view. execute builds the tree and
 * stores the parent and the port; undo and redo only remove or re-add the port.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.core.resources.IProject;

public final class AddPortCommand extends SelectionCommand {

	private IMFElement parent;
	private IPort newPort;

	public AddPortCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	public final boolean canExecute() {
		IMFElement parent = getSingleSelectedModel();
		if (getSelection() != null && getSelection().size() == 1) {
			if (parent instanceof IServiceView) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);

		IMFRootElement rootElement = parent.getRootElement();

		newPort = createElement(IPort.class, getModelId());
		setLocation(newPort, "gr:x", "gr:y");
		// The first free port id is scoped under the service view; second gives the name, e.g. 2
		// gives "Port2".
		Pair<String, Integer> id = rootElement.getIdProvider().getFirstFreeId(
				parent.valueOf("@id"), IPort.class, null, true);
		setAttribute(newPort, "id", id.first);
		setAttribute(newPort, "name", "Port" + id.second);
		addChild(newPort, parent, null);

		IOperationUnits newOperationUnits = createElement(
				IOperationUnits.class, getModelId());
		addChild(newOperationUnits, newPort, null);

		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
		// The solicit type is resolved by name from the projects this model references. It
		// supplies the generic element's type name, its id prefix and its name prefix, so it must
		// resolve.
		IUnitType solicitUnitType = UnitHelper.getTypeByName("SolicitUnit", referencedProjects);
		IOperationUnit newOperationUnit = createGenericElement(
				IOperationUnit.class, solicitUnitType.getName(), getModelId());
		// The unit id is scoped under the port, the container's parent, and uses the type's id
		// prefix. The number is appended to the type's name prefix.
		id = rootElement.getIdProvider().getFirstFreeId(
				newOperationUnits.getParentElement().valueOf("@id"),
				solicitUnitType.getIdPrefix(), null, true);
		setAttribute(newOperationUnit, "id", id.first);
		setAttribute(newOperationUnit, "name",
				solicitUnitType.getNamePrefix() + id.second);
		// Each property's default is copied onto the new unit. A property is skipped when either
		// its defaultValue or its attributeName reads as empty, so only properties that give both
		// are set.
		for (IUnitProperty prop : solicitUnitType.getProperties()) {
			String defaultValue = prop.get("defaultValue");
			if (!defaultValue.equals("")) {
				String attributeName = prop.get("attributeName");
				if (!attributeName.equals("")) {
					setAttribute(newOperationUnit, attributeName, defaultValue);
				}
			}
		}
		addChild(newOperationUnit, newOperationUnits, null);

		// The session is closed only after the port, container and unit are all added, so they
		// form one step.
		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newPort));
		directEdit(newPort);
	}

	@Override
	public final void undo() {
		delete(newPort);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		addChild(newPort, parent, null);
		endOperationSession();
		select(newPort);
	}
}
