/*
 * Builds and refreshes a unit's layout section with label, style, element layout items for six
 * layout types, manual layout items for attributes, fields and links, and a style class item.
 * refresh finds the unit type shared by the selected models. It uses whether that type is
 * "ModuleInstanceUnit" and which layouts it supports to disable layout items and to decide whether
 * each manual item is enabled. It locks the affected items when the project is not editable. Of
 * the layout items, refresh works only on GRID, UNIT, ATTRIBUTE, FIELD and LINK, leaving FRAME
 * untouched.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.properties.AbstractLayoutPropertySection;
import com.cyderex.ide.ui.properties.items.ElementLayoutPropertyItem;
import com.cyderex.ide.ui.properties.items.ManualLayoutAttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.ManualLayoutElementsPropertyItem;
import com.cyderex.ide.units.core.IUnitType;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class UnitLayoutPropertySection extends AbstractLayoutPropertySection {

    private ManualLayoutElementsPropertyItem manualAttributesItem;

    private ManualLayoutElementsPropertyItem manualFieldsItem;

    private ManualLayoutElementsPropertyItem manualLinksItem;
	
    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

        int externalEditorsCount = 3;
        
        createLabelPropertyItem(gridComposite, externalEditorsCount);
        
        createStylePropertyItem(gridComposite, externalEditorsCount);

        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
        
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
        
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.UNIT, externalEditorsCount);
        
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
        // Each manual item is created right after its matching layout item, so its row sits
        // directly below that layout row.
        manualAttributesItem = createManualLayoutElementPropertyItem(gridComposite, "Attribute", externalEditorsCount);
        
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
        manualFieldsItem = createManualLayoutElementPropertyItem(gridComposite, "Field", externalEditorsCount);

        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK, externalEditorsCount);
        manualLinksItem = createManualLayoutElementPropertyItem(gridComposite, "Link", externalEditorsCount);
        
        createStyleClassPropertyItem(gridComposite, externalEditorsCount);
    }

    /**
     * Only the exact string "Attribute" gets the attributes-specific subclass. Any other element
     * type, including "Field" and "Link", gets the base class.
     */
    private final ManualLayoutElementsPropertyItem createManualLayoutElementPropertyItem(
			Composite composite, String elementType, int externalEditorsCount) {
    	ManualLayoutElementsPropertyItem item = null;
    	if("Attribute".equals(elementType)){	
    		item = new ManualLayoutAttributesPropertyItem(elementType, externalEditorsCount);
    	} else{
    		item = new ManualLayoutElementsPropertyItem(elementType, externalEditorsCount);
    	}
		item.createControls(composite, this);
		return item;
	}
    
    /**
     * The layout items fetched here only ever receive setEnabled(false) in this method, never
     * true. The three manual items, by contrast, are set either way.
     */
    @Override
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper) {
    	
    	ElementLayoutPropertyItem gridLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.GRID);
    	ElementLayoutPropertyItem unitLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.UNIT);
    	ElementLayoutPropertyItem attributeLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.ATTRIBUTE);
    	ElementLayoutPropertyItem fieldLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.FIELD);
    	ElementLayoutPropertyItem linkLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.LINK);
    	
    	// When the selection has no common unit type, the result is null: hasUnitType is false,
    	// and every support flag below is false.
    	IUnitType commonUnitType = getCommonUnitType(models);
        boolean hasUnitType = commonUnitType != null;
        boolean isModuleInstance = hasUnitType && commonUnitType.getName().equals("ModuleInstanceUnit");
        
        // Example: a common type of ModuleInstanceUnit keeps grid and disables unit. Any other
        // type disables grid and keeps unit. No common type disables both.
        if (!hasUnitType || !isModuleInstance) {
            gridLayoutItem.setEnabled(false);
        }

        if (!hasUnitType || isModuleInstance) {
            unitLayoutItem.setEnabled(false);
        }
        
        boolean attrEnable = hasUnitType && commonUnitType.supportsLayoutAttributes();
        manualAttributesItem.refresh(models, model, commonParent, null);
        manualAttributesItem.setEnabled(model != null && attrEnable);
        // A module instance keeps the attribute layout item even without attribute support. Other
        // types lose it when supportsLayoutAttributes is false. The manual item always needs a
        // non-null model and that support.
        if (!attrEnable && !isModuleInstance) {
            attributeLayoutItem.setEnabled(false);
        }

        boolean flgEnable = hasUnitType && commonUnitType.supportsLayoutFields();
        manualFieldsItem.refresh(models, model, commonParent, null);
        manualFieldsItem.setEnabled(model != null && flgEnable);
        if (!flgEnable && !isModuleInstance) {
            fieldLayoutItem.setEnabled(false);
        }

        boolean linkEnable = hasUnitType && commonUnitType.supportsLayoutLinks();
        manualLinksItem.refresh(models, model, commonParent, null);
        // Unlike attributes and fields, manual links are also switched off for module instances,
        // even when the type supports link layout.
        manualLinksItem.setEnabled(model != null && linkEnable && !isModuleInstance);
        if (!linkEnable && !isModuleInstance) {
            linkLayoutItem.setEnabled(false);
        }
        
        // This runs last, so it locks the layout and manual items after their enablement has been
        // decided.
        if (!isEditableProject) {
        	gridLayoutItem.setEditable(false);
        	unitLayoutItem.setEditable(false);
        	manualAttributesItem.setEditable(false);
        	attributeLayoutItem.setEditable(false);
        	manualFieldsItem.setEditable(false);
        	fieldLayoutItem.setEditable(false);
        	manualLinksItem.setEditable(false);
        	linkLayoutItem.setEditable(false);
        }
    }

    /**
     * Editing requires both an editable parent section and a true result from belongToViewerModel.
     * A non-editable parent short-circuits to false.
     */
    @Override
    protected boolean valuateEditablePropertySection() {
    	//if the parent section is not editable no control should be editable
    	boolean parentEditable = super.valuateEditablePropertySection();
    	if (!parentEditable)
    		return false;
    	return belongToViewerModel();
    }

}
