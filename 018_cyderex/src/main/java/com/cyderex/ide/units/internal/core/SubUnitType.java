/*
 * Builds the configuration of one subunit from its descriptor element. The constructor reads the
 * element's attributes, properties and children once, and the getters then return the stored
 * values. Child elements become nested subunit types or subunit references. Each child gets this
 * object as its parent, and both kinds are indexed by element name for lookup. Icons are resolved
 * through the owning unit type, with a generic unknown-subunit image as the fallback. The tree
 * position is worked out lazily from the unit type's subunit order.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubUnitTypeReference;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * This class represents the configuration of a subunit retrieved
 * from the descriptor of a unit type.
 * This class is implemented as a wrapper of the DOM element that
 * defines the properties of the subunit.
 * 
 */
public class SubUnitType extends AbstractPropertyHolderType implements
        ISubUnitType {

    private String elementName;
    
    private IUnitType unitType;
    
    private String idPrefix;
 
    private String namePrefix;
 
    private String label;
  
    /**
     * Child subunit types in document order; filled only by the constructor and handed out as
     * copies.
     */
    protected List<ISubUnitType> subUnitTypes;
    
    /**
     * Index of subUnitTypes by element name; when two children share a name, the later one in the
     * document replaces the earlier in this map, while the list keeps both.
     */
    protected Map<String, ISubUnitType> subUnitTypesByNames;
    
    /**
     * Child SubUnitReference entries in document order; duplicate names behave as for
     * subUnitTypesByNames.
     */
    protected List<ISubUnitTypeReference> subUnitTypeRefs;
    
    protected Map<String, ISubUnitTypeReference> subUnitTypeRefsByNames;
    
    protected String description;
    
    protected int figureDisplayOrder;
    
    /**
     * Null until getTreeDisplayOrder first runs, after which it holds the cached result.
     */
    protected Integer treeDisplayOrder;
    
    /**
     * True unless the maxCard attribute is exactly "1".
     */
    protected boolean multipleCard;
    
    protected boolean enableAjaxAutocomplete;
    
    protected boolean enableAjaxEvents;

    protected boolean enableAjaxUpload;

    protected boolean enableValidationRules;
    
	private boolean ignoreI18N;
	
	private final String preferredIcon;

    /**
     * Creates a new instance of the subunit.
     *  
     * @param elem the DOM element that defines the subunit. A <code>SubUnit</code> element
     * in the descriptor of the unit type
     * @param unitType the descriptor that define the unit type of this subunit
     * @param unitModel the unit model 
     * @param parent the parent of this subunit
     */
    public SubUnitType(Element elem, IUnitType unitType, IUnitModel unitModel, IUnitModelElement parent) {
        super(unitModel, parent);
        this.unitType = unitType;
        this.subUnitTypes = new ArrayList<ISubUnitType>();
        this.subUnitTypeRefs = Collections.synchronizedList(new ArrayList<ISubUnitTypeReference>());
        // elementName is read before the prefixes and label because namePrefix and label are
        // derived with it.
        this.elementName = UnitTypeConfigurationHelper.getAttribute(elem, "elementName");         
        this.idPrefix = UnitTypeConfigurationHelper.getNormalizedIdPrefix(elem);        
        this.namePrefix = UnitTypeConfigurationHelper.getNormalizedNamePrefix(elem, elementName);        
        this.label = UnitTypeConfigurationHelper.getNormalizedLabel(elem, elementName);        
        this.loadProperties(elem);
        
        // Walks only the direct children. Selector, the three condition kinds and nested SubUnit
        // become subunit types, SubUnitReference becomes a reference, and any other child name,
        // such as Description, is skipped here.
        Iterator<?> i = elem.elementIterator();
        while (i.hasNext()) {
            Element childElem = (Element)i.next();
            String name = childElem.getName();
            if ("Selector".equals(name)) {
                this.subUnitTypes.add(new Selector(
                    childElem, unitType, unitModel, this));
            } else if ("KeyCondition".equals(name)) {
                this.subUnitTypes.add(new KeyCondition(
                    childElem, unitType, unitModel, this));
            } else if ("AttributesCondition".equals(name)) {
                this.subUnitTypes.add(new AttributesCondition(
                    childElem, unitType, unitModel, this));
            } else if ("RelationshipRoleCondition".equals(name)) {
                this.subUnitTypes.add(new RelationshipRoleCondition(
                    childElem, unitType, unitModel, this));
            } else if ("SubUnit".equals(name)) {
                // A nested SubUnit re-enters this constructor, so its whole subtree is built
                // before the next sibling is read.
                this.subUnitTypes.add(new SubUnitType(
                    childElem, unitType, unitModel, this));
            } else if ("SubUnitReference".equals(name)) {
                this.subUnitTypeRefs.add(new SubUnitTypeReference(
                    childElem, unitType, unitModel, this));
            }
        }
        // Create a map based on the names of the above subunits
        this.subUnitTypesByNames = new HashMap<String, ISubUnitType>();
        Iterator<ISubUnitType> j = this.subUnitTypes.iterator();
        while (j.hasNext()) {
            ISubUnitType subUnitType = j.next();
            this.subUnitTypesByNames.put(subUnitType.getElementName(), subUnitType);
        }
        this.subUnitTypeRefsByNames = new HashMap<String, ISubUnitTypeReference>();
        Iterator<ISubUnitTypeReference> r = this.subUnitTypeRefs.iterator();
        while (r.hasNext()) {
            ISubUnitTypeReference subUnitTypeRef = r.next();
            this.subUnitTypeRefsByNames.put(subUnitTypeRef.getElementName(), subUnitTypeRef);
        }
        // Takes the text of the first Description child; XPath string() of an absent node yields
        // an empty string rather than null.
        this.description = elem.valueOf("string(Description[1])");
        // A missing attribute defaults to "0", text that is not an integer becomes 0, and
        // negatives are clamped. So "5" gives 5, while "-3" or "abc" give 0.
        this.figureDisplayOrder = 
            Math.max(NumberUtils.toInt(elem.attributeValue("figureDisplayOrder", "0"), 0), 0);
        // Any maxCard result other than exactly "1", null included, means multiple cardinality;
        // "1" alone gives false.
        this.multipleCard = !"1".equals(
            UnitTypeConfigurationHelper.getAttribute(elem, "maxCard"));
        // This flag and the ones below are set only for the exact text "true", so "TRUE" or "yes"
        // leave them off.
        this.enableAjaxAutocomplete = "true".equals(
            UnitTypeConfigurationHelper.getAttribute(elem, "enableAjaxAutocomplete"));
        this.ignoreI18N = "true".equals(
                UnitTypeConfigurationHelper.getAttribute(elem, "ignoreI18N"));
        this.enableAjaxEvents = "true".equals(
            UnitTypeConfigurationHelper.getAttribute(elem, "enableAjaxEvents"));
        this.enableAjaxUpload = "true".equals(
            UnitTypeConfigurationHelper.getAttribute(elem, "enableAjaxUpload"));
        this.enableValidationRules = "true".equals(
            UnitTypeConfigurationHelper.getAttribute(elem, "enableValidationRules"));
        this.preferredIcon = elem.valueOf("@preferredIcon");
    }
    
    public String getElementName() {
        return elementName;
    }
    
    public String getIdPrefix() {
        return idPrefix;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Looks up the image the unit type registers under this element name, and uses the shared
     * unknown-subunit image when the unit type returns null.
     */
    public Image getIcon() {
        Image img = unitType.getImage(elementName);
        if (img != null) {
            return img;
        } else {
            return UnitsImages.get(UnitsImages.Key.UNKNOWN_SUB_UNIT);
        }
    }

    /**
     * Same lookup and fallback as getIcon, but for the image descriptor.
     */
    public ImageDescriptor getIconDescriptor() {
        ImageDescriptor descr = unitType.getImageDescriptor(elementName);
        if (descr != null) {
            return descr;
        } else {
            return UnitsImages.getDescriptor(UnitsImages.Key.UNKNOWN_SUB_UNIT);
        }
    }

    public int getFigureDisplayOrder() {
        return figureDisplayOrder;
    }

    /**
     * Computed on the first call and cached: the unit type's subunit order is split on whitespace,
     * and the position of this element name is the order. For "Selector KeyCondition" and the name
     * KeyCondition the result is 1. A name not listed, or no order at all, gives
     * Integer.MAX_VALUE, so it sorts after every listed name. Once cached, later changes to the
     * unit type's order are not seen.
     */
    public int getTreeDisplayOrder() {
        if (this.treeDisplayOrder == null) {
            String[] subUnitOrders = 
                StringUtils.split(unitType.getSubUnitOrder());
            int order = ArrayUtils.indexOf(subUnitOrders, elementName);
            if (order < 0) {
                order = Integer.MAX_VALUE;
            }
            this.treeDisplayOrder = order;
        }    
        return this.treeDisplayOrder;
    }
    
    /**
     * Returns a new list, so callers can reorder or edit it without changing this subunit's
     * children.
     */
    public List<ISubUnitType> getSubUnitTypes() {
        return new ArrayList<ISubUnitType>(this.subUnitTypes);
    }
    
    /**
     * Copies the synchronized list into a plain ArrayList, so changes to the result leave the
     * stored references untouched.
     */
    public List<ISubUnitTypeReference> getSubUnitTypeReferences() {
        return new ArrayList<ISubUnitTypeReference>(this.subUnitTypeRefs);
    }
    
    public String toString() {
        return this.getLabel();
    }

    /**
     * Resolves through the name index, so it returns null when no child has that name and the
     * later child when names repeat.
     */
    public ISubUnitType getSubUnitType(String name) {
        return this.subUnitTypesByNames.get(name);
    }
    
    /**
     * Same lookup rules as getSubUnitType, applied to the references.
     */
    public ISubUnitTypeReference getSubUnitTypeReference(String name) {
        return this.subUnitTypeRefsByNames.get(name);
    }
    
    public String getDescription() {
        return description;
    }

    public boolean isMultipleCardinality() {
        return this.multipleCard;
    }
    
    public boolean isEnableAjaxAutocomplete() {
        return enableAjaxAutocomplete;
    }

    public boolean isEnableAjaxEvents() {
        return enableAjaxEvents;
    }

    public boolean isEnableAjaxUpload() {
        return enableAjaxUpload;
    }

    public boolean isEnableValidationRules() {
        return enableValidationRules;
    }
    
    public boolean ignoreI18N() {
		return ignoreI18N;
	}

	public String getPreferredIcon() {
		return preferredIcon;
	}
}
