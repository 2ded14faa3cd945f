/*
 * Builds the web model's layout tab in one grid. The grid holds a style item and seven element
 * layout items, for page, grid, frame, cell, attribute, field and link. It also holds the error
 * and login style pages, the layout unit configuration, the linked resources and a three-state
 * boolean bound to layout:inheritParameters. Every item gets three external editor slots. The
 * refresh method here updates only the inherit-parameters item. It locks that item when the
 * project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class WebModelLayoutPropertySection extends AbstractLayoutPropertySection {

    /**
     * Assigned in createControls and used without a null check in refresh, so createControls must
     * run first.
     */
    private NewBooleanPropertyItem inheritParametersItem;

    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final Composite gridComposite = getWidgetHelper()
                .createMainGridComposite(parent);
        // The same count is passed to every item in this grid.
        final int externalEditorsCount = 3;
        createStylePropertyItem(gridComposite, externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE,
                externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID,
                externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME,
                externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL,
                externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE,
                externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD,
                externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.LINK,
                externalEditorsCount);
        createStylePagePropertyItem(gridComposite, IStylePage.Type.ERROR, externalEditorsCount);
        createStylePagePropertyItem(gridComposite, IStylePage.Type.LOGIN, externalEditorsCount);
        createLayoutUnitConfigurationPropertyItem(gridComposite,
                externalEditorsCount);
        createLinkedResourcesPropertyItem(gridComposite,
                externalEditorsCount);
        inheritParametersItem = new NewBooleanPropertyItem("layout:inheritParameters", "Inherit Parameters", externalEditorsCount) {
            
            @Override
            protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
                // When the selection is a web project, the state is read from the project's web
                // model, so a project selection shows the model's value.
                // WebProjectLayoutPropertySection redirects writes in the same way.
                if(model instanceof IWebProject)
                    model = ((IWebProject)model).getWebModel();
                return super.getSingleState(model, data);
            }
        };
        inheritParametersItem.createControls(gridComposite, this);
    }

    @Override
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject,
            LayoutUtils layoutHelper) {
        // The fourth argument is passed as null.
        inheritParametersItem.refresh(models, model, commonParent, null);
        // This only ever turns editing off; nothing here sets it back to true for a later editable
        // selection.
        if(!isEditableProject)
            inheritParametersItem.setEditable(false);
    }
}
