/*
 * Property set for service data provider types. It shows an id item and a "type" text field, then
 * the plugin properties that are not marked "below", then the "below" ones. All of these use the
 * same external-editor count. refresh updates the id and type items before the plugin properties,
 * and getPropertyItems lists them in that same order.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.ui.properties.ServiceDataProviderPropertySection;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Types property set.
 *
 */
public class ServiceDataProviderTypePropertySet extends AbstractPluginUnitTypePropertySet<IServiceDataProviderType> {


    private IdPropertyItem idItem;
    private TextFieldPropertyItem typeItem;

    public ServiceDataProviderTypePropertySet(IServiceDataProviderType unitPropertyHolder, Composite parent, ServiceDataProviderPropertySection propSection) {
        super(unitPropertyHolder, parent, propSection);
        
        createPropertyControls();
    }

    private void createPropertyControls() {
        // Computed once so that every item created below receives the same count.
        int externalEditorsCount = UnitPropertyItemFactory.getMaxExternalEditorsCount(getUnitPropertyHolder());
        
        idItem = createIdPropertyItem(externalEditorsCount);
        idItem.createControls(getComposite(), getPropertySection());

        typeItem = new TextFieldPropertyItem("type", "Type", true, externalEditorsCount);
        typeItem.createControls(getComposite(), getPropertySection());

        // Non-below plugin properties must come before the below ones so that they appear in that
        // order in the grid.
        createPluginPropertyControls(externalEditorsCount);
        createPluginPropertyBelowControls(externalEditorsCount);
    }

    @Override
    public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject) {
        // isEditableProject reaches only the plugin properties through refreshPluginProperties.
        // The id and type items are refreshed without it.
        idItem.refresh(models, model, commonParent, null);

        typeItem.refresh(models, model, commonParent, null);
        
        refreshPluginProperties(models, model, commonParent, isEditableProject);
    }

    @Override
    public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
        // The id and type items are not registered in the base maps, so getUnitProperty returns
        // null for both.
        List<IPropertyItem> propItem = new ArrayList<IPropertyItem>();

        propItem.add(this.idItem);
        propItem.add(this.typeItem);
        propItem.addAll(super.getPropertyItems(models));
        
        return propItem;
    }
}
