/*
 * Stores the element name and display order of a SubUnitReference entry. On first request it
 * resolves that name to a subunit type found anywhere in the owning unit type's subunit tree.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubUnitTypeReference;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class SubUnitTypeReference extends AbstractUnitModelElement 
    implements ISubUnitTypeReference {

    private String elementName;
    
    /**
     * Set as soon as resolution is attempted, so a failed lookup is cached as null and not
     * retried.
     */
    private boolean init;
    
    private IUnitType unitType;
    
    private ISubUnitType refSubUnitType;
   
    protected int figureDisplayOrder;
    
    public SubUnitTypeReference(Element elem, IUnitType unitType, 
        IUnitModel unitModel, IUnitModelElement parent) {
        super(unitModel, parent);
        this.elementName = UnitTypeConfigurationHelper.getAttribute(elem, "elementName");  
        this.unitType = unitType;
        // Parsed like a subunit's order: missing or non-numeric text gives 0, and negatives are
        // clamped to 0.
        this.figureDisplayOrder = 
            Math.max(NumberUtils.toInt(elem.attributeValue("figureDisplayOrder", "0"), 0), 0);
    }
    
    public String getElementName() {
        return elementName;
    }
    
    public String toString() {
        return this.getElementName();
    }

    /**
     * The search runs at most once per instance; later calls return the stored result, even when
     * it is null.
     */
    public ISubUnitType getReferencedSubUnitType() {
        if (!init) {
            init = true;
            this.refSubUnitType = findReferencedSubUnitType(unitType.getSubUnitTypes());
        }
        return this.refSubUnitType;
    }
    
    /**
     * Depth-first search: each type's name is checked before its descendants, and a subtree is
     * searched fully before the next sibling. For a tree where A has child B and is followed by C,
     * a reference to B returns B before C is examined. The first match wins, and null means no
     * match.
     */
    private ISubUnitType findReferencedSubUnitType(List<ISubUnitType> subUnitTypes) {
        Iterator<ISubUnitType> it = subUnitTypes.iterator();
        while (it.hasNext()) {
            ISubUnitType subUnitType = it.next();
            if (elementName.equals(subUnitType.getElementName())) {
                return subUnitType;
            }
            ISubUnitType referencedSubUnitType =
                findReferencedSubUnitType(subUnitType.getSubUnitTypes());
            if (referencedSubUnitType != null) {
                return referencedSubUnitType;
            }
        }
        return null;
    }

    public int getFigureDisplayOrder() {
        return figureDisplayOrder;
    }
}
