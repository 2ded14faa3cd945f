/*
 * Wraps subclass edit part creation and rejects, with a RuntimeException, any non-null edit part
 * built for an IBag model; a null result passes through.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IBag;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public abstract class AbstractMFEditPartFactory implements EditPartFactory {
    public final EditPart createEditPart(EditPart context, Object model) {
        EditPart editPart = createMFEditPart(context, model);
        if (editPart != null && model instanceof IBag) {
            throw new RuntimeException("The " + IBag.class.getSimpleName() + " models cannot have an edit part");
        }
        return editPart;
    }

    protected abstract EditPart createMFEditPart(EditPart context, Object model);

}
