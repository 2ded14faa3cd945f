/*
 * Computes, for each edited process parameter, the list of changes that turn the stored Parameter
 * element into the dialog's values, and returns that list to the base edit-children command. The
 * base command is given the IParameter type, the "Parameter" element name, the "parameterOrder"
 * attribute and an XPath that selects the nearest Pool or EmbeddedProcess at or above the selected
 * element. computeChanges casts its inputs and hands them to doComputeChanges, which compares
 * name, type, both policies, case values, the business object reference and the comment. The
 * post-update set adds the elements named by ParameterUpdateStrategy to those named by the base
 * command.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.core.operations.ParameterUpdateStrategy;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.ui.dialogs.ChangeBPMCommentInfo;
import com.cyderex.bpm.ui.dialogs.EditProcessParametersHelper;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditProcessParametersCommand extends AbstractEditChildrenCommand {

    public EditProcessParametersCommand(
            IMFElement selectedElement,
            List<? extends EditMFChildInfo> editChildInfoList) {
        super(
                selectedElement, 
                (List) editChildInfoList, 
                IParameter.class, 
                "Parameter", 
                "parameterOrder", 
                "ancestor-or-self::*[self::Pool or self::EmbeddedProcess][1]");
    }

    @Override
    protected List<? extends IChangeInfo> computeChanges(
            IMFElement child,
            EditChildInfo editChildInfo) {
        return doComputeChanges(
                        (IParameter) child, 
                        (EditProcessParametersHelper.EditParameterInfo) editChildInfo,
                        rootElem);
    }

    /**
     * Requires the parameter and the edit info to be non-null and to share the same id. A change
     * is added only for a value that differs, except caseValueOrder, which is always added.
     */
    private final static List<IChangeInfo> doComputeChanges(
        final IParameter param, 
        final EditProcessParametersHelper.EditParameterInfo editChildInfo,
        final IMFRootElement rootElement) {
        Assert.isNotNull(param);
        Assert.isNotNull(editChildInfo);
        Assert.isTrue(param.valueOf("@id").equals(editChildInfo.getId()));
        List<IChangeInfo> res = new ArrayList<IChangeInfo>();
        if (!param.valueOf("@name").equals(editChildInfo.getName())) {
            res.add(new ChangeAttributeInfo(param, "name", editChildInfo.getName()));
        }
        if (!param.valueOf("@type").equals(editChildInfo.getType())) {
            res.add(new ChangeAttributeInfo(param, "type", editChildInfo.getType()));
        }
        // A stored policy counts as multiple only when it equals "multiple"; the new value is
        // either "multiple" or null.
        if (param.valueOf("@selectionPolicy").equals("multiple") != editChildInfo.isMultipleSelectionPolicy()) {
            res.add(new ChangeAttributeInfo(param, "selectionPolicy", editChildInfo.isMultipleSelectionPolicy() ? "multiple" : null));
        }
        if (param.valueOf("@editPolicy").equals("multiple") != editChildInfo.isMultipleEditPolicy()) {
            res.add(new ChangeAttributeInfo(param, "editPolicy", editChildInfo.isMultipleEditPolicy() ? "multiple" : null));
        }
        
        // CaseValues
        List<String> oldCaseValueIds = new ArrayList<String>(Arrays.asList(StringUtils.split(param.valueOf("@caseValueOrder"))));
        Map<String, String> value2idOldMap = new HashMap<String, String>();
        Map<String, String> id2valueOldMap = new HashMap<String, String>();
        for (String oldCaseValueId : oldCaseValueIds) {
            IMFElement caseValue = param.getElementById(oldCaseValueId);
            if (caseValue != null) {
                String id = caseValue.valueOf("@id");
                String value = caseValue.valueOf("@value");
                if (!value2idOldMap.keySet().contains(value)) {
                    value2idOldMap.put(value, id);
                    id2valueOldMap.put(id, value);
                }
            }
        }
        List<String> newCaseValueIds = new ArrayList<String>();
        List<IMFElement> missingCaseValueNodes = new ArrayList<IMFElement>();
        List<IMFElement> invalidCaseValueNodes = new ArrayList<IMFElement>();
        // Example: old order "c1 c2" with values A and B, edited values [B, C]. B reuses c2, and C
        // gets a new node with a fresh id, so the order becomes c2 followed by that id; c1 is left
        // in the old list after removeAll and is treated as invalid.
        for (String newCaseValue : editChildInfo.getCaseValues()) {
            String caseValueId = value2idOldMap.get(newCaseValue);
            if (caseValueId == null) {
                // Nodes for values not found among the old ones are created and collected here;
                // they are passed on as ToggleChildInfo entries below.
                MFElement caseValueNode = (MFElement) EditProcessParametersHelper.createCaseValueNode(newCaseValue, param, param.getRootElement());
                missingCaseValueNodes.add(caseValueNode);
                caseValueId = caseValueNode.valueOf("@id");
            }
            newCaseValueIds.add(caseValueId);
        }
        oldCaseValueIds.removeAll(newCaseValueIds);
        for (String invalidId : oldCaseValueIds) {
            IMFElement invalidNode = param.getElementById(invalidId);
            if (invalidNode != null) {
                invalidCaseValueNodes.add(invalidNode);
            }
        }
        // The ids are joined with single spaces in the edited order.
        res.add(new ChangeAttributeInfo(param, "caseValueOrder", StringUtils.join(newCaseValueIds, ' ')));
        for (IMFElement missingCaseValue : missingCaseValueNodes) {
            // New nodes are toggled with true, leftover old nodes with false.
            res.add(new ToggleChildInfo(missingCaseValue, param, true));
        }
        for (IMFElement invalidCaseValue : invalidCaseValueNodes) {
            res.add(new ToggleChildInfo(invalidCaseValue, param, false));
        }
        
        // BusinessObject
        if (!param.valueOf("@businessObject").equals(editChildInfo.getBusinessObjectUUIDRef())) {
            res.add(new ChangeAttributeInfo(param, "businessObject", editChildInfo.getBusinessObjectUUIDRef()));
        }
        
        // Comment
        String txt = StringUtils.defaultIfEmpty(param.valueOf("string(" + BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(param.getRootElement()) + ")"), "");
        txt = StringUtils.isWhitespace(txt) ? "" : txt;
        if (!txt.equals(editChildInfo.getComment())) {
            ((List) res).add(new ChangeBPMCommentInfo(param, editChildInfo.getComment(), rootElement));
        }
        return res;
    }
    
    @Override
    protected Collection<IMFElement> getElementsToPostUpdate(IMFElement selectedElement) {
        // A set is used so that elements named by both sources are post-updated once.
        Set<IMFElement> set = new HashSet<IMFElement>(super.getElementsToPostUpdate(selectedElement));
        set.addAll(ParameterUpdateStrategy.getElementsToPostUpdate((IBPMElement) selectedElement));
        return set;
    }

}
