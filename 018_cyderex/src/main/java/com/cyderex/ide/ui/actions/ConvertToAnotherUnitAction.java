/*
 * Converts the selected unit into a unit of another compatible type. calculateEnabled enables the
 * action only when the selection resolves to an IUnit whose parent is an IOperationUnits or
 * IContentUnits container, and it stores that unit in the field. run then asks UnitConverter for
 * compatible types and, when no type is passed in, lets the user pick one in a dialog. It builds
 * the converted unit and executes a ConvertUnitCommand on the part's command stack. run depends on
 * calculateEnabled having stored the unit first.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.ConvertUnitCommand;
import com.cyderex.ide.ui.commands.UnitConverter;
import com.cyderex.ide.ui.commands.UnitConverterContext;
import com.cyderex.ide.ui.dialogs.ChooseTargetUnitToConvertDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class ConvertToAnotherUnitAction.
 */
public class ConvertToAnotherUnitAction extends AbstractConvertToAnotherUnitAction {
    
    /** The unit. */
    private IUnit unit;
    
    /**
     * Instantiates a new convert unit action.
     * 
     * @param part
     *            the part
     */
    public ConvertToAnotherUnitAction(IWorkbenchPart part) {
        super(part);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
     */
    protected final boolean calculateEnabled() {
        IMFElement model = SelectionHelper.getModelElement(getSelection(),
                true);
        if (model instanceof IUnit) {
            // Only a unit selection assigns the field; any other selection returns false and
            // leaves the earlier value in place, and run converts whatever is stored here.
            unit = (IUnit) model;
        }
        else {
            return false;
        }      
        
        IMFElement parent = unit.getParentElement();
        // The parent decides convertibility: any other parent type, or a null parent, disables the
        // action.
        if (parent instanceof IOperationUnits 
                || parent instanceof IContentUnits) {
            return true;     
        }
        return false;
    }
    
    /**
     * @param choosenType
     */
    @Override
    public void run(IUnitPropertyHolder choosenType) {
        // With no unit stored there is nothing to convert, and a caller passing a preselected type
        // in this state breaks the assertion.
        if (unit == null) {
            Assert.isTrue(choosenType == null);
            return;
        }
        final Shell shell = Workbenches.getActiveShell();
        // Candidate target types are computed from the unit and from the projects referenced by
        // its root element.
        List<IUnitType> units = UnitConverter.getAvailableUnitsFor(unit, 0.5F,
                MFPlugin.getDefault().getReferencedProjects(unit.getRootElement()));
        if (units.isEmpty()) {
            // With no compatible target, a preselected type is an assertion failure; otherwise the
            // user only sees an information dialog and the model is untouched.
            Assert.isTrue(choosenType == null, "This element has no compatible elements available.");
            MessageDialog.openInformation(shell, "No Compatible Elements",
                    "This element has no compatible elements available.");
            return;
        }
        // A null type means the user must choose: the candidates are sorted by their natural order
        // and offered in a dialog whose message names the unit by its label. Cancelling, or
        // choosing something that is not an IUnitType, ends the action without changes.
        if (choosenType == null) {
            Collections.sort(units);
            ChooseTargetUnitToConvertDialog dialog = new ChooseTargetUnitToConvertDialog(
                    shell, units.toArray(), "Unit Conversion",
                    new StringBuilder("Choose the target unit type for '").append(
                            WebMLElementLabelProvider.INSTANCE.getText(unit))
                    .append("':").toString());
            if (dialog.open() != Window.OK) {
                return;
            }
            choosenType = dialog.getChoosenType();
            if (!(choosenType instanceof IUnitType)) {
                return;
            }
        }
        Assert.isTrue(choosenType instanceof IUnitType);
        UnitConverterContext ctx = new UnitConverterContext(unit, choosenType);
        // The new unit is built from the same context that the command receives, so the command
        // gets both the source and the converted result.
        IUnit newUnit = (IUnit) UnitConverter.convert(ctx);
        AbstractMFCommand cmd = new ConvertUnitCommand(ctx, newUnit,
                "Convert Unit");
        // The cast requires the action's part to be an MFGraphEditor, and running through the
        // part's CommandStack puts the conversion on that editor's undo stack.
        cmd.setEditor((MFGraphEditor) getWorkbenchPart());
        getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
}
