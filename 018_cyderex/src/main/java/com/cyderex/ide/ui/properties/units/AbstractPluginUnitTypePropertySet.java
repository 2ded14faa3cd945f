/*
 * Builds and refreshes the property controls for one unit property holder, such as a unit type. It
 * keeps two maps, one from each unit property to its item and the inverse. The constructor creates
 * a grid composite inside the given parent and records that grid's own parent, which the section
 * stacks as the visible control. Subclasses add their fixed items first, then call
 * createPluginPropertyControls and createPluginPropertyBelowControls in that order, so that
 * properties marked "below" are laid out after the rest. refreshPluginProperties and
 * getPropertyItems walk the holder's properties in order and find each item through the map; a
 * null holder yields no plugin items.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * Base class for plugin unit type property sets.
 *
 */
public abstract class AbstractPluginUnitTypePropertySet<T extends IUnitPropertyHolder> {
    
    /**
     * registerPropertyItem keeps this map and the inverse map in step. Registering the same
     * property again replaces its forward entry, while the inverse map keeps the earlier item as
     * well.
     */
    private Map<IUnitProperty, IPropertyItem> propItems;
    private Map<IPropertyItem, IUnitProperty> propItemsInv;
    private final IUnitPropertyHolder unitPropertyHolder;
    private final Composite parentComposite;
    private final AbstractPluginUnitPropertySection<T> propSection;
    
    private final Composite composite;

    public AbstractPluginUnitTypePropertySet(T unitPropertyHolder, Composite parent,
            AbstractPluginUnitPropertySection<T> propSection) {
        this.propItems = new HashMap<IUnitProperty, IPropertyItem>();
        this.propItemsInv = new HashMap<IPropertyItem, IUnitProperty>();
        this.unitPropertyHolder = unitPropertyHolder;
        // propSection must be non-null here. parentComposite is whatever composite directly
        // contains the new grid.
        this.composite = propSection.getWidgetHelper().createMainGridComposite(parent);
        this.parentComposite = composite.getParent();
        this.propSection = propSection;
    }

    protected final IdPropertyItem createIdPropertyItem(int externalEditorsCount) {
        // An id item whose text is prefixed with the holder's label. For example, label "Sort" and
        // item text "x1" give "Sort x1". With no holder, the text stays unchanged.
        return new IdPropertyItem(externalEditorsCount) {
            @Override
            public void refresh(
                List<IMFElement> models,
                IMFElement model,
                IMFElement commonParent,
                Object data) {
                super.refresh(models, model, commonParent, data);

                // With no current model the field is cleared rather than prefixed.
                if (model == null) {
                    setText("");
                } else {
                    String text = getText();

                    IUnitPropertyHolder unitPropertyHolder = AbstractPluginUnitTypePropertySet.this
                            .getUnitPropertyHolder();

                    setText((unitPropertyHolder != null ? (unitPropertyHolder.getLabel() + " ") : "") + text);
                }
            }
        };
    }
    
    protected final IUnitPropertyHolder getUnitPropertyHolder() {
        return unitPropertyHolder;
    }

    protected final Composite getComposite() {
        return composite;
    }

    protected final Composite getParentComposite() {
        return parentComposite;
    }

    protected final AbstractPluginUnitPropertySection<T> getPropertySection() {
        return propSection;
    }
    
    /**
     * Creates the controls in one of two passes. A property counts as "below" only if its "below"
     * attribute equals "true" in any letter case; a missing attribute or any other value puts it
     * in the first pass. Across both passes, each property is therefore created at most once.
     */
    private final void createPluginPropertyControls(int externalEditorsCount, boolean below) {
        if (getUnitPropertyHolder() == null) {
            return;
        }
        
        for (IUnitProperty prop : getUnitPropertyHolder().getProperties()) {
            if (below != "true".equalsIgnoreCase(prop.get("below"))) {
                continue;
            }

            IUnitPropertyItem propItem = UnitPropertyItemFactory.createPropertyItem(
                prop,
                externalEditorsCount);

            // The factory may return null for a property. Such a property gets no control and no
            // map entry, so refresh and getPropertyItems skip it. The cast assumes that factory
            // items extend AbstractPropertyItem.
            if (propItem != null) {
                ((AbstractPropertyItem) propItem).createControls(getComposite(), getPropertySection());

                registerPropertyItem(prop, propItem);
            }
        }
    }
    
    protected final void createPluginPropertyControls(int externalEditorsCount) {
        createPluginPropertyControls(externalEditorsCount, false);
    }

    protected final void createPluginPropertyBelowControls(int externalEditorsCount) {
        createPluginPropertyControls(externalEditorsCount, true);
    }
    
    protected final void registerPropertyItem(IUnitProperty unitProp, IPropertyItem propItem) {
        propItems.put(unitProp, propItem);
        propItemsInv.put(propItem, unitProp);
    }
    
    public final IPropertyItem getUnitPropertyItem(IUnitProperty unitProp) {
        return propItems.get(unitProp);
    }
    
    public final IUnitProperty getUnitProperty(IPropertyItem propItem) {
        return propItemsInv.get(propItem);
    }

    public abstract void refresh(
        List<IMFElement> models,
        IMFElement model,
        IMFElement commonParent,
        boolean isEditableProject);

    /**
     * For each registered item, enabled is reset to true before refresh and then cleared again
     * when a rule forbids it. The property's own isEnabled rule is checked first; the item's
     * isEnabled runs only when that rule passes. In a non-editable project, text fields become
     * read-only and other items non-editable.
     */
    protected final void refreshPluginProperties(List<IMFElement> models,
        IMFElement model,
        IMFElement commonParent,
        boolean isEditableProject) {
        
        if (getUnitPropertyHolder() == null) {
            return;
        }

        for (IUnitProperty unitProp : getUnitPropertyHolder().getProperties()) {
            IPropertyItem propItem = getUnitPropertyItem(unitProp);

            if (propItem != null) {
                propItem.setEnabled(true);
                propItem.refresh(models, model, commonParent, null);

                propItem.setEnabled(true);
				if (!unitProp.isEnabled(models)) {
					propItem.setEnabled(false);
				} else if (propItem instanceof IUnitPropertyItem && !((IUnitPropertyItem)propItem).isEnabled(models, model, commonParent, isEditableProject)) {
					propItem.setEnabled(false);
				}
                if (!isEditableProject) {
                    if (propItem instanceof TextFieldPropertyItem) {
                        ((TextFieldPropertyItem) propItem).setReadOnly(true);
                    } else {
                        propItem.setEditable(false);
                    }
                }
            }
        }
    }
    
    /**
     * Builds a new list in the holder's property order, leaving out properties without a
     * registered item. The result is empty when there is no holder.
     */
    public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
        List<IPropertyItem> propItems = new ArrayList<IPropertyItem>();
        
        if (getUnitPropertyHolder() == null) {
            return propItems;
        }
        
        for (IUnitProperty unitProp : getUnitPropertyHolder().getProperties()) {
            IPropertyItem propItem = getUnitPropertyItem(unitProp);
            if (propItem != null) {
                propItems.add(propItem);
            }
        }
        
        return propItems;
    }
}
