/*
 * Creates an operation module under the single selected element, holding an operation-units
 * container with one input collector unit, and makes the insertion undoable. execute builds the
 * whole tree and stores the parent and the new module in fields that undo and redo reuse. redo
 * re-adds only the module object created in execute; it does not rebuild the container or the
 * collector unit. Each mutating method ends the operation session before it changes the selection
 * or starts inline editing.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.core.resources.IProject;

public final class AddOperationModuleCommand extends
		AbstractAddModulePackageChildCommand {

	/**
	 * Set by execute and read by undo and redo, so both depend on execute having run first.
	 */
	private IMFElement parent;
	private IOperationModule newOperationModule;

	public AddOperationModuleCommand(String modelId) {
		super(modelId);
	}

	@Override
	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);

		IMFRootElement rootElement = parent.getRootElement();

		newOperationModule = createElement(IOperationModule.class, getModelId());
		setLocation(newOperationModule, "gr:x", "gr:y");
		// The first free module id is scoped under the parent's id. first is the id string and
		// second is the number used in the default name, e.g. second 3 gives "Operation Module 3".
		Pair<String, Integer> id = rootElement.getIdProvider().getFirstFreeId(
				parent.valueOf("@id"), IOperationModule.class, null, true);
		setAttribute(newOperationModule, "id", id.first);
		setAttribute(newOperationModule, "name",
				"Operation Module " + id.second);
		addChild(newOperationModule, parent, null);

		IOperationUnits newOperationUnits = createElement(IOperationUnits.class, getModelId());
		addChild(newOperationUnits, newOperationModule, null);
		
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
		// The collector type is looked up by name across the projects this model references. It
		// must resolve, because its name and id prefix are used directly below.
		IUnitType inputCollectorUnitType = UnitHelper.getTypeByName("InputCollectorUnit", referencedProjects);
		IOperationUnit newInputCollectorUnit = createGenericElement(IOperationUnit.class, inputCollectorUnitType.getName(), getModelId());
		// The collector's id is scoped under the container's parent, which is the new module, and
		// uses the unit type's id prefix rather than a model class.
		id = rootElement.getIdProvider()
				.getFirstFreeId(newOperationUnits.getParentElement().valueOf("@id"), inputCollectorUnitType.getIdPrefix(), null, true);
		setAttribute(newInputCollectorUnit, "id", id.first);
		setAttribute(newInputCollectorUnit, "name", "Input Collector");
		addChild(newInputCollectorUnit, newOperationUnits, null);
		
		// Closing the session here groups all the additions into one step before the label and
		// inline editing are set.
		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newOperationModule));
		directEdit(newOperationModule);
	}

	@Override
	public final void undo() {
		delete(newOperationModule);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		addChild(newOperationModule, parent, null);
		endOperationSession();
		select(newOperationModule);
	}
}
