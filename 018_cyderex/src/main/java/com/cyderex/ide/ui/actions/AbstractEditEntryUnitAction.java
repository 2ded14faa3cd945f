/*
 * Base for actions that open an EditEntryUnitDialog on a selected unit of one specific unit type.
 * The edited field information is applied through an EditEntryUnitCommand on the unit's edit
 * domain command stack. The action is enabled only when exactly one edit part is selected and its
 * model is a unit, or a sub-unit inside a unit, of the type returned by getUnitType.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.EditEntryUnitCommand;
import com.cyderex.ide.ui.dialogs.EditEntryUnitDialog;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("nls")
public abstract class AbstractEditEntryUnitAction
		extends
			PluginSelectionAction {

	private boolean DISABLE = false;

	private final IUnitType unitType;

	public AbstractEditEntryUnitAction() {
		// getUnitType is called from this constructor, before subclass field initializers run. It
		// must therefore return a non-null value without relying on subclass instance state.
		unitType = getUnitType();
		Assert.isNotNull(unitType);
	}

	protected abstract IUnitType getUnitType();

	public final String getModelId() {
		return "webml";
	}

	public final void run() {
		if (DISABLE) {
			return;
		}
		IUnit unit = getSelectedUnit();
		if (unit == null) {
			return;
		}
		Shell shell = Workbenches.getActiveShell();
		EditEntryUnitDialog dialog = new EditEntryUnitDialog(shell, unit);
		int ok = dialog.open();
		if (ok == Window.OK) {

			// A null result ends the action without running a command. Each result item is cast to
			// EditFieldInfo.
			Object[] res = dialog.getResult();
			if (res == null) {
				return;
			}

			List<EditEntryUnitHelper.EditFieldInfo> fieldInfo = new ArrayList<EditEntryUnitHelper.EditFieldInfo>();
			for (Object item : res) {
				fieldInfo.add((EditEntryUnitHelper.EditFieldInfo) item);
			}
			AbstractMFCommand cmd = new EditEntryUnitCommand(unit, fieldInfo);
			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(unit);
			// Without an edit domain, the edits from the dialog are not applied.
			if (editDomain != null) {
				editDomain.getCommandStack().execute(cmd);
			}
		}
	}

	protected boolean calculateEnabled() {
		if (DISABLE) {
			return false;
		}
		if (getSelectedUnit() != null) {
			return true;
		}
		return false;
	}

	private final IUnit getSelectedUnit() {
		List<?> selection = getSelectedObjects();
		if (selection.isEmpty() || selection.size() > 1) {
			return null;
		}
		if (!(selection.get(0) instanceof EditPart)) {
			return null;
		}
		EditPart editPart = (EditPart) selection.get(0);
		Object element = editPart.getModel();
		IUnit unit = null;
		if (element instanceof IUnit) {
			unit = (IUnit) element;
		} else if (element instanceof ISubUnit) {
			// A selected sub-unit is mapped to its enclosing unit, so the action is also offered
			// from inside a unit.
			unit = UnitHelper.getAncestorUnit((ISubUnit) element);
		}
		if (unit == null) {
			return null;
		}
		IUnitType selUnitType = UnitHelper.getUnitType(unit);
		// Units of any other type yield null, which keeps the action disabled for them.
		if (unitType.equals(selUnitType)) {
			return unit;
		} else {
			return null;
		}
	}
}
