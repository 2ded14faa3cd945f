/*
 * Computes the changes for the fields of an entry unit and for the slot children each field holds.
 * New fields are handed to CreateFieldInfo, which builds the field element together with its slots
 * when its operations are requested. Existing fields are compared attribute by attribute. Their
 * slotOrder is then rebuilt, slots missing from the dialog are removed, new slots are created, and
 * existing slots are compared. All new elements come from the "webml" model factory through
 * createSubUnit.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.dialogs.ChangeWebMLCommentInfo;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper;
import com.cyderex.ide.ui.dialogs.EditSlotsHelper;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditEntryUnitCommand extends AbstractEditChildrenCommand {

    /**
     * A change record for a field that does not exist yet. It creates the element only when
     * getOperations is called, records it in newCreatedChildren and returns the operations that
     * add it under the given parent.
     */
    private static final class CreateFieldInfo implements IChangeInfo {
        private final EditEntryUnitHelper.EditFieldInfo editFieldInfo;
        protected final IMFElement element;

        private CreateFieldInfo(IMFElement element, EditEntryUnitHelper.EditFieldInfo editFieldInfo) {
            this.element = element;
            this.editFieldInfo = editFieldInfo;
        }

        /**
         * Each call builds a new element, so calling it twice would produce two separate fields.
         */
        public final RedoUndoOperations getOperations(IMFRootElement rootElement, List<IMFElement> newCreatedChildren,
                List<IMFElement> childrenToRemove) {
            // The element name used for the new field comes from the sub-unit type chosen in the
            // dialog.
            ISubUnitType subUnitType = editFieldInfo.getSubUnitType();
            RedoUndoOperations operations = new RedoUndoOperations();
            IMFElement newChild = createSubUnit(subUnitType.getElementName());
            editFieldInfo.fill(newChild);
            for (EditSlotsHelper.EditSlotInfo editSlotInfo : editFieldInfo.getSlotInfoList()) {
                ISubUnit childSubUnit = createSubUnit(editSlotInfo.subUnitType.getElementName());
                editSlotInfo.fill(childSubUnit);
                ((MFElement) newChild).addChild(childSubUnit, null);
            }
            newCreatedChildren.add(newChild);
            operations.addAll(getAddNodeOperations(newChild, element, rootElement));
            return operations;
        }
    }

    public EditEntryUnitCommand(IMFElement selectedElement, List<? extends EditMFChildInfo> editChildInfoList) {
        // No child interface is passed, and fields are selected with ALL_FIELDS_XPATH. Fields of
        // several element names can therefore be edited, and each one's element name comes from
        // its info's sub-unit type.
        super(selectedElement, editChildInfoList, null, EditEntryUnitHelper.ALL_FIELDS_XPATH, "fieldOrder", ".");
    }

    /**
     * Overridden so that a new field is created through CreateFieldInfo, which also builds its
     * slots.
     */
    @Override
    protected IChangeInfo buildCreateChildInfo(IMFElement element, EditMFChildInfo editChildInfo) {
        return new CreateFieldInfo(element, (EditEntryUnitHelper.EditFieldInfo) editChildInfo);
    }

    @Override
    protected List<? extends IChangeInfo> computeChanges(IMFElement child, EditChildInfo editChildInfo) {
        return doComputeChanges((ISubUnit) child,
                (EditEntryUnitHelper.EditFieldInfo) editChildInfo, rootElem);
    }

    private static final List<IChangeInfo> doComputeChanges(ISubUnit field,
            EditEntryUnitHelper.EditFieldInfo editFieldInfo, IMFRootElement rootElement) {
        Assert.isNotNull(field);
        Assert.isNotNull(editFieldInfo);
        // Precondition: the field element and its dialog entry must have equal ids.
        Assert.isTrue(field.valueOf("@id").equals(editFieldInfo.getId()));
        List<IChangeInfo> res = new ArrayList<IChangeInfo>();
        if (!field.valueOf("@name").equals(editFieldInfo.getName())) {
            res.add(new ChangeAttributeInfo(field, "name", editFieldInfo.getName()));
        }
        if (!field.valueOf("@type").equals(editFieldInfo.getType())) {
            res.add(new ChangeAttributeInfo(field, "type", editFieldInfo.getType()));
        }
        if (!field.valueOf("@contentType").equals(editFieldInfo.getContentType())) {
            res.add(new ChangeAttributeInfo(field, "contentType", editFieldInfo.getContentType()));
        }
        // The boolean flags are either stored as "true" or removed by writing null. A flag counts
        // as set only when its stored text equals "true". For example, stored "false" with an
        // unchecked box gives no change, while a checked box writes "true".
        if (field.valueOf("@preloaded").equals("true") != (editFieldInfo.isPreloaded())) {
            res.add(new ChangeAttributeInfo(field, "preloaded", editFieldInfo.isPreloaded() ? "true" : null));
        }
        if (field.valueOf("@modifiable").equals("true") != (editFieldInfo.isModifiable())) {
            res.add(new ChangeAttributeInfo(field, "modifiable", editFieldInfo.isModifiable() ? "true" : null));
        }
        if (field.valueOf("@hidden").equals("true") != (editFieldInfo.isHidden())) {
            res.add(new ChangeAttributeInfo(field, "hidden", editFieldInfo.isHidden() ? "true" : null));
        }
        if (!field.valueOf("@preselectValue").equals(editFieldInfo.getPreselectValue())) {
            res.add(new ChangeAttributeInfo(field, "preselectValue", editFieldInfo.getPreselectValue()));
        }
        if (field.valueOf("@splitOutput").equals("true") != (editFieldInfo.isSplitOutput())) {
            res.add(new ChangeAttributeInfo(field, "splitOutput", editFieldInfo.isSplitOutput() ? "true" : null));
        }
        // A LinkedHashMap keeps the slots in dialog order, so its keys give the new slotOrder. If
        // an id appears twice, it keeps its first position but takes the later entry.
        Map<String, EditSlotsHelper.EditSlotInfo> editChildInfoMap = new LinkedHashMap<String, EditSlotsHelper.EditSlotInfo>();
        for (EditSlotsHelper.EditSlotInfo editSlotInfo : editFieldInfo.getSlotInfoList()) {
            editChildInfoMap.put(editSlotInfo.getId(), editSlotInfo);
        }
        // For example, dialog slots with ids s1 and s3 give slotOrder "s1 s3".
        String newChildOrderValue = StringUtils.join(editChildInfoMap.keySet(), ' ');
        String oldChildOrderValue = field.valueOf("@slotOrder");
        if (!oldChildOrderValue.equals(newChildOrderValue)) {
            res.add(new ChangeAttributeInfo(field, "slotOrder", newChildOrderValue));
        }
        // Only ids listed in the old slotOrder are candidates for removal. Ids with no matching
        // element are skipped, and the HashSet collapses an id listed twice.
        Collection<IMFElement> childrenToRemove = new HashSet<IMFElement>();
        for (String oldChildId : StringUtils.split(oldChildOrderValue)) {
            IMFElement oldChild = field.getElementById(oldChildId);
            if (oldChild != null && !editChildInfoMap.keySet().contains(oldChildId)) {
                childrenToRemove.add(oldChild);
            }
        }
        for (IMFElement childToRemove : childrenToRemove) {
            res.add(new ToggleChildInfo(childToRemove, field, false));
        }
        // Slots are handled in dialog order. A slot whose id already exists is compared attribute
        // by attribute, and any other slot is created.
        for (Map.Entry<String, EditSlotsHelper.EditSlotInfo> entry : editChildInfoMap.entrySet()) {
            IMFElement childElement = field.getElementById(entry.getKey());
            EditSlotsHelper.EditSlotInfo editSlotInfo = entry.getValue();
            if (childElement != null) {
                Assert.isTrue(childElement.valueOf("@id").equals(editSlotInfo.getId()));
                if (!childElement.valueOf("@name").equals(editSlotInfo.getName())) {
                    res.add(new ChangeAttributeInfo(childElement, "name", editSlotInfo.getName()));
                }
                if (!childElement.valueOf("@value").equals(editSlotInfo.getValue())) {
                    res.add(new ChangeAttributeInfo(childElement, "value", editSlotInfo.getValue()));
                }
                if (childElement.valueOf("@label").equals("true") != (editSlotInfo.isLabel())) {
                    res.add(new ChangeAttributeInfo(childElement, "label", editSlotInfo.isLabel() ? "true" : null));
                }
                if (childElement.valueOf("@output").equals("true") != (editSlotInfo.isOutput())) {
                    res.add(new ChangeAttributeInfo(childElement, "output", editSlotInfo.isOutput() ? "true" : null));
                }
                // Each slot's comment is normalised the same way as the field's: null and
                // blank-only text become "".
                String txt = StringUtils.defaultIfEmpty(childElement.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement) + ")"), "");
                txt = StringUtils.isWhitespace(txt) ? "" : txt;
                if (!txt.equals(editSlotInfo.getComment())) {
                    res.add(new ChangeWebMLCommentInfo(childElement, editSlotInfo.getComment(), rootElement));
                }
            } else {
                // The new slot element is created and filled now, while the changes are being
                // computed. CreateFieldInfo, by contrast, builds its field later.
                childElement = createSubUnit(editSlotInfo.subUnitType.getElementName());
                editSlotInfo.fill(childElement);
                res.add(new ToggleChildInfo(childElement, field, true));
            }
        }
        // The field's own comment is checked last, after the slot changes.
        String txt = StringUtils.defaultIfEmpty(field.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement) + ")"), "");
        txt = StringUtils.isWhitespace(txt) ? "" : txt;
        if (!txt.equals(editFieldInfo.getComment())) {
            res.add(new ChangeWebMLCommentInfo(field, editFieldInfo.getComment(), rootElement));
        }
        return res;
    }

    /**
     * Creates a generic element of the given element name through the "webml" model factory and
     * casts it to ISubUnit.
     */
    private static final ISubUnit createSubUnit(String elementName) {
        return (ISubUnit) MFRegistry.getModelFactory("webml").createGenericElement(ISubUnit.class, elementName);
    }

}
