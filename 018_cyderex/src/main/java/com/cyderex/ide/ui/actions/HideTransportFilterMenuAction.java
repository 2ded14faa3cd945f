/*
 * Toolbar toggle bound to the filter manager's hide-transport flag: updateButtonState copies the
 * current flag onto the button's pressed state, and doRun flips the flag.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;

/**
 * Toggles the filter that hides transport links.
 */
@Deprecated
public final class HideTransportFilterMenuAction extends
        ToggleFilterMenuAction {
    /**
     * The ID is the fully qualified class name, so it is unique to this action class.
     */
    public static final String ID = HideTransportFilterMenuAction.class.getName();

    public HideTransportFilterMenuAction(ITopToolBarContributor helper) {
        super(helper, "Hide Transport Links");
    }

    @Override
    protected final void updateButtonState() {
        final boolean hideTransportFilter = getFilterManager().isHideTransportFilter();
        toggleButton(hideTransportFilter);
    }

    @Override
    protected void doRun() {
        final AlphaConnectionFilterManager filterManager = getFilterManager();
        filterManager.setHideTransportFilter(!filterManager.isHideTransportFilter());
    }

}
