/*
 * Rebuilds an ordered id list on each selected element from the element's actual children and
 * returns one update command per element. The list holds the childAttrName value of each direct
 * child named childName, in the order selectElements returns those children.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.UpdateIdListPropertyCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

public class FixOrder extends MFCommandProblemFix<IBPMElement> {

    public Command[] getResolveCommands() {
        List<Command> result = new ArrayList<Command>();
        try {
            String orderAttrName = getParam("orderAttrName");
            String childName = getParam("childName");
            String childAttrName = getParam("childAttrName");

            String childClassValue = getParam("childClass");
            // A blank childClass parameter passes null as the class. A non-blank name that cannot
            // be loaded is logged, and no commands are returned.
            Class<? extends IMFElement> childClass = StringUtils.isBlank(childClassValue) ? null : (Class<? extends IMFElement>) Class
                    .forName(childClassValue);

            for (IBPMElement e : getElements()) {
                List<String> childValues = new ArrayList<String>();
                // For example, childName Lane and childAttrName id select ./Lane and collect each
                // lane's @id value.
                for (IMFElement child : e.selectElements("./" + childName)) {
                    childValues.add(child.valueOf("@" + childAttrName));
                }
                UpdateIdListPropertyCommand command = new UpdateIdListPropertyCommand(e, orderAttrName, childValues, childName, childAttrName,
                        childClass);
                result.add(command);
            }
        } catch (ClassNotFoundException e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
        }
        return result.toArray(new Command[result.size()]);
    }

}
