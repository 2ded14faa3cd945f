/*
 * Maps a selection object to the class the tabbed Properties view uses to pick its sections. Edit
 * parts map to their model's runtime class, and MF elements or adaptables yielding one map to the
 * public type; anything else uses the superclass mapping.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractTypeMapper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;

/**
 * A type mapper for tailoring the Properties view to any MF model.
 *
 */
public class MFTypeMapper extends AbstractTypeMapper {
    /**
     * @see com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractTypeMapper#mapType(java.lang.Object)
     */
    @Override
    public Class mapType(Object object) {
        if (object instanceof EditPart) {
            return ((EditPart) object).getModel().getClass();
        } else if (object instanceof IMFElement) {
            return ((IMFElement) object).getPublicType();
        } else if (object instanceof IAdaptable) {
            // An adapter result that is not an IMFElement falls through to the superclass.
            Object elem = ((IAdaptable) object).getAdapter(IMFElement.class);
            if (elem instanceof IMFElement)
                return ((IMFElement) elem).getPublicType();
        }
        return super.mapType(object);
    }
}
