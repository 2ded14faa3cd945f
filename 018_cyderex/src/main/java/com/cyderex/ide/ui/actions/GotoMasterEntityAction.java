/*
 * Computes the XPath of the entity that a unit or sub-unit points to. It finds the element's unit
 * or sub-unit type and takes that type's first ENTITY property. It then reads the model attribute
 * that the property names and wraps the attribute's value in id(). The action opens its target in
 * the web project editor.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigates to the master entity of a unit or sub-unit
 */
public class GotoMasterEntityAction extends GoToMFElementAction {

    public GotoMasterEntityAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected String computeTargetXPath(IMFElement model) {
        if (model instanceof IUnit || model instanceof ISubUnit) {
            IUnitPropertyHolder unitPropHolder = null;
            IUnit unit = null;
            ISubUnit subUnit = null;
            // If a model implements both IUnit and ISubUnit, the sub-unit type wins, because the
            // second check overwrites the holder.
            if(model instanceof IUnit){
            	unit = (IUnit)model;
            	unitPropHolder = UnitHelper.getUnitType(unit);
            }
            if(model instanceof ISubUnit){
            	subUnit = (ISubUnit)model;
            	unitPropHolder = UnitHelper.getSubUnitType(subUnit);
            }
			// Without a type, or when the type has no ENTITY properties, the method falls through
			// to null, meaning no target; when there are several ENTITY properties, only the first
			// is used.
			if(unitPropHolder!=null){
				List<IUnitProperty> entityProperty = unitPropHolder.getProperties(IUnitProperty.Type.ENTITY);
        		if(!entityProperty.isEmpty()){
        			IUnitProperty property = entityProperty.get(0);
        			// The property's attributeName entry names the model attribute that holds the
        			// entity id: with attributeName x and @x equal to e3, the XPath is id('e3').
        			String attributeName = property.get("attributeName");
        			String entityId = model.valueOf("@"+attributeName);
        			return "id('"+entityId+"')";
        		}
			}
        }
        return null;
    }
    

	/** Web model elements open in the web project editor. */
	@Override
	protected String getEditorId() {
		return "com.cyderex.ide.ui.editors.WebProjectEditor"; //$NON-NLS-1$
	}
}
