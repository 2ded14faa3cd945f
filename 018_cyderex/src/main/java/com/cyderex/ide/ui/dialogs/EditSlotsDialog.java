/*
 * Builds a table dialog where each row is one slot of an entry field and the columns are the five
 * SlotProperty values: name, value, label, output and comment. The rows, and the field they belong
 * to, come from the helper passed to the base class, and every override casts that helper's
 * element to EditFieldInfo and each row to EditSlotInfo. Each per-column method finds its column
 * by comparing the Property reference against the enum's instances. When the field's qualified
 * name is FIELD, the label and output columns are locked and drawn with disabled checkbox images.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFImages.Key;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper.EditFieldInfo;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper.FIELD_QUALIFIED_NAME;
import com.cyderex.ide.ui.dialogs.EditSlotsHelper.EditSlotInfo;
import com.cyderex.ide.ui.dialogs.EditSlotsHelper.SlotCreationData;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class EditSlotsDialog extends AbstractMultiEditDialog {

    /**
     * Each constant builds its Property once, when the enum is initialized. Columns are later
     * matched by reference to these instances, so a column must be given exactly the object held
     * here and not an equal copy. Declaration order matches the indexes 0 to 4, and
     * createProperties adds the columns in that order.
     */
    public enum SlotProperty {

        NAME(0, "Name", 32, true, true),
        VALUE(1, "Value", 20, true, true),
        LABEL(2, "Label", 16, true, true),
        OUTPUT(3, "Output", 16, true, true),
        COMMENT(4, null, 4, true, false);

        public final Property property;

        SlotProperty(int index_, String description_, int columnWeight_,
                boolean resizable_, boolean fixedInitialSize_) {
            property = new Property(name(), index_, description_, columnWeight_,
                    resizable_, fixedInitialSize_);
        }
    }

    /**
     * The title becomes "Edit <label>" and the message "<label>: <label>: <field name>" is
     * avoided; it is "<label>: <field name>", both built from the field's qualified name label.
     */
    public EditSlotsDialog(Shell parentShell_, EditFieldInfo editFieldInfo_) {
        super(parentShell_, editFieldInfo_.editSlotsHelper, "Edit " + editFieldInfo_.qualifiedName.label, editFieldInfo_.qualifiedName.label + ": " + editFieldInfo_.getName(),
                "com.cyderex.ide.ui.EditSlotsDialog", "com.cyderex.ide.ui.CommentDialog", "slot"
        );
    }

    @Override
    protected List<Button> createAddButtons(Composite addButtonsComposite_) {
        List<Button> buttons = new ArrayList<Button>();
        Button addButton = DialogUtils.createButton(addButtonsComposite_, "&Add");
        GridData addButtonGridData = new GridData(GridData.FILL_HORIZONTAL);
        addButtonGridData.verticalAlignment = GridData.BEGINNING;
        addButton.setLayoutData(addButtonGridData);
        addButton.setEnabled(false);
        addButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e_) {
                // Looks up the "Slot" sub-unit type under the field's sub-unit type and wraps it
                // in SlotCreationData, which is the data type
                // EditSlotsHelper.createNewEditChildInfo casts to when it builds a new row.
                EditFieldInfo editFieldInfo = (EditFieldInfo) getEditHelper().getElement();
                ISubUnitType subUnitType = editFieldInfo.getSubUnitType().getSubUnitType("Slot");
                SlotCreationData slotCreationData = new SlotCreationData(subUnitType);
                addRow(false, slotCreationData);
            }
        });
        buttons.add(addButton);
        return buttons;
    }

    @Override
    protected int getVisibleRowsCount() {
        return 8;
    }

    @Override
    protected List<Property> createProperties() {
        List<Property> properties = new ArrayList<Property>();
        for (SlotProperty propertyDescr : SlotProperty.values()) {
            properties.add(propertyDescr.property);
        }
        return properties;
    }

    @Override
    protected CellEditor createCellEditor(TableViewer tableViewer_,
            Property property_) {
        Table table = tableViewer_.getTable();
        if (SlotProperty.NAME.property == property_) {
            return new NameCellEditor(table);
        }
        if (SlotProperty.VALUE.property == property_) {
            return new GenericTextCellEditor(table);
        }
        if (SlotProperty.LABEL.property == property_) {
            return new CheckBoxCellEditor(table, true, true);
        }
        if (SlotProperty.OUTPUT.property == property_) {
            return new CheckBoxCellEditor(table, true, true);
        }
        if (SlotProperty.COMMENT.property == property_) {
            return new CommentCellEditor(
                    tableViewer_,
                    WebMLElementLabelProvider.getGenericText(IComment.class)
            );
        }
        return null;
    }

    @Override
    protected int getFirstEditableColumn() {
        return 0;
    }

    @Override
    public boolean canModify(EditChildInfo editChildInfo_, Property property_) {
        EditFieldInfo editFieldInfo = (EditFieldInfo) getEditHelper().getElement();
        boolean isField = editFieldInfo.qualifiedName == FIELD_QUALIFIED_NAME.FIELD;
        if (SlotProperty.LABEL.property == property_) {
            return !isField;
        }
        if (SlotProperty.OUTPUT.property == property_) {
            return !isField;
        }
        return true;
    }

    @Override
    public Object getValueToModify(EditChildInfo editChildInfo_,
            Property property_) {
        EditSlotInfo editSlotInfo = (EditSlotInfo) editChildInfo_;
        if (SlotProperty.NAME.property == property_) {
            return editSlotInfo.getName();
        }
        if (SlotProperty.VALUE.property == property_) {
            return editSlotInfo.getValue();
        }
        if (SlotProperty.LABEL.property == property_) {
            return editSlotInfo.isLabel();
        }
        if (SlotProperty.OUTPUT.property == property_) {
            return editSlotInfo.isOutput();
        }
        if (SlotProperty.COMMENT.property == property_) {
            // The comment editor gets the stored comment.
            return editSlotInfo.getComment();
        }
        return null;
    }

    @Override
    public boolean modify(EditChildInfo editChildInfo_, Property property_,
            Object value_) {
        EditSlotInfo editSlotInfo = (EditSlotInfo) editChildInfo_;
        if (SlotProperty.NAME.property == property_) {
            String name = (String) value_;
            editSlotInfo.setName(name);
        } else if (SlotProperty.VALUE.property == property_) {
            editSlotInfo.setValue((String) value_);
        } else if (SlotProperty.LABEL.property == property_) {
            boolean labelValue = (Boolean) value_;
            editSlotInfo.setLabel(labelValue);
        } else if (SlotProperty.OUTPUT.property == property_) {
            boolean outputValue = (Boolean) value_;
            editSlotInfo.setOutput(outputValue);
        } else if (SlotProperty.COMMENT.property == property_) {
            String comment = (String) value_;
            editSlotInfo.setComment(comment);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String getColumnText(EditChildInfo editChildInfo_, Property property_) {
        EditSlotInfo editSlotInfo = (EditSlotInfo) editChildInfo_;
        if (SlotProperty.NAME.property == property_) {
            return editSlotInfo.getName();
        }
        if (SlotProperty.VALUE.property == property_) {
            return editSlotInfo.getValue();
        }
        if (SlotProperty.LABEL.property == property_) {
            return null;
        }
        if (SlotProperty.OUTPUT.property == property_) {
            return null;
        }
        if (SlotProperty.COMMENT.property == property_) {
            return null;
        }
        return null;
    }

    @Override
    public Image getColumnImage(EditChildInfo editChildInfo_, Property property_) {
        EditSlotInfo editSlotInfo = (EditSlotInfo) editChildInfo_;
        if (SlotProperty.NAME.property == property_) {
            return editSlotInfo.subUnitType.getIcon();
        }
        if (SlotProperty.LABEL.property == property_) {
            // Four images are possible, chosen by editability and state. For example, a FIELD row
            // cannot be modified and isLabel reports true, so it shows CHECKBOX_ON_DIS_IMG.
            if (!canModify(editChildInfo_, property_)) {
                if (editSlotInfo.isLabel()) {
                    return CHECKBOX_ON_DIS_IMG;
                } else {
                    return CHECKBOX_OFF_DIS_IMG;
                }
            } else {
                if (editSlotInfo.isLabel()) {
                    return CHECKBOX_ON_IMG;
                } else {
                    return CHECKBOX_OFF_IMG;
                }
            }
        }
        if (SlotProperty.OUTPUT.property == property_) {
            if (!canModify(editChildInfo_, property_)) {
                if (editSlotInfo.isOutput()) {
                    return CHECKBOX_ON_DIS_IMG;
                } else {
                    return CHECKBOX_OFF_DIS_IMG;
                }
            } else {
                if (editSlotInfo.isOutput()) {
                    return CHECKBOX_ON_IMG;
                } else {
                    return CHECKBOX_OFF_IMG;
                }
            }
        }
        if (SlotProperty.COMMENT.property == property_) {
            // The stored comment is never null because of defaultString, so this test only tells
            // an empty comment from a filled one.
            if (!StringUtils.isEmpty(editSlotInfo.getComment())) {
                return MFImages.get(Key.COMMENT_VALUE);
            } else {
                return MFImages.get(Key.COMMENT_VALUE_DIS);
            }
        }
        return null;
    }
}
