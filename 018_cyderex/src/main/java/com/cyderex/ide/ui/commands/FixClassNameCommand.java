/*
 * Renames an entity so that its name, made into a valid class name and lower-cased, does not clash
 * with that of any other entity in the same data model. When it clashes, the old name gets "_2",
 * "_3" and so on appended. The new name is computed on the first execute. The rename goes through
 * the root element's model updater, and the redo and undo operation lists it returns are kept for
 * redo and undo. Execute, undo and redo run inside a busy indicator when
 * setShowBusyIndicator(true) was called first. All three do nothing when the computed name equals
 * the old one.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.generator.helpers.DataModelUtils;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public final class FixClassNameCommand extends AbstractMFCommand {

    private IMFElement modelElem;
    private String newName;
    private String oldName;
    /**
     * Both lists stay null unless execute ran while the element had a root element. In that case
     * undo and redo do nothing.
     */
    private List<IMFOperation> undoOperations;
    private List<IMFOperation> redoOperations;
    private boolean showBusyIndicator;

    public FixClassNameCommand(IMFElement modelElem, String modelId, EditPartViewer viewer) {
        super(modelElem);
        this.modelElem = modelElem;
        // The old name is captured at construction, so the new name and any undo are based on the
        // name at that moment.
        oldName = modelElem.valueOf("@name");
        setEditPartViewer(viewer);
    }

    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        if (showBusyIndicator) {
            BusyIndicator.showWhile(null, new Runnable() {
                public void run() {
                    internalExecute();
                }
            });
        } else {
            internalExecute();
        }
    }

    private void internalExecute() {
        // The name is computed only once, so a second execute reuses it.
        if (newName == null) {
            compute();
        }
        if (!newName.equals(oldName)) {
            // An element without a root element gets no update, which leaves redoOperations null
            // and skips the reveal.
            if (modelElem.getRootElement() != null) {
                MFUpdater updater = modelElem.getRootElement().getModelUpdater();
                updater.prepareToSetAttribute(modelElem, "name", newName);
                // The pair holds the redo operations first and the undo operations second.
                Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
                redoOperations = undoRedoOperations.first;
                undoOperations = undoRedoOperations.second;
            }
            if (redoOperations != null) {
                reveal(modelElem);
            }
        }
    }

    /**
     * Computes a name whose class name does not clash (case-insensitively) with the other entities of the data model,
     * appending an increasing numeric suffix if needed.
     */
    private void compute() {
        newName = oldName;
        Set<String> usedNames = new HashSet<String>();
        // Precondition: the entity's parent must be an IDataModel, or this cast fails.
        IDataModel dataModel = (IDataModel) modelElem.getParentElement();
        for (IEntity entity : dataModel.getAllEntityList()) {
            // The entity being renamed is excluded by identity so that its own name is never
            // counted as a clash.
            if (entity != modelElem) {
                usedNames.add(ClassHelper.toValidClassName(entity.valueOf("@name")).toLowerCase());
            }
        }
        // For example, an entity "Order" whose data model also holds "order" clashes. The loop
        // then tries "Order_2", since index starts at 1 and is increased before use, then
        // "Order_3", and so on until a name is free.
        if (usedNames.contains(ClassHelper.toValidClassName(oldName).toLowerCase())) {
            int index = 1;
            String tempName;
            do {
                index++;
                tempName = oldName + "_" + index;
            } while (usedNames.contains(DataModelUtils.toValidClassName(tempName).toLowerCase()));
            newName = tempName;
        }
    }

    @Override
    public void undo() {
        if (showBusyIndicator) {
            BusyIndicator.showWhile(null, new Runnable() {
                public void run() {
                    internalUndo();
                }
            });
        } else {
            internalUndo();
        }
    }

    private void internalUndo() {
        // Runs the stored undo operations, closes the operation session and shows the entity
        // again.
        if (!newName.equals(oldName)) {
            if (undoOperations != null) {
                executeOperations(undoOperations);
                endOperationSession();
                reveal(modelElem);
            }
        }
    }

    @Override
    public void redo() {
        if (showBusyIndicator) {
            BusyIndicator.showWhile(null, new Runnable() {
                public void run() {
                    internalRedo();
                }
            });
        } else {
            internalRedo();
        }
    }

    private void internalRedo() {
        if (!newName.equals(oldName)) {
            if (redoOperations != null) {
                executeOperations(redoOperations);
                endOperationSession();
                reveal(modelElem);
            }
        }
    }

    /**
     * Takes effect only for execute, undo or redo calls made after it.
     */
    public void setShowBusyIndicator(boolean showBusyIndicator) {
        this.showBusyIndicator = showBusyIndicator;
    }

}
