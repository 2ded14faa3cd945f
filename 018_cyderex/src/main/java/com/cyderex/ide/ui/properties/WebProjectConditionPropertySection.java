/*
 * Condition section for a web project that reads and writes condition attributes on the project's
 * web model instead of on the project itself.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.ConditionPropertyItem;

import org.eclipse.gef.commands.Command;

public class WebProjectConditionPropertySection extends
        AbstractConditionPropertySection {

    @Override
    public Command getCommand(String qname, IMFElement model, Object value,
            boolean isSingleModel) {
        // A null model or a multi-selection yields no command.
        if (model != null && isSingleModel) {
            IMFElement webModel = ((IWebProject)model).getWebModel();
            // The value must not be null, because toString is called on it.
            return new SetAttributeCommand(webModel, qname, value.toString(), webModel.getModelId(), getEditPartViewer());
        }
        return null;
    }

    protected void refreshConditionPropertyItem(IMFElement model,
            ConditionPropertyItem conditionPropertyItem, LayoutUtils layoutHelper, boolean enableFixedRelativeUrlGroup) {
        // The item is bound to the web model, matching where getCommand writes.
        conditionPropertyItem.setModel(((IWebProject)model).getWebModel(), layoutHelper);
        if(!enableFixedRelativeUrlGroup)
            conditionPropertyItem.setEditable(false);
    }
}
