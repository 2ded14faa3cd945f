/*
 * Creates the edit part for each model object in the grid view. Elements are looked up by their
 * public type in a fixed table and built reflectively through no-argument constructors.
 * GridControl handles get a GridControlEditPart. Any created part receives the model before it is
 * returned.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class GridViewEditPartFactory implements EditPartFactory
{
    /**
     * Filled once in the static block. Keys must equal what getPublicType returns, since lookup is
     * an exact match and supertypes are not searched. Pages, master pages and content modules
     * share PageEditPart.
     */
    private static final Map<Class<? extends IWebMLElement>, Class<? extends EditPart>> EDIT_PART_CLASSES_BY_PUBLIC_TYPE =
        new HashMap<Class<? extends IWebMLElement>, Class<? extends EditPart>>();
    static 
    {
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IPage.class, PageEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IMasterPage.class, PageEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IContentModule.class, PageEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IContentUnits.class, CustomLocationGroupEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IGrid.class, GridEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ICell.class, CellEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ICustomLocation.class, CustomLocationEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ISubPage.class, LayoutSubPageEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutAttribute.class, LayoutAttributeEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutField.class, LayoutFieldEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutLink.class, LayoutLinkEditPart.class);
        EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutUnit.class, LayoutUnitEditPart.class);
    }

    public EditPart createEditPart(EditPart context, Object model)
    {
        EditPart editPart = null;
        if (model instanceof IWebMLElement) {
            Class<? extends EditPart> cl = EDIT_PART_CLASSES_BY_PUBLIC_TYPE.get(((IWebMLElement)model).getPublicType());
            // An element whose public type has no entry is a hard error, not a null result.
            if (cl == null) {
                throw new IllegalArgumentException("Could not find an edit part for element "+model.getClass());
            }

            // Each call builds a fresh instance, so mapped classes need an accessible no-argument
            // constructor. Failures are logged and leave editPart null.
            try {
                editPart = cl.newInstance();
            } catch (InstantiationException ie) {
                WRUIStartupPlugin.logException(ie, "Unable to create edit part for element "+model.getClass(), "com.cyderex.ide.ui");
            } catch (IllegalAccessException ie) {
                WRUIStartupPlugin.logException(ie, "Unable to create edit part for element "+model.getClass(), "com.cyderex.ide.ui");
            }            
        } else if (model instanceof GridControl) {
        	// GridControl objects are the ring handles created by GridEditPart.getModelChildren.
        	editPart = new GridControlEditPart();
        }

             
        // Any other model type, or a failed instantiation, yields null with no model set.
        if (editPart != null) {
        	editPart.setModel(model);
        }
        
        return editPart;
    }
}
