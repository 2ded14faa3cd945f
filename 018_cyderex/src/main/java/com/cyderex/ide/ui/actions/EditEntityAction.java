/*
 * Edits the entity behind the single selected edit part, where a selected attribute stands for the
 * entity that owns it. getSelectedEntity resolves that entity; calculateEnabled enables the action
 * only when it finds one, and run repeats the lookup. run opens EditEntityDialog on the entity,
 * casts each result element to an attribute edit info, and executes an EditEntityCommand on the
 * command stack of the entity's edit domain. getModelId reports the "webml" model id.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.commands.EditEntityCommand;
import com.cyderex.ide.ui.dialogs.EditEntityDialog;
import com.cyderex.ide.ui.dialogs.EditEntityHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class EditEntityAction extends PluginSelectionAction {

    /**
     * This class never assigns the flag; while true, getSelectedEntity returns null and the action
     * is always disabled.
     */
    private boolean DISABLE = false;

    @Override
    public String getModelId() {
        return "webml";
    }

    /**
     * Run.
     * 
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#run()
     */
    @Override
    public void run() {
        IEntity entity = getSelectedEntity();
        if (entity == null) {
            return;
        }

        Shell shell = Workbenches.getActiveShell();
        EditEntityDialog dialog = new EditEntityDialog(shell, entity);
        if (dialog.open() == Window.OK) {
            Object[] res = dialog.getResult();
            // A null result from a confirmed dialog means there is nothing to apply.
            if (res == null) {
                return;
            }
            final List<EditEntityHelper.EditAttributeInfo> attributeInfo = new ArrayList<EditEntityHelper.EditAttributeInfo>();
            for (Object obj : res) {
                // Each result element must be an EditAttributeInfo, or the cast throws
                // ClassCastException.
                attributeInfo.add((EditEntityHelper.EditAttributeInfo) obj);     
            }
            AbstractMFCommand cmd = new EditEntityCommand(entity,
                    attributeInfo);
            MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(
                    entity);
            // Without an edit domain for the entity, the confirmed edits are dropped without a
            // message.
            if (editDomain != null) {
                editDomain.getCommandStack().execute(cmd);
            }
        }
    }

    /**
     * Calculate enabled.
     * 
     * @return true, if successful
     * 
     * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
     */
    @Override
    protected boolean calculateEnabled() {
        if (getSelectedEntity() != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the selected entity.
     * 
     * @return the selected entity
     */
    private IEntity getSelectedEntity() {
        if (DISABLE) {
            return null;
        }
        List<?> selection = getSelectedObjects();
        // The two size checks together demand exactly one selected object, and it must be an
        // EditPart; an empty selection or two selected parts both yield null.
        if (!selection.isEmpty() && selection.size() <= 1
                && selection.get(0) instanceof EditPart) {
            Object element = ((EditPart) selection.get(0)).getModel();
            if (element instanceof IAttribute) {
                // Selecting an attribute edits its owning entity; if that parent is not an
                // IEntity, the lookup returns null.
                element = ((IAttribute) element).getParentElement();
            }
            if (element instanceof IEntity) {
                return (IEntity) element;
            }
            return null;
        }
        return null;
    }
}
