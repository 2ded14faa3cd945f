/*
 * Converts the selected sub unit into a sub unit of another type by running a command on the
 * editor's command stack. calculateEnabled stores the selected sub unit in a field that
 * run(IUnitPropertyHolder) then reads, so enablement must be calculated before run is called. run
 * asks UnitConverter for the compatible types and for the types already placed under the parent.
 * When no type is given, it lets the user choose one. It then builds a converter context,
 * converts, wraps the result in ConvertSubUnitCommand and executes it.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.commands.ConvertSubUnitCommand;
import com.cyderex.ide.ui.commands.UnitConverter;
import com.cyderex.ide.ui.commands.UnitConverterContext;
import com.cyderex.ide.ui.dialogs.ChooseTargetUnitToConvertDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A {@link IWorkbenchPart} selection action that allows to convert a sub unit into another one.
 */
public class ConvertToAnotherSubUnitAction extends AbstractConvertToAnotherUnitAction {

	/**
	 * Written only by calculateEnabled. run does nothing while it is null.
	 */
	private ISubUnit subUnit;

	public ConvertToAnotherSubUnitAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if(!(model instanceof ISubUnit)) {
			return false;
		}
		// Stored before the parent check, so the field is set even when the action ends up
		// disabled.
		subUnit = (ISubUnit) model;
		IMFElement parent = subUnit.getParentElement();
		if(parent != null) {
			return true;
		}
		return false;
	}

	/**
	 * A null choosenType means the user picks the target in a dialog. A non-null type skips the
	 * dialog and is checked only by the assertions further down.
	 */
	public void run(IUnitPropertyHolder choosenType) {
		if (subUnit == null) {
			Assert.isTrue(choosenType == null);
			return;
		}
		
		Shell shell = Workbenches.getActiveShell();
		
		// pair.first holds the candidate target types. pair.second holds the types already present
		// under the parent, which cannot be added again.
		Pair<List<ISubUnitType>, List<ISubUnitType>> pair = UnitConverter.getAvailableSubUnitsFor(subUnit, 0.5F, MFPlugin.getDefault().getReferencedProjects(subUnit.getRootElement()));
		
		List<ISubUnitType> subUnits = pair.first;
		List<ISubUnitType> subUnitsAlreadyPlaced = pair.second;
		if (subUnits.isEmpty()) {
			Assert.isTrue(choosenType == null, "This element has no compatible elements available.");
			MessageDialog.openInformation(shell, "No Compatible Elements", "This element has no compatible elements available.");
			return;
		}
		
		if (choosenType == null) {
			// Sorts in place by the natural ordering of ISubUnitType so the dialog lists the types
			// in a stable order.
			Collections.sort(subUnits);
			ChooseTargetUnitToConvertDialog dialog = new ChooseTargetUnitToConvertDialog(
					shell,
					subUnits.toArray(),
					"Sub Unit Conversion",
					new StringBuilder("Choose the target sub unit type for '").append(WebMLElementLabelProvider.INSTANCE.getText(subUnit)).append("':").toString());
			if (dialog.open() != Window.OK) {
				return;
			}
			choosenType = dialog.getChoosenType();
			// A choice that is not a sub unit type ends the action without converting.
			if(!(choosenType instanceof ISubUnitType)) {
				return;
			}
			// The parent allows only one sub unit of each of these types, so picking one that is
			// already present shows a message and stops.
			if (subUnitsAlreadyPlaced.contains(choosenType)) {
				MessageDialog.openInformation(shell, "No Compatible Elements", new StringBuilder("The parent element does not support more than one sub unit of type: ").append(((ISubUnitType) choosenType).getLabel()).toString());
				return;
			}
		}
		
		Assert.isTrue(choosenType instanceof ISubUnitType);
		Assert.isTrue(!subUnitsAlreadyPlaced.contains(choosenType));
		
		UnitConverterContext ctx = new UnitConverterContext(subUnit, choosenType);
		ISubUnit newUnit = (ISubUnit) UnitConverter.convert(ctx);
		AbstractMFCommand cmd = new ConvertSubUnitCommand(ctx, newUnit, "Convert Sub Unit");
		// The workbench part must be an MFGraphEditor, and its CommandStack adapter runs the
		// command.
		cmd.setEditor((MFGraphEditor)getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}

}
