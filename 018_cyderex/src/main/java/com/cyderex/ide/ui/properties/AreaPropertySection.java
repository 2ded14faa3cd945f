/*
 * Builds and refreshes the property section for an area element and turns its edits into commands.
 * createControls must run before refresh or getCommand: it creates each property item in one grid
 * composite, in display order. refresh pushes the current selection into every item, disables the
 * items that need a non-null model and, for a non-editable project, locks all of them. getCommand
 * builds its own commands for the landmark and default properties and hands every other property
 * to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.ui.commands.SetLandmarkCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomURLValidator;
import com.cyderex.ide.ui.properties.items.LandmarksPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class AreaPropertySection
extends AbstractWebMLPropertySection
implements IBulkSection {
    private IdPropertyItem idItem;
    private NamePropertyItem nameItem;
    private NewBooleanPropertyItem landmarkItem;
    /**
     * Its checked state is computed from IArea.isDefaultArea() by the override in createControls,
     * and edits are written to the parent element by getCommand.
     */
    private NewBooleanPropertyItem defaultItem;
    private NewBooleanPropertyItem protectedItem;
    private BooleanInheritingPropertyItem secureItem;
    private BooleanInheritingPropertyItem localizedItem;
    private TextFieldPropertyItem defaultElementItem;
    private LandmarksPropertyItem landmarksItem;
    private ComboPropertyItem visibilityItem;
    private TextFieldPropertyItem customURLNameItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        Composite gridComposite = this.getWidgetHelper().createMainGridComposite(parent);
        // The same count is passed to every item so that all rows use the same number of extra
        // editor columns.
        int externalEditorsCount = 1;
        this.idItem = new IdPropertyItem(externalEditorsCount);
        this.idItem.createControls(gridComposite, this);
        this.nameItem = new NamePropertyItem(externalEditorsCount);
        this.nameItem.createControls(gridComposite, this);
        this.defaultElementItem = new TextFieldPropertyItem("defaultElement", "Default Element", true, externalEditorsCount);
        this.defaultElementItem.createControls(gridComposite, this);
        this.landmarksItem = new LandmarksPropertyItem(externalEditorsCount);
        this.landmarksItem.createControls(gridComposite, this);
        this.visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", externalEditorsCount);
        this.visibilityItem.createControls(gridComposite, this);
        // values and label are parallel arrays, so "hide" is shown as "Hide Incoming Links"; the
        // empty first entry lets a blank local value be picked so the inherited policy applies.
        String[] values = new String[]{"", "hide", "always", "inactive"};
        String[] label = new String[]{"", "Hide Incoming Links", "Show Always Incoming Links", "Disable Incoming Links"};
        this.visibilityItem.setItems(values, label, "", "", "");
        this.registerDefaultErrorIcons(this.visibilityItem, "Invalid visibility", "");
        this.landmarkItem = new NewBooleanPropertyItem("landmark", "Landmark", externalEditorsCount);
        this.landmarkItem.createControls(gridComposite, this);
        // Anonymous subclass: the checkbox state comes from isDefaultArea(), so any model that is
        // not an IArea, or an area that is not the default, shows UNCHECKED.
        this.defaultItem = new NewBooleanPropertyItem("default", "Default", externalEditorsCount){

            @Override
            protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
                if (model instanceof IArea) {
                    IArea area = (IArea)model;
                    if (area.isDefaultArea()) {
                        return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
                    }
                }
                return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
            }
        };
        this.defaultItem.createControls(gridComposite, this);
        this.protectedItem = new NewBooleanPropertyItem("protected", "Protected", externalEditorsCount);
        this.protectedItem.createControls(gridComposite, this);
        this.secureItem = new BooleanInheritingPropertyItem("secure", "Secure", externalEditorsCount);
        this.secureItem.createControls(gridComposite, this);
        this.localizedItem = new BooleanInheritingPropertyItem("localized", "Localized", externalEditorsCount);
        this.localizedItem.createControls(gridComposite, this);
        this.customURLNameItem = new TextFieldPropertyItem("customURLName", "Custom URL Name", false, externalEditorsCount);
        this.customURLNameItem.createControls(gridComposite, this);
        // Values typed into the custom URL name field are checked by the shared CustomURLValidator
        // instance.
        this.customURLNameItem.setPropertyValidator(CustomURLValidator.getDefault());
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        this.idItem.refresh(models, model, commonParent, null);
        this.nameItem.refresh(models, model, commonParent, null);
        // Casting null succeeds in Java, so area is null whenever model is; the null test below
        // guards every use of area except the landmarks refresh, which receives it as is.
        IArea area = (IArea)model;
        if (model != null) {
            // The field shows the label of the element referenced by @defaultPage joined directly
            // to the label of the element referenced by @defaultArea; the text is display-only and
            // is not parsed back.
            this.defaultElementItem.setText(String.valueOf(WebMLElementLabelProvider.INSTANCE.getText(area.getElementById(area.valueOf("@defaultPage")))) + WebMLElementLabelProvider.INSTANCE.getText(area.getElementById(area.valueOf("@defaultArea"))));
        } else {
            this.defaultElementItem.setText("");
        }
        this.defaultElementItem.setEnabled(model != null);
        this.landmarksItem.refresh(models, area, commonParent, null);
        if (model == null) {
            this.visibilityItem.setText("", "", "");
            this.visibilityItem.setEnabled(false);
        } else {
            // The combo gets the local attribute value, then the inherited policy; when nothing is
            // inherited, "hide" is shown. Example: no local value and an empty inherited value
            // gives ("", "hide", "").
            String inheritedValue = WebModelHelper.getLinkVisibilityPolicy(model);
            this.visibilityItem.setText(model.valueOf("@linkVisibilityPolicy"), StringUtils.defaultIfEmpty(inheritedValue, "hide"), "");
            this.visibilityItem.setEnabled(true);
        }
        this.landmarkItem.refresh(models, model, commonParent, null);
        // Landmark and protected stay enabled even when model is null, unlike secure, localized
        // and custom URL name.
        this.landmarkItem.setEnabled(true);
        this.defaultItem.refresh(models, model, commonParent, null);
        // Default can only be toggled for an area nested directly in another area, because the
        // command writes the flag onto that parent.
        this.defaultItem.setEnabled(model != null && model.getParentElement() instanceof IArea);
        this.protectedItem.refresh(models, model, commonParent, null);
        this.protectedItem.setEnabled(true);
        this.secureItem.refresh(models, model, commonParent, null);
        this.secureItem.setEnabled(model != null);
        this.localizedItem.refresh(models, model, commonParent, null);
        this.localizedItem.setEnabled(model != null);
        this.customURLNameItem.refresh(models, model, commonParent, null);
        this.customURLNameItem.setEnabled(model != null);
        // This runs after every setEnabled call so a non-editable project ends with all items
        // locked, whatever the enabled states chosen above.
        if (!isEditableProject) {
            this.idItem.setReadOnly(true);
            this.nameItem.setReadOnly(true);
            this.defaultElementItem.setReadOnly(true);
            this.landmarksItem.setEditable(false);
            this.visibilityItem.setEditable(false);
            this.landmarkItem.setEditable(false);
            this.defaultItem.setEditable(false);
            this.protectedItem.setEditable(false);
            this.secureItem.setEditable(false);
            this.localizedItem.setEditable(false);
            this.customURLNameItem.setReadOnly(true);
        }
    }

    @Override
    public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
        Command cmd;
        // With no model there is nothing to change, so no command is returned.
        if (model == null) {
            return null;
        }
        if ("landmark".equals(propertyId)) {
            String areaId = model.valueOf("@id");
            // The landmark item delivers a Boolean; the command also gets the area's @id, the
            // model id and the viewer.
            boolean valueToSet = (Boolean)value;
            return new SetLandmarkCommand(model, valueToSet, areaId, model.getModelId(), this.getEditPartViewer());
        }
        if ("default".equals(propertyId)) {
            // Checked: the area's @id and null are passed as the values for the parent's
            // defaultArea/defaultPage pair. Unchecked: null is passed for both, which clears the
            // default.
            String pageId = ((Boolean)value).booleanValue() ? model.valueOf("@id") : null;
            cmd = new SetAttributePairCommand(model.getParentElement(), "defaultArea", "defaultPage", pageId, null, model.getModelId(), this.getEditPartViewer());
            cmd.setLabel("Change Default Area");
        } else {
            // The superclass handles the remaining properties; isSingleModel is not passed on.
            cmd = super.getCommand(propertyId, model, value);
        }
        return cmd;
    }
}
