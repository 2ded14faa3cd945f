/*
 * Builds and refreshes a unit's appearance section, which holds an icon item and a "Show Content"
 * checkbox. refresh keeps the icon item active only when the unit's type has a custom icon. It
 * enables the checkbox only when the root element's gr:showUnitContent is not "true". When that
 * value is "true", the overridden state always shows CHECKED, so disabling the checkbox keeps it
 * from editing a value that would not be displayed. Both items are locked when the project is not
 * editable.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.properties.items.IconPropertyItem;
import com.cyderex.ide.units.core.IUnitType;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class UnitAppearancePropertySection extends AbstractWebMLPropertySection {

    private IconPropertyItem iconItem;

    private NewBooleanPropertyItem showContentItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

        int externalEditorsCount = 2;
        iconItem = new IconPropertyItem(externalEditorsCount);
        iconItem.createControls(gridComposite, this);
        showContentItem = new NewBooleanPropertyItem(
                "gr:showContent",
                "Show Content", externalEditorsCount) {
            // When gr:showUnitContent on the root element is exactly "true", the checkbox is
            // CHECKED; otherwise the state comes from this unit's gr:showContent.
            @Override
            protected State getSingleState(IMFElement model, Object data) {
                String valueOf = model.getRootElement().valueOf(
                        "@gr:showUnitContent");
                // The match is exact and case-sensitive: a value of "TRUE" or "yes" falls through
                // to the unit's own gr:showContent.
                if ("true".equals(valueOf)) {
                    return State.CHECKED;
                }
                return super.getSingleState(model, data);
            }
        };

        showContentItem.createControls(gridComposite, this);
    }
    
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject,
            IMFRootElement rootElement, IProject[] referencedProjects) {
        //refresh the icon property item only if the unit type of the model
        //supports a custom icon.
        IUnitType unitType = UnitHelper.getUnitType(model);
        if (unitType != null && unitType.hasCustomIcon()) {
            iconItem.refresh(models, model, commonParent, null);
            iconItem.setEnabled(true);
            if (!isEditableProject)
                iconItem.setEditable(false);
        } else {
        	//disable the icon property item if no unit type with a custom icon is available.
            iconItem.refresh(null, null, commonParent, null);
            iconItem.setEnabled(false);
            // In this branch editing is disabled regardless of isEditableProject.
            iconItem.setEditable(false);
        }
        showContentItem.refresh(models, model, commonParent, null);
        // This uses the same test as the getSingleState override, so the checkbox is disabled
        // exactly when its shown state is forced by the root element. model must be non-null here,
        // because getRootElement is called on it.
        if(!"true".equals(model.getRootElement().valueOf("@gr:showUnitContent"))){
        	showContentItem.setEnabled(true);	
        }
        else{
        	showContentItem.setEnabled(false);
        }
        
        if (!isEditableProject)
        	showContentItem.setEditable(false);
    }
}
