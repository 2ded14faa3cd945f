/*
 * Supplies the slot table's rows for one entry field and turns edited rows back into model
 * elements. It keeps the field info and the root model element. Existing slots come from the
 * field's slot info list, and new ones are built from SlotCreationData. EditSlotInfo is an inner
 * class: it reads the enclosing field info to force the label and output flags for FIELD elements,
 * and the root element to resolve comments and reserve ids. A new row's id is added to the entry
 * helper's generated-id set, so rows added one after another in the same edit get distinct ids.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper.EditFieldInfo;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditSlotsHelper implements AbstractMultiEditDialog.Helper {

    /**
     * Returned by getElement, which is how the dialog reads the field's qualified name and
     * sub-unit type.
     */
    private final EditFieldInfo editFieldInfo;
    private final IMFRootElement rootElement;

    public EditSlotsHelper(EditFieldInfo editFieldInfo_, IMFRootElement rootElement_) {
        this.editFieldInfo = editFieldInfo_;
        this.rootElement = rootElement_;
    }

    @Override
    public Object getElement() {
        return editFieldInfo;
    }

    @Override
    public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
        List<EditSlotInfo> list = new ArrayList<EditSlotInfo>();
        list.addAll(editFieldInfo.getSlotInfoList());
        return list;
    }

    @Override
    public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data) {
        if (data == null) {
            return null;
        }
        SlotCreationData slotCreationData = (SlotCreationData) data;
        return new EditSlotInfo(null, slotCreationData.subUnitType);
    }

    @Override
    public void inputChanged(List oldInput, List newInput) {}

    public static final class SlotCreationData {

        public final ISubUnitType subUnitType;

        public SlotCreationData(ISubUnitType subUnitType_) {
            subUnitType = subUnitType_;
        }
    }

    /**
     * Holds one slot's editable values. fill later writes them onto a newly created slot element.
     */
    public final class EditSlotInfo implements AbstractEditChildrenCommand.EditMFChildInfo {

        private final String id;

        private String name;
        private String value;
        private boolean label;
        private boolean output;
        private String comment;

        public final ISubUnitType subUnitType;

        /**
         * Java requires the this() call to come first, so the sub-unit type is looked up from the
         * slot before the slot is asserted to be non-null.
         */
        public EditSlotInfo(ISubUnit slot_) {
            this(slot_, UnitHelper.getSubUnitType(slot_));
            Assert.isNotNull(slot_);
        }

        private EditSlotInfo(ISubUnit slot_, ISubUnitType subUnitType_) {
            Assert.isNotNull(subUnitType_);
            subUnitType = subUnitType_;
            if (slot_ != null) {
                id = slot_.valueOf("@id");
                name = slot_.valueOf("@name");
                value = slot_.valueOf("@value");
                label = "true".equals(slot_.valueOf("@label"));
                output = "true".equals(slot_.valueOf("@output"));
                // The slot's comment is read as the string value of the comment provider's XPath,
                // and empty or whitespace-only text is stored as "".
                String txt = StringUtils.defaultIfEmpty(slot_.valueOf("string("
                        + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement)
                        + ")"), "");
                txt = StringUtils.isWhitespace(txt) ? "" : txt;
                comment = txt;
            } else {
                // new slot: reserve a fresh id not yet used in the model or by other new slots
                Set<String> generatedSlotIdSet = editFieldInfo.getEditEntryUnitHelper().getGeneratedSlotIdSet();
                // The returned pair holds the id and its number. The id is added to the shared set
                // at once, so the next new row cannot get the same id. If the number is 3, the
                // name is the type's name prefix followed by "3".
                Pair<String, Integer> id_ = rootElement.getIdProvider().getFirstFreeId(
                        editFieldInfo.getId(), subUnitType_.getIdPrefix(), generatedSlotIdSet, false);
                id = id_.first;
                generatedSlotIdSet.add(id);
                name = subUnitType_.getNamePrefix() + id_.second;
                value = "";
                // New slots start with label and output on, an empty value and no comment.
                label = true;
                output = true;
                comment = "";
            }
        }

        @Override
        public boolean isReserved() {
            return false;
        }

        @Override
        public String getId() {
            return StringUtils.defaultString(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof EditSlotInfo)) {
                return false;
            }
            EditSlotInfo editSlotInfo = (EditSlotInfo) obj;
            if (!ObjectUtils.equals(getId(), editSlotInfo.getId())) {
                return false;
            }
            if (!ObjectUtils.equals(getName(), editSlotInfo.getName())) {
                return false;
            }
            if (!ObjectUtils.equals(getValue(), editSlotInfo.getValue())) {
                return false;
            }
            if (isLabel() != editSlotInfo.isLabel()) {
                return false;
            }
            if (isOutput() != editSlotInfo.isOutput()) {
                return false;
            }
            if (!ObjectUtils.equals(getComment(), editSlotInfo.getComment())) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "   id='" + id + "'   name='"
                    + getName()
                    + "'   comment='" + getComment() + "'";
        }

        public String getName() {
            return StringUtils.defaultString(name);
        }

        public String getValue() {
            return value;
        }

        /**
         * For a FIELD this returns true whatever setLabel stored; isOutput below follows the same
         * rule.
         */
        public boolean isLabel() {
            if (editFieldInfo.qualifiedName == EditEntryUnitHelper.FIELD_QUALIFIED_NAME.FIELD) {
                return true;
            }
            return label;
        }

        public boolean isOutput() {
            if (editFieldInfo.qualifiedName == EditEntryUnitHelper.FIELD_QUALIFIED_NAME.FIELD) {
                return true;
            }
            return output;
        }

        public String getComment() {
            return StringUtils.defaultString(comment);
        }

        public void setName(String name_) {
            name = StringUtils.defaultString(name_);
        }

        public void setValue(String value_) {
            value = value_;
        }

        public void setLabel(boolean label_) {
            label = label_;
        }

        public void setOutput(boolean output_) {
            output = output_;
        }

        public void setComment(String comment_) {
            comment = StringUtils.defaultString(comment_);
        }

        @Override
        public void fill(Object newElem_) {
            ISubUnit newSlot = (ISubUnit) newElem_;
            MFElement elem = (MFElement) newSlot;
            if (!StringUtils.isEmpty(getId())) {
                elem.setAttribute("id", getId());
            }
            if (!StringUtils.isEmpty(getName())) {
                elem.setAttribute("name", getName());
            }
            if (!StringUtils.isEmpty(getValue())) {
                elem.setAttribute("value", getValue());
            }
            elem.setAttribute("label", isLabel() ? "true" : null);
            elem.setAttribute("output", isOutput() ? "true" : null);
            if (!StringUtils.isEmpty(getComment())) {
                MFElement commentNode = (MFElement) WebMLCommentProvider.INSTANCE.createNewGraphicalComment(elem, rootElement).elementToAdd;
                commentNode.setText(getComment());
                elem.addChild(commentNode, null);
            }
        }
    }
}
