/*
 * Turns the edits made to one existing deployment task into a list of change records. The
 * inherited child-editing logic calls computeChanges with the task element and its matching dialog
 * entry. The result can contain a type change, one change per property of the new type, a clearing
 * change for each attribute the new type does not declare, and a comment change. Values that
 * already match produce nothing, so an unedited task yields an empty list.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.ChangeWebMLCommentInfo;
import com.cyderex.ide.ui.dialogs.EditDeploymentTasksHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;

public class EditDeploymentTasksCommand extends AbstractEditChildrenCommand {

    public EditDeploymentTasksCommand(IWebMLElement selectedElement, List<? extends EditMFChildInfo> attrInfoList) {
        super(selectedElement, attrInfoList, IDeploymentTask.class, "DeploymentTask", "taskOrder", ".");

    }

    @Override
    protected List<? extends IChangeInfo> computeChanges(IMFElement child, EditChildInfo editChildInfo) {
        return computeChanges((IDeploymentTask) child,
                (EditDeploymentTasksHelper.Task) editChildInfo, rootElem);
    }

    private static final List<IChangeInfo> computeChanges(IDeploymentTask deploymentTask,
            EditDeploymentTasksHelper.Task task, IMFRootElement rootElement) {
        Assert.isNotNull(deploymentTask);
        Assert.isNotNull(task);
        // Precondition: the element and the dialog entry must describe the same task, so they must
        // have the same id.
        Assert.isTrue(deploymentTask.valueOf("@id").equals(task.getId()));
        List<IChangeInfo> res = new ArrayList<IChangeInfo>();
        DeploymentTaskType newType = task.getType();
        String newTypeId = newType.id;
        String oldTypeId = deploymentTask.valueOf("@type");
        if (!oldTypeId.equals(newTypeId)) {
            res.add(new ChangeAttributeInfo(deploymentTask, "type", newTypeId));
        }
        // Collects the attribute names the new type keeps, which are id, type and every declared
        // property. Any other attribute found on the element is treated as left over from the
        // previous type.
        Set<String> visitedAttrNames = new HashSet<String>();
        visitedAttrNames.add("id");
        visitedAttrNames.add("type");
        for (DeploymentTaskType.Property property : newType.getProperties()) {
            String attrName = property.attrName;
            visitedAttrNames.add(attrName);
            String oldValue = deploymentTask.valueOf('@' + attrName);
            String newValue = task.getValue(attrName);
            // Each property of the new type is read from the dialog by attribute name and written
            // only when it differs from the stored text.
            if (!oldValue.equals(newValue)) {
                res.add(new ChangeAttributeInfo(deploymentTask, attrName, newValue));
            }
        }
        // attributes not belonging to the new type are cleared
        Element source = ((MFElement) deploymentTask).getDOMElement();
        // Walks the element's current attributes, since none of the collected changes has been
        // applied yet. For example, switching a task from a type with property "url" to one with
        // "path" sets type and path and clears url to "".
        int size = source.attributeCount();
        for (int i = 0; i < size; i++) {
            Attribute attribute = source.attribute(i);
            String attrName = attribute.getQualifiedName();
            if (!visitedAttrNames.contains(attrName)) {
                res.add(new ChangeAttributeInfo(deploymentTask, attrName, ""));
            }
        }
        // Reads the graphical comment as text by wrapping its XPath in string(). A null result
        // becomes "" and blank-only text is also turned into "", so a comment of spaces counts as
        // equal to an empty comment in the dialog.
        String txt = StringUtils.defaultIfEmpty(deploymentTask.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement) + ")"), "");
        txt = StringUtils.isWhitespace(txt) ? "" : txt;
        if (!txt.equals(task.getComment())) {
            res.add(new ChangeWebMLCommentInfo(deploymentTask, task.getComment(), rootElement));
        }
        return res;
    }

}
