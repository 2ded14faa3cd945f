/*
 * Boolean property whose effective state is CHECKED when the element or any ancestor is checked.
 * The control is editable only when the framework allows it and the parent's effective state is
 * UNCHECKED. handlePreRefresh computes the parent state, and handlePostRefresh re-applies
 * enablement only when that state has changed.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;

import java.util.List;

public class BooleanInheritingPropertyItem extends NewBooleanPropertyItem {
    /**
     * Last editability requested by the framework, kept so that it can be combined with the parent
     * state later.
     */
    private boolean requiredCtrlEditable;

    /**
     * Parent state seen at the last applied update; both flags start false, so the first refresh
     * with an unchecked parent triggers an update.
     */
    private boolean isUncheckedParentOld;
    private boolean isUncheckedParent;

    public BooleanInheritingPropertyItem(String id, String labelText, int externalEditorsCount) {
        super(id, labelText, externalEditorsCount);
    }
    
    @Override
    protected void setEnabledCtrl(boolean ctrlEditable) {
        requiredCtrlEditable = ctrlEditable;
        updateEnabledCtrl();
    }
    
    private final void updateEnabledCtrl() {
        super.setEnabledCtrl(requiredCtrlEditable && isUncheckedParent);
    }

    @Override
    protected void handlePreRefresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
        // A null model counts as a checked parent, which keeps the control disabled.
        isUncheckedParent = model != null && State.UNCHECKED == getSingleState(model.getParentElement(), null);
    }

    @Override
    protected void handlePostRefresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
        if (isUncheckedParentOld == isUncheckedParent) {
            return;
        }
        
        updateEnabledCtrl();
        
        isUncheckedParentOld = isUncheckedParent;
    }

    /**
     * A CHECKED state on the element wins; otherwise the parent chain is checked recursively, and
     * any other outcome collapses to UNCHECKED. The null-model case ends the recursion above the
     * root.
     */
    @Override
    protected State getSingleState(final IMFElement model, Object data) {
        if (model == null) {
            return State.UNCHECKED;
        }
        
        final State state = super.getSingleState(model, data);
        
        if (state == State.CHECKED) {
            return state;
        }
        
        final IMFElement parent = model.getParentElement();
        
        if (parent != null) {
            final State parentState = getSingleState(parent, data);
            
            if (parentState == State.CHECKED) {
                return parentState;
            }
        }

        return State.UNCHECKED;
    }
}
