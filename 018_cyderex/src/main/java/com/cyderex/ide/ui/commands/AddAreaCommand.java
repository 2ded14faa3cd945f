/*
 * Creates an area under the single selected site view, area or hybrid module, with a free id, a
 * numbered name, landmark="true" and an operation-units child. The parent's landmarks attribute is
 * recomputed by OperationHelper to include the new area's id. Its earlier value is stored so undo
 * can put it back.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.operations.OperationHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddAreaCommand extends SelectionCommand {

    private IMFElement parent;
    private IArea newArea;
    private String oldValue;

    public AddAreaCommand(String model) {
        super(model);
    }

    public final boolean canPreExecute() {
        return canExecute();
    }

    public final boolean canExecute() {
    	IMFElement modLikeModel = getSingleSelectedModel();
        if (getSelection() == null || getSelection().size() != 1)
            return false;
        if(!(modLikeModel instanceof ISiteView) && !(modLikeModel instanceof IArea) && !(modLikeModel instanceof IHybridModule))
            return false;
        // Area creation is refused while the module view is the root model.
        if(ModuleViewSelectionHandler.isModuleViewAsRootModel())
            return false;
        return true;
    }

    public final void execute() {
    	parent = getSingleSelectedModel();
        setRootElement(parent);
        newArea = (IArea) createElement(IArea.class, getModelId());
        setLocation(newArea, "gr:x", "gr:y");
        Pair<String, Integer> id = parent.getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"),
        		IArea.class, null, true);
        setAttribute(newArea, "id", id.first);
        setAttribute(newArea, "name", "Area " + id.second);
        setAttribute(newArea, "landmark", "true");
        addChild(newArea, parent, null);
        IMFElement operations = createElement(IOperationUnits.class, getModelId());
        addChild(operations, newArea, null);
        
        // Read after the area is added but before landmarks is written, so this is the parent's
        // value without the new id.
        oldValue = newArea.getParentElement().valueOf("@landmarks");
        String newValue = OperationHelper.getNewLandmarksAttribute(newArea.getParentElement(),newArea.valueOf("@id"),true);
        setAttribute(newArea.getParentElement(), "landmarks", newValue);
        endOperationSession();
        setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newArea));
        directEdit(newArea);
    }

    public final void undo() {
    	// Landmarks are restored before the delete, while the parent is still reached through the
    	// area.
    	setAttribute(newArea.getParentElement(), "landmarks", oldValue);
        delete(newArea);
        endOperationSession();
        select(parent);
    }

    public final void redo() {
        addChild(newArea, parent, null);
        // The area is re-added first because the new landmarks value is computed through its
        // parent.
        String newValue = OperationHelper.getNewLandmarksAttribute(newArea.getParentElement(),newArea.valueOf("@id"),true);
        setAttribute(newArea.getParentElement(), "landmarks", newValue);
        endOperationSession();
        select(newArea);
    }

}
