/*
 * Undoable command that switches an element's layout and replaces its layout parameters of that
 * layout type. The constructor records the current layout attribute value and the existing
 * parameters, and builds the new ILayoutParameter elements in advance from the layout info.
 * execute sets the new layout and swaps the parameters; undo restores the old ones, with both
 * directions reusing the same element objects.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.LayoutParameterInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class UpdateLayoutParametersCommand extends AbstractMFCommand {
    private IMFElement elem; 
    private String oldLayout; 
    private String newLayout; 
    private String layoutAttributeName; 
    private List<ILayoutParameter> oldParams;
    private List<ILayoutParameter> newParams;
    
    public UpdateLayoutParametersCommand(IMFElement elem, ElementLayoutInfo layoutInfo) {
        super(elem);
        this.elem = elem; 
        // The attribute name is the layout type's attribute name with a layout: prefix.
        layoutAttributeName = "layout:" + layoutInfo.getLayoutType().getAttributeName(); 
        oldLayout = elem.valueOf("@" + layoutAttributeName);
        newLayout = layoutInfo.getLayoutPath(); 
        // The lowercased enum name is used both to select the old parameters and as the type of
        // the new ones, so parameters created here match the same query in a later command.
        String layoutType = StringUtils.lowerCase(layoutInfo.getLayoutType().name());
        oldParams = elem.selectElements("layout:LayoutParameter[@type = '" + layoutType + "']");
        List<LayoutParameterInfo> paramInfos = layoutInfo.getLayoutParameters();
        newParams = new ArrayList<ILayoutParameter>(paramInfos.size());
        for (LayoutParameterInfo paramInfo : paramInfos) {
            // Parameters marked removed or having an empty value are not recreated, so execute
            // drops them.
            if (!paramInfo.isRemoved() && !paramInfo.getValue().equals("")) {
                ILayoutParameter newParam = (ILayoutParameter)createElement(ILayoutParameter.class, "webml");
                setAttribute(newParam, "name", paramInfo.getName());
                setAttribute(newParam, "value", paramInfo.getValue());
                setAttribute(newParam, "type", layoutType);
                newParams.add(newParam);
            }
        }
    }

    @Override
    public final void execute() {
        setAttribute(elem, layoutAttributeName, newLayout);
        // Every existing parameter of this layout type is deleted, including those whose name and
        // value are unchanged.
        for (IMFElement oldParam : oldParams) {
            delete(oldParam);
        }
        for (IMFElement newParam : newParams) {
            addChild(newParam, elem, null);
        }
        endOperationSession();
    }

    @Override
    public final void undo() {
        setAttribute(elem, layoutAttributeName, oldLayout);
        for (IMFElement newParam : newParams) {
            delete(newParam);
        }
        for (IMFElement oldParam : oldParams) {
            addChild(oldParam, elem, null);
        }
        endOperationSession();
    }

    @Override
    public final void redo() {
        execute();
    }
}
