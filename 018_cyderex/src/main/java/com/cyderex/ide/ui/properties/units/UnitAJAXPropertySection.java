/*
 * Builds and refreshes a property-sheet section of AJAX options for a model element, in three
 * groups: general link options, tooltip settings, and drag and drop. createControls creates one
 * item per model attribute on a shared grid composite and stores each in a field. refresh reloads
 * every item from the current selection. Within each group, the dependent items are enabled only
 * while that group's "Enable" checkbox reads CHECKED. createControls must run before refresh,
 * because refresh dereferences every item field. When the project is not editable, refresh locks
 * every item as its last step.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.properties.items.OutgoingNoTransportLinkPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class UnitAJAXPropertySection extends AbstractWebMLPropertySection implements
        IBulkSection {
    /**
     * Each item field is assigned once in createControls and is read by refresh, so all of them
     * are null until createControls has run.
     */
    private NewBooleanPropertyItem ajaxComputeAlwaysItem;

    private NewBooleanPropertyItem enableAjaxForExpandedLinks;

    private NewBooleanPropertyItem tooltipEnabledItem;

    private ComboPropertyItem tooltipElementItem;

    private OutgoingNoTransportLinkPropertyItem tooltipLinkItem;

    private ComboPropertyItem tooltipEventItem;

    private TextFieldPropertyItem tooltipWidthItem;

    private TextFieldPropertyItem tooltipHeightItem;

    private TextFieldPropertyItem tooltipClassNameItem;

    private NewBooleanPropertyItem tooltipAutoResizingItem;

    private NewBooleanPropertyItem dragEnabledItem;

    private OutgoingNoTransportLinkPropertyItem dragLinkItem;

    private NewBooleanPropertyItem dropEnabledItem;

    private OutgoingNoTransportLinkPropertyItem dropLinkItem;

    private TextFieldPropertyItem dropHoverClassItem;

    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(
                parent);

        // Ajax Options
        int externalEditorsCount = 2;
        // always compute for any link
        ajaxComputeAlwaysItem = new NewBooleanPropertyItem(
                "ajaxComputeAlways",
                "Compute For Any Link", externalEditorsCount);
        // SWT lays out children in creation order, so the order of these createControls calls sets
        // the order of rows in the section.
        ajaxComputeAlwaysItem.createControls(gridComposite, this);
        // always refresh expanded ajax links attribute
        enableAjaxForExpandedLinks = new NewBooleanPropertyItem(
                "ajaxEnableExpandedLinks",
                "Enable AJAX for expanded links", externalEditorsCount) {

            // When the model's value for this attribute reads as the empty string, the box shows
            // CHECKED. Any other value falls back to the inherited state mapping.
            @Override
            protected State getSingleState(IMFElement model, Object data) {
                return "".equals(model.valueOf("@" + attrName)) ? State.CHECKED
                        : super.getSingleState(model, data);
            }

        };

        enableAjaxForExpandedLinks.createControls(gridComposite, this);
        // tooltip related attributes for models
        // tooltip enabled
        tooltipEnabledItem = new NewBooleanPropertyItem(
                "ajaxTooltipEnabled", "Enable Tooltip",
                externalEditorsCount);
        tooltipEnabledItem.createControls(gridComposite, this);
        // position
        tooltipElementItem = new ComboPropertyItem(
                "ajaxTooltipElement",
                "Tooltip Position", externalEditorsCount, true);
        tooltipElementItem.createControls(gridComposite, this);
        registerDefaultErrorIcons(tooltipElementItem, "Invalid value", "");
        // Labels and values are parallel arrays matched by index. "On Link" stores "", "On
        // Attributes" stores "row" and "Custom" stores "custom", so both arrays must keep the same
        // length and order.
        String[] elementLabels = new String[] {
                "On Link",
                "On Attributes",
                "Custom" };
        String[] elementValues = new String[] { "",
                "row",
                "custom" };
        tooltipElementItem.setItems(elementValues, elementLabels, "", "",
                "<Undefined>");
        // This initial enablement is only provisional, because refresh re-enables or disables this
        // item according to the tooltip checkbox.
        tooltipElementItem.setEnabled(true);
        // link
        tooltipLinkItem = new OutgoingNoTransportLinkPropertyItem(
                "ajaxTooltipLink", "Tooltip Link",
                externalEditorsCount);
        tooltipLinkItem.createControls(gridComposite, this);
        // event handling
        tooltipEventItem = new ComboPropertyItem(
                "ajaxTooltipEvent", "Tooltip Event",
                externalEditorsCount, true);
        tooltipEventItem.createControls(gridComposite, this);

        registerDefaultErrorIcons(tooltipEventItem, "Invalid value", "");
        String[] eventLabels = new String[] {
                "On Mouse Over",
                "On Click",
                "On Double Click" };
        // The first entry, "", pairs with "On Mouse Over". It is also passed as eventValues[0] in
        // the same argument slot where the position combo passes a literal "".
        String[] eventValues = new String[] { "",
                "click", "doubleClick" };
        tooltipEventItem.setItems(eventValues, eventLabels, eventValues[0], "",
                "<Undefined>");
        tooltipEventItem.setEnabled(true);
        // dimensions, style
        tooltipWidthItem = new TextFieldPropertyItem(
                "ajaxTooltipWidth", "Tooltip Width",
                false, externalEditorsCount);
        tooltipWidthItem.createControls(gridComposite, this);
        tooltipHeightItem = new TextFieldPropertyItem(
                "ajaxTooltipHeight", "Tooltip Height",
                false, externalEditorsCount);
        tooltipHeightItem.createControls(gridComposite, this);
        tooltipClassNameItem = new TextFieldPropertyItem(
                "ajaxTooltipClassName",
                "Tooltip Class Name", false, externalEditorsCount);
        tooltipClassNameItem.createControls(gridComposite, this);
        tooltipAutoResizingItem = new NewBooleanPropertyItem(
                "ajaxTooltipAutoResizing",
                "Tooltip Auto Resizing", externalEditorsCount);
        tooltipAutoResizingItem.createControls(gridComposite, this);

        // drag related attributes for models
        // drag enabled
        dragEnabledItem = new NewBooleanPropertyItem(
                "ajaxDragEnabled", "Enable Drag",
                externalEditorsCount);
        dragEnabledItem.createControls(gridComposite, this);
        // link
        dragLinkItem = new OutgoingNoTransportLinkPropertyItem(
                "ajaxDragLink", "Drag Link",
                externalEditorsCount);
        dragLinkItem.createControls(gridComposite, this);

        // drop related attributes for models
        // drop enabled
        dropEnabledItem = new NewBooleanPropertyItem(
                "ajaxDropEnabled", "Enable Drop",
                externalEditorsCount);
        dropEnabledItem.createControls(gridComposite, this);
        // link
        dropLinkItem = new OutgoingNoTransportLinkPropertyItem(
                "ajaxDropLink", "Drop Link",
                externalEditorsCount);
        dropLinkItem.createControls(gridComposite, this);
        // hover class
        dropHoverClassItem = new TextFieldPropertyItem(
                "ajaxDropHoverClass",
                "Hover Class", false, externalEditorsCount);
        dropHoverClassItem.createControls(gridComposite, this);
    }

    /**
     * For each item, refresh runs before setEnabled so that enablement is decided against freshly
     * loaded state. Each group flag is computed right after its checkbox has been refreshed and
     * enabled. Its isEnabled check therefore reads the state just set, and the flag depends on
     * whether the checkbox state is CHECKED.
     */
    protected void refresh(List<IMFElement> models,
            IMFElement model, IMFElement commonParent,
            boolean isEditableProject, IMFRootElement rootElement,
            IProject[] referencedProjects) {
    	
        ajaxComputeAlwaysItem.refresh(models, model, commonParent, null);
        ajaxComputeAlwaysItem.setEnabled(true);
        enableAjaxForExpandedLinks.refresh(models, model,commonParent, null);
        enableAjaxForExpandedLinks.setEnabled(true);
        // tooltip enabled
        tooltipEnabledItem.refresh(models, model, commonParent, null);
        tooltipEnabledItem.setEnabled(true);
        // For example, if the selected models' tooltip flag gives any state other than CHECKED,
        // enabledToolTipGroup is false and all seven tooltip items below are disabled.
        boolean enabledToolTipGroup = tooltipEnabledItem.isEnabled()
                && tooltipEnabledItem.getState() == State.CHECKED;
        // tooltip element
        tooltipElementItem.refresh(models, model, commonParent, null);
        tooltipElementItem.setEnabled(enabledToolTipGroup);
        // tooltip link
        tooltipLinkItem.refresh(models, model, commonParent, null);
        // Link items also need a non-null model. With tooltips CHECKED but no single model, the
        // link stays disabled while the other tooltip items are enabled.
        tooltipLinkItem.setEnabled(enabledToolTipGroup && model != null);
        // tooltip event
        tooltipEventItem.refresh(models, model, commonParent, null);
        tooltipEventItem.setEnabled(enabledToolTipGroup);
        // tooltip dimensions and CSS style
        tooltipWidthItem.refresh(models, model, commonParent, null);
        tooltipWidthItem.setEnabled(enabledToolTipGroup);
        tooltipHeightItem.refresh(models, model, commonParent, null);
        tooltipHeightItem.setEnabled(enabledToolTipGroup);
        tooltipClassNameItem.refresh(models, model, commonParent, null);
        tooltipClassNameItem.setEnabled(enabledToolTipGroup);
        tooltipAutoResizingItem.refresh(models, model, commonParent, null);
        tooltipAutoResizingItem.setEnabled(enabledToolTipGroup);

        // drag enabled
        dragEnabledItem.refresh(models, model, commonParent, null);
        dragEnabledItem.setEnabled(true);
        // Follows the same pattern as the tooltip group: only a CHECKED drag checkbox enables the
        // drag link.
        boolean enabledDrag = dragEnabledItem.isEnabled()
                && dragEnabledItem.getState() == State.CHECKED;
        // drag link
        dragLinkItem.refresh(models, model, commonParent, null);
        dragLinkItem.setEnabled(enabledDrag && model != null);

        // drop enabled
        dropEnabledItem.refresh(models, model, commonParent, null);
        dropEnabledItem.setEnabled(true);
        // A CHECKED drop checkbox enables the hover class, and also the drop link when model is
        // non-null.
        boolean enabledDrop = dropEnabledItem.isEnabled()
                && dropEnabledItem.getState() == State.CHECKED;
        // drop link
        dropLinkItem.refresh(models, model, commonParent, null);
        dropLinkItem.setEnabled(enabledDrop && model != null);
        // hover class
        dropHoverClassItem.refresh(models, model, commonParent, null);
        dropHoverClassItem.setEnabled(enabledDrop);

        // This runs after all the enablement steps, so a non-editable project leaves items enabled
        // but locked. Text fields are locked with setReadOnly(true), while checkboxes, combos and
        // link items use setEditable(false).
        if (!isEditableProject) {
            ajaxComputeAlwaysItem.setEditable(false);
            enableAjaxForExpandedLinks.setEditable(false);
            tooltipEnabledItem.setEditable(false);
            tooltipElementItem.setEditable(false);
            tooltipLinkItem.setEditable(false);
            tooltipEventItem.setEditable(false);
            tooltipWidthItem.setReadOnly(true);
            tooltipHeightItem.setReadOnly(true);
            tooltipClassNameItem.setReadOnly(true);
            tooltipAutoResizingItem.setEditable(false);
            dragEnabledItem.setEditable(false);
            dragLinkItem.setEditable(false);
            dropEnabledItem.setEditable(false);
            dropLinkItem.setEditable(false);
            dropHoverClassItem.setReadOnly(true);
        }
    }

    /**
     * Content units get a fixed help context id, and every other model uses the superclass's
     * choice.
     */
    @Override
    protected String getHelpContextId(IMFElement model) {
        if (model instanceof IContentUnit) {
            return "com.cyderex.ide.ui.ContentUnitAJAXPropertySection"; //$NON-NLS-1$
        } else {
            return super.getHelpContextId(model);
        }
    }

}
