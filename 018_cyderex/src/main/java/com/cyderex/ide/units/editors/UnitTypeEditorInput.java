/*
 * Editor input that wraps one IUnitType so UnitTypeEditor can take it directly through getAdapter.
 * Existence, name, icon and tooltip all come from that unit type and the unit model, and two
 * inputs are equal when their unit types are equal.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * An input for a unit type
 */
public class UnitTypeEditorInput implements IEditorInput {
    private IUnitType unitType;
    
    public UnitTypeEditorInput(IUnitType unitType) {
        this.unitType = unitType;
    }        
    
    public boolean exists() {
        // Looks the name up in the unit model; this becomes false once no unit type with that name
        // remains.
        if (UnitsPlugin.getUnitModel().getUnitType(this.unitType.getName(), null) != null) {
            return true;
        }
    	return false;
    }

    public ImageDescriptor getImageDescriptor() {
    	return UnitsImages.getDescriptor(UnitsImages.Key.UNIT);
    }

    public String getName() {
        return unitType.getLabel();
    }

    public IPersistableElement getPersistable() {
        // With no persistable element, the editor is not restored in a later session.
        return null;
    }

    public String getToolTipText() {
        // For external name "Proj" and unit "Order" this gives "Proj/Units/Order/Unit.xml"; the
        // cast needs the parent to be an IUnitProject.
        return new StringBuilder(String.valueOf(((IUnitProject) this.unitType.getParent()).getExternalName())).append("/Units/").append(this.unitType.getName()).append("/Unit.xml").toString();
    }

    public Object getAdapter(Class adapter) {
        // Adapts only to IUnitType; IFile requests get null, so UnitTypeEditor takes its direct
        // branch and leaves file unset.
        if (adapter == IUnitType.class) {
            return unitType;
        }
        return null;
    }    
    
    @Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitTypeEditorInput)) {
			return false;
		}
		return unitType.equals(((UnitTypeEditorInput) obj).unitType);
	}
    
}
