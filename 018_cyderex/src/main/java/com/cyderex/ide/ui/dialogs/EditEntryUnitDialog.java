/*
 * Provides a table dialog for editing the fields of an entry unit, with one row per field, built
 * on AbstractMultiEditDialog. The columns come from FieldProperty. The base dialog calls back into
 * createCellEditor, canModify, getValueToModify, modify, getColumnText and getColumnImage with a
 * row's EditFieldInfo and a Property. Each of these methods dispatches by comparing that property
 * to the enum constants by identity. Whether a row's qualified name is FIELD decides which columns
 * apply to it. Slot lists are not edited in the cell itself: SlotsCellEditor opens an
 * EditSlotsDialog for them.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper.EditFieldInfo;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper.FIELD_QUALIFIED_NAME;
import com.cyderex.ide.ui.dialogs.EditEntryUnitHelper.FieldCreationData;
import com.cyderex.ide.ui.dialogs.EditSlotsHelper.EditSlotInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EditEntryUnitDialog extends AbstractMultiEditDialog {

	/**
	 * Each constant supplies a column index, a header label, a width weight, an editable flag and
	 * a resizable flag. The indices match declaration order, which is the order createProperties
	 * adds the columns in. computeToolTipText relies on this to match a column index to SLOTS.
	 * SLOTS and COMMENT have no label and a weight of 4, so they show as narrow icon columns.
	 */
	public enum FieldProperty {
		NAME(0, "Name", 42, true, true),
		TYPE(1, "Type", 20, true, true),
		CONTENT_TYPE(2, "Content Type", 20, true, true),
		PRELOADED(3, "Preloaded", 12, true, true),
		MODIFIABLE(4, "Modifiable", 12, true, true),
		HIDDEN(5, "Hidden", 12, true, true),
		PRESELECT_VALUE(6, "Presel.Value", 18, true, true),
		SPLIT_OUTPUT(7, "Split Output", 16, true, true),
		SLOTS(8, null, 4, true, false),
		COMMENT(9, null, 4, true, false);

		public final Property property;

		private FieldProperty(int index, String name, int weight, boolean isEditable, boolean resizable) {
			// name() becomes the property key. Editable and resizable are forced false when the
			// weight is not positive. Every weight here is at least 4, so only the false resizable
			// flag of SLOTS and COMMENT has an effect.
			this.property = new Property(name(), index, name, weight, isEditable && weight > 0, resizable && weight > 0);
		}
	}

	/**
	 * The title reads "Edit <generic text>" and the message reads "<generic text>: <text>" for the
	 * unit. The last three strings are passed to the base dialog unchanged.
	 */
	public EditEntryUnitDialog(Shell shell, IUnit entryUnit) {
		super(shell, new EditEntryUnitHelper(entryUnit),
			"Edit " + WebMLElementLabelProvider.INSTANCE.getGenericText(entryUnit),
			WebMLElementLabelProvider.INSTANCE.getGenericText(entryUnit) + ": " + WebMLElementLabelProvider.INSTANCE.getText(entryUnit),
			"com.cyderex.ide.ui.EditEntryUnitDialog", "com.cyderex.ide.ui.CommentDialog", "field");
	}

	@Override
	protected List<Button> createAddButtons(Composite buttonComposite) {
		// Builds one add button per FIELD_QUALIFIED_NAME whose sub-unit type resolves under the
		// unit's qualified name. For example, unit name "a/b" with qualifiedName "x" looks up
		// "a/b/x". Kinds whose type is not found get no button.
		final IUnit entryUnit = (IUnit) getEditHelper().getElement();
		final List<Button> btns = new ArrayList<>();
		for (final FIELD_QUALIFIED_NAME fqn : FIELD_QUALIFIED_NAME.values()) {
			final ISubUnitType subUnitType = (ISubUnitType) UnitHelper.getTypeByName(entryUnit.getQName().getQualifiedName() + '/' + fqn.qualifiedName, null);
			if (subUnitType != null) {
				// The creation data is built once per button and reused on every click.
				final FieldCreationData fieldCreationData = new FieldCreationData(subUnitType);
				// The "&" marks the next character of the label as the button's mnemonic.
				final Button addButton = DialogUtils.createButton(buttonComposite, "Add &" + fqn.label);
				GridData addButtonGridData = new GridData(GridData.FILL_HORIZONTAL);
				addButtonGridData.verticalAlignment = GridData.BEGINNING;
				addButton.setLayoutData(addButtonGridData);
				// Buttons start disabled, so enabling them falls to code outside this method.
				addButton.setEnabled(false);
				addButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addRow(false, fieldCreationData);
					}
				});
				btns.add(addButton);
			}
		}
		return btns;
	}

	@Override
	protected List<Property> createProperties() {
		List<Property> properties = new ArrayList<>();
		for (FieldProperty propertyDescr : FieldProperty.values()) {
			properties.add(propertyDescr.property);
		}
		return properties;
	}

	/**
	 * Only rows backed by EditFieldInfo get a tooltip. In the slots column, the tooltip lists slot
	 * names one per line, and trim drops the trailing newline. An empty list leaves blank text, so
	 * null is returned and no tooltip appears. All other columns defer to the base dialog.
	 */
	@Override
	protected String computeToolTipText(TableItem item, TableColumn tableColumn, int columnIndex) {
		Object data = item.getData();
		if (!(data instanceof EditFieldInfo)) {
			return null;
		}

		EditFieldInfo editFieldInfo = (EditFieldInfo) data;
		if (columnIndex == FieldProperty.SLOTS.property.index) {

			StringBuffer sb = new StringBuffer();
			for (EditSlotInfo editSlotInfo : editFieldInfo.getSlotInfoList()) {
				sb.append(editSlotInfo.getName() + "\n");
			}
			String txt = sb.toString().trim();
			if (!StringUtils.isBlank(txt)) {
				return txt;
			}
		} else {
			return super.computeToolTipText(item, tableColumn, columnIndex);
		}
		return null;
	}

	/**
	 * Returns one editor per column. The TYPE combo takes its items from the helper's type info.
	 * The four boolean columns share the checkbox editor. Any property not listed gets no editor.
	 */
	@Override
	protected CellEditor createCellEditor(TableViewer viewer, Property property) {
		Table table = viewer.getTable();

		if (FieldProperty.NAME.property == property) {
			return new NameCellEditor(table);
		} else if (FieldProperty.TYPE.property == property) {
			return new DefaultComboBoxCellEditor(table, ((EditEntryUnitHelper) getEditHelper()).getTypeInfo().comboInput);
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			return new EditableCombBoxCellEditor(viewer) {

				@Override
				protected ItemsInfo getActivateData(EditChildInfo editChildInfo) {
					// The content-type choices are read per row when editing starts, from that
					// row's available content types and whether it supports content types. Rows of
					// any other class get no items.
					if (editChildInfo instanceof EditFieldInfo) {
						return new ItemsInfo(((EditFieldInfo) editChildInfo).getAvailableContentTypes(), ((EditFieldInfo) editChildInfo).supportContentTypes());
					}
					return null;
				}

			};
		} else if (FieldProperty.PRELOADED.property == property) {
			return new CheckBoxCellEditor(table, true, true);
		} else if (FieldProperty.MODIFIABLE.property == property) {
			return new CheckBoxCellEditor(table, true, true);
		} else if (FieldProperty.HIDDEN.property == property) {
			return new CheckBoxCellEditor(table, true, true);
		} else if (FieldProperty.PRESELECT_VALUE.property == property) {
			return new GenericTextCellEditor(table);
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return new CheckBoxCellEditor(table, true, true);
		} else if (FieldProperty.SLOTS.property == property) {
			return new SlotsCellEditor(viewer);
		} else if (FieldProperty.COMMENT.property == property) {
			return new CommentCellEditor(viewer, WebMLElementLabelProvider.getGenericText(IComment.class));
		} else {
			return null;
		}
	}

	@Override
	protected int getFirstEditableColumn() {
		return 0;
	}

	/**
	 * FIELD rows may edit content type, preloaded, modifiable and hidden. All other row kinds may
	 * edit preselect value and split output instead. NAME, TYPE, SLOTS and COMMENT are always
	 * editable. For a non-FIELD row, PRELOADED yields false and SPLIT_OUTPUT yields true.
	 */
	@Override
	public boolean canModify(EditChildInfo editChildInfo, Property property) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;
		// Identity comparison is sufficient because FIELD_QUALIFIED_NAME values are enum
		// constants.
		boolean isField = editFieldInfo.getQualifiedName() == FIELD_QUALIFIED_NAME.FIELD;

		if (FieldProperty.CONTENT_TYPE.property == property) {
			return isField;
		} else if (FieldProperty.PRELOADED.property == property) {
			return isField;
		} else if (FieldProperty.MODIFIABLE.property == property) {
			return isField;
		} else if (FieldProperty.HIDDEN.property == property) {
			return isField;
		} else if (FieldProperty.PRESELECT_VALUE.property == property) {
			return !isField;
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return !isField;
		}

		return true;
	}

	/**
	 * TYPE hands the editor an index into the combo input, not display text. SLOTS returns null
	 * because SlotsCellEditor reads the list itself through getOldValue.
	 */
	@Override
	public Object getValueToModify(EditChildInfo editChildInfo, Property property) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;

		if (FieldProperty.NAME.property == property) {
			return editFieldInfo.getName();
		} else if (FieldProperty.TYPE.property == property) {
			return editFieldInfo.getIndexType();
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			return editFieldInfo.getContentType();
		} else if (FieldProperty.PRELOADED.property == property) {
			return editFieldInfo.isPreloaded();
		} else if (FieldProperty.MODIFIABLE.property == property) {
			return editFieldInfo.isModifiable();
		} else if (FieldProperty.HIDDEN.property == property) {
			return editFieldInfo.isHidden();
		} else if (FieldProperty.PRESELECT_VALUE.property == property) {
			return editFieldInfo.getPreselectValue();
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return editFieldInfo.isSplitOutput();
		} else if (FieldProperty.SLOTS.property == property) {
			return null;
		} else if (FieldProperty.COMMENT.property == property) {
			return editFieldInfo.getComment();
		}

		return null;
	}

	/**
	 * Stores the edited value on the row and reports true. It reports false when a TYPE value is
	 * not an Integer or the property is unknown. The boolean columns unbox their value, so a null
	 * value there would throw a NullPointerException.
	 */
	@Override
	public boolean modify(EditChildInfo editChildInfo, Property property, Object value) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;

		if (FieldProperty.NAME.property == property) {
			String name = (String) value;
			editFieldInfo.setName(name);
		} else if (FieldProperty.TYPE.property == property) {
			if (!(value instanceof Integer)) {
				return false;
			}
			int indexType = (Integer) value;
			editFieldInfo.setIndexType(indexType);
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			String contentType = (String) value;
			editFieldInfo.setContentType(contentType);
		} else if (FieldProperty.PRELOADED.property == property) {
			boolean b = (boolean) (Boolean) value;
			editFieldInfo.setPreloaded(b);
		} else if (FieldProperty.MODIFIABLE.property == property) {
			boolean b = (boolean) (Boolean) value;
			editFieldInfo.setModifiable(b);
		} else if (FieldProperty.HIDDEN.property == property) {
			boolean b = (boolean) (Boolean) value;
			editFieldInfo.setHidden(b);
		} else if (FieldProperty.PRESELECT_VALUE.property == property) {
			String preselectValue = (String) value;
			editFieldInfo.setPreselectValue(preselectValue);
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			boolean b = (boolean) (Boolean) value;
			editFieldInfo.setSplitOutput(b);
		} else if (FieldProperty.SLOTS.property == property) {
			// This unchecked cast expects the list that SlotsCellEditor produces.
			List<EditSlotInfo> list = (List<EditSlotInfo>) value;
			editFieldInfo.setSlotInfoList(list);
		} else if (FieldProperty.COMMENT.property == property) {

			String comment = (String) value;
			editFieldInfo.setComment(comment);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * The checkbox, slots and comment columns return no text because getColumnImage draws them as
	 * icons. TYPE shows the combined type and subtype rather than the stored index.
	 */
	@Override
	public String getColumnText(EditChildInfo editChildInfo, Property property) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;

		if (FieldProperty.NAME.property == property) {
			return editFieldInfo.getName();
		} else if (FieldProperty.TYPE.property == property) {
			return editFieldInfo.getTypeAndSubType();
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			return editFieldInfo.getContentType();
		} else if (FieldProperty.PRELOADED.property == property) {
			return null;
		} else if (FieldProperty.MODIFIABLE.property == property) {
			return null;
		} else if (FieldProperty.HIDDEN.property == property) {
			return null;
		} else if (FieldProperty.PRESELECT_VALUE.property == property) {
			return editFieldInfo.getPreselectValue();
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return null;
		} else if (FieldProperty.SLOTS.property == property) {
			return null;
		} else if (FieldProperty.COMMENT.property == property) {
			return null;
		}

		return null;
	}

	/**
	 * The checkbox columns follow the same row-kind split as canModify. A column that does not
	 * apply to the row gets no image, which leaves the cell blank instead of showing an unchecked
	 * box.
	 */
	@Override
	public Image getColumnImage(EditChildInfo editChildInfo, Property property) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;
		boolean isField = editFieldInfo.getQualifiedName() == FIELD_QUALIFIED_NAME.FIELD;

		if (FieldProperty.NAME.property == property) {
			return editFieldInfo.getQualifiedName().icon;
		} else if (FieldProperty.TYPE.property == property) {
			return null;
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			return null;
		} else if (FieldProperty.PRELOADED.property == property) {
			if (!isField) {
				return null;
			}

			if (editFieldInfo.isPreloaded()) {
				return CHECKBOX_ON_IMG;
			} else {
				return CHECKBOX_OFF_IMG;
			}
		} else if (FieldProperty.MODIFIABLE.property == property) {
			if (!isField) {
				return null;
			}
			if (editFieldInfo.isModifiable()) {
				return CHECKBOX_ON_IMG;
			} else {
				return CHECKBOX_OFF_IMG;
			}
		} else if (FieldProperty.HIDDEN.property == property) {
			if (!isField) {
				return null;
			}
			if (editFieldInfo.isHidden()) {
				return CHECKBOX_ON_IMG;
			} else {
				return CHECKBOX_OFF_IMG;
			}
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			if (isField) {
				return null;
			}

			if (editFieldInfo.isSplitOutput()) {
				return CHECKBOX_ON_IMG;
			} else {
				return CHECKBOX_OFF_IMG;
			}
		} else if (FieldProperty.SLOTS.property == property) {
			// Reuses canModify so that the slots icon disappears whenever the column is read-only
			// for the row.
			if (!canModify(editChildInfo, property)) {
				return null;
			}
			// The enabled icon shows when at least one slot exists, and the dimmed icon shows
			// otherwise.
			if (!editFieldInfo.getSlotInfoList().isEmpty()) {
				return WebMLImages.get(WebMLImages.Key.EDIT_SLOTS);
			}
			return WebMLImages.get(WebMLImages.Key.EDIT_SLOTS_DIS);
		} else if (FieldProperty.COMMENT.property == property) {
			// isEmpty treats null and "" alike, so both show the dimmed comment icon.
			if (!StringUtils.isEmpty(editFieldInfo.getComment())) {
				return MFImages.get(MFImages.Key.COMMENT_VALUE);
			}
			return MFImages.get(MFImages.Key.COMMENT_VALUE_DIS);
		}

		return null;
	}

	/**
	 * A button-style editor for a row's slot list. getOldValue supplies the current list, and
	 * getNewValue opens EditSlotsDialog to produce the replacement. The values field holds the
	 * editor's own copy of the list.
	 */
	protected final class SlotsCellEditor extends AbstractActionButtonCellEditor {

		private List<EditSlotInfo> values;

		public SlotsCellEditor(TableViewer viewer) {
			super(viewer);
		}

		@Override
		protected Object getOldValue(EditChildInfo editChildInfo) {
			return ((EditFieldInfo) editChildInfo).getSlotInfoList();
		}

		@Override
		protected Object getNewValue(Object oldValue) {
			EditFieldInfo editFieldInfo = (EditFieldInfo) getSingleEditChildInfo(getViewer());
			EditSlotsDialog dialog = new EditSlotsDialog(Workbenches.getActiveShell(), editFieldInfo);
			if (dialog.open() == Dialog.OK) {
				// Every element of the result is cast to EditSlotInfo, so any other element type
				// would throw a ClassCastException.
				Object[] res = dialog.getResult();
				if (res != null) {
					List<EditSlotInfo> slotInfo = new ArrayList<>();
					for (Object obj : res) {
						slotInfo.add((EditSlotInfo) obj);
					}
					return slotInfo;
				}
			}
			// Reached when the dialog is cancelled or returns no result.
			return null;
		}

		/**
		 * Creates the list lazily so that doGetValue and doSetValue never see null.
		 */
		private List<EditSlotInfo> getValues() {
			if (values == null)
				values = new ArrayList<>();
			return values;
		}

		@Override
		protected Object doGetValue() {
			// Returns a copy wrapped as unmodifiable, so callers cannot alter the editor's list
			// and later calls to doSetValue do not change a list already handed out.
			return Collections.unmodifiableList(new ArrayList<>(getValues()));
		}

		@Override
		protected void doSetValue(Object value) {
			// Only a List or null is accepted. Null leaves the editor holding an empty list.
			Assert.isTrue(value instanceof List || value == null);
			// The list is cleared first so that a new value replaces the old slots rather than
			// being appended to them.
			getValues().clear();
			if (value instanceof List) {
				getValues().addAll((List) value);
			}
		}
	}
}
