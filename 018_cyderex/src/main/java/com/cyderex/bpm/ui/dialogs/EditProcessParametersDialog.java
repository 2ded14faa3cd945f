/*
 * Shows a process's parameters as editable table rows, one EditParameterInfo per row from an
 * EditProcessParametersHelper built on the process, with one column per ParameterProperty
 * constant. Each per-cell override (canModify, getValueToModify, modify, getColumnText,
 * getColumnImage, getForegroundColor) picks its column by comparing Property instances by
 * reference. Combo columns trade integer indices, and the two policy combos turn an index into a
 * boolean through the MULTIPLE_*_INDEX constants. Edits cascade: a new type clears the business
 * object reference, and picking a business object resets the selection policy and case values. Two
 * button cell editors open secondary dialogs and return null when nothing changed.
 */
package com.cyderex.bpm.ui.dialogs;

import static com.cyderex.bpm.core.operations.ParameterClipboardHandler.EDIT_POLICY_VALUES;
import static com.cyderex.bpm.core.operations.ParameterClipboardHandler.SELECTION_POLICY_VALUES;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.BO_LABEL;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.BO_REF;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.CASEVALUES;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.COMMENT;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.EDIT_POLICY;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.NAME;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.SELECTION_POLICY;
import static com.cyderex.bpm.ui.dialogs.EditProcessParametersDialog.ParameterProperty.TYPE;

import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.EditProcessParametersHelper.EditParameterInfo;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.mf.ui.dialogs.DynamicListSelectionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EditProcessParametersDialog extends AbstractMultiEditDialog {

	/**
	 * Each constant builds one Property from its name, column index, heading, width, editable flag
	 * and resizable flag. The index follows declaration order, 0 to 7. The three constants with a
	 * null heading and width 4 are the columns that show only an image in getColumnImage.
	 */
	public enum ParameterProperty {
		NAME(0, "Name", 42, true, true),
		
		TYPE(1, "Type", 25, true, true),
		
		CASEVALUES(2, null, 4, true, false),
		
		SELECTION_POLICY(3, "Selection Policy", 20, true, true),
		
		BO_LABEL(4, "Business Object", 26, false, true), 
		BO_REF(5, null, 4, true, false),
		
		EDIT_POLICY(6, "Edit Policy", 20, true, true),
		
		COMMENT(7, null , 4, true, false);
		
		/**
		 * Every dispatch method compares against this exact instance with ==, so an equal but
		 * separately built Property would match no column.
		 */
		public final Property property;
		
		ParameterProperty(
				int index, String heading, int w, boolean editable, boolean resizable) {
			property = new Property(
				name(), index, heading, w, editable, resizable);
		}
	}
	
	/**
	 * Position of "multiple" in the values array, or -1 if the array lacks it; in that case no
	 * combo index equals it and every modify stores single.
	 */
	private final static int MULTIPLE_SELECTION_INDEX = ArrayUtils.indexOf(SELECTION_POLICY_VALUES, "multiple");
	private final static int MULTIPLE_EDIT_INDEX = ArrayUtils.indexOf(EDIT_POLICY_VALUES, "multiple");

	/**
	 * The dialog message joins the process's generic label and its own label with ": ".
	 */
	public EditProcessParametersDialog(Shell parent, IProcess process) {
		super(parent, new EditProcessParametersHelper(process), "Process Parameters",
				BPMElementLabelProvider.INSTANCE.getGenericText(process) + ": " +
					BPMElementLabelProvider.INSTANCE.getText(process),
				"com.cyderex.bpm.ui.ProcessParametersDialog",
				"com.cyderex.bpm.ui.AnalystNotesDialog",
				"parameter");
	}

	@Override
	protected List<Property> createProperties() {
		List<Property> properties = new ArrayList<Property>();
		// values() returns the constants in declaration order, so list position matches each
		// Property's index.
		for(ParameterProperty propertyDescr : ParameterProperty.values()) {
			properties.add(propertyDescr.property);
		}
		return properties;
	}
	
	@Override
	protected String computeToolTipText(TableItem item, TableColumn tableColumn, int columnIndex) {
		Object data = item.getData();
		if(!(data instanceof EditParameterInfo)) {
			return null;
		}
		EditParameterInfo editParameterInfo = (EditParameterInfo)data;
		if(columnIndex == ParameterProperty.CASEVALUES.property.index) {
			String txt = StringUtils.join(editParameterInfo.getCaseValues(), "\n");
			if(!StringUtils.isBlank(txt)) {
				return txt;
			}
			return null;
		}
		return super.computeToolTipText(item, tableColumn, columnIndex);
	}
	
	@Override
	protected CellEditor createCellEditor(TableViewer viewer, Property property) {
		Table table = viewer.getTable();
		if(NAME.property == property) {
			return new NameCellEditor(table);
		}
		if(TYPE.property == property) {
			return new DefaultComboBoxCellEditor(table, ((EditProcessParametersHelper)getEditHelper()).getTypes());
		}
		if(CASEVALUES.property == property) {
			return new CaseValuesCellEditor(viewer);
		}
		if(SELECTION_POLICY.property == property) {
			return new DefaultComboBoxCellEditor(table, SELECTION_POLICY_VALUES);
		}
		if(BO_LABEL.property == property) {
			return new NameCellEditor(table);
		}
		if(BO_REF.property == property) {
			return new BOCellEditor(viewer);
		}
		if(EDIT_POLICY.property == property) {
			return new DefaultComboBoxCellEditor(table, EDIT_POLICY_VALUES);
		}
		if(COMMENT.property == property) {
			return new CommentCellEditor(viewer, BPMElementLabelProvider.getGenericText(IAnalystNotes.class));
		}
		return null;
	}

	@Override
	protected int getFirstEditableColumn() {
		// Column 0 is NAME.
		return 0;
	}

	@Override
	public boolean canModify(EditChildInfo editChildInfo, Property property) {
		EditParameterInfo editParameterInfo = (EditParameterInfo)editChildInfo;
		if(BO_LABEL.property == property) {
			return false;
		}
		if(CASEVALUES.property == property) {
			if(!editParameterInfo.getType().equals("boolean") &&
					StringUtils.isEmpty(editParameterInfo.getBusinessObjectUUIDRef())) {
				return true;
			}
			return false;
		}
		if(SELECTION_POLICY.property == property) {
			return editParameterInfo.canHaveSelectionPolicy();
		}
		if(EDIT_POLICY.property == property) {
			return editParameterInfo.canHaveEditPolicy();
		}
		return true;
	}
	
	@Override
	public Object getValueToModify(EditChildInfo editChildInfo, Property property) {
		EditParameterInfo editParameterInfo = (EditParameterInfo)editChildInfo;
		if(NAME.property == property) {
			return editParameterInfo.getName();
		}
		if(TYPE.property == property) {
			return editParameterInfo.getIndexType();
		}
		if(CASEVALUES.property == property) {
			return null;
		}
		if(SELECTION_POLICY.property == property) {
			return editParameterInfo.isMultipleSelectionPolicy() ? MULTIPLE_SELECTION_INDEX : 0;
		}
		if(BO_LABEL.property == property) {
			return null;
		}
		if(BO_REF.property == property) {
			return null;
		}
		if(EDIT_POLICY.property == property) {
			return editParameterInfo.isMultipleEditPolicy() ? MULTIPLE_EDIT_INDEX : 0;
		}
		if(COMMENT.property == property) {
			return editParameterInfo.getComment();
		}
		return null;
	}

	@Override
	public boolean modify(EditChildInfo editChildInfo, Property property, Object value) {
		EditParameterInfo editParameterInfo = (EditParameterInfo)editChildInfo;
		if(NAME.property == property) {
			String name = (String)value;
			editParameterInfo.setName(name);
			return true;
		}
		if(TYPE.property == property) {
			if(!(value instanceof Integer)) {
				return false;
			}
			Integer indexType = (Integer) value;
			editParameterInfo.setIndexType(indexType);
			// A new type drops any business object link, which brings the TYPE text back and, for
			// a non-boolean type, makes case values editable again.
			editParameterInfo.setBusinessObjectUUIDRef(null);
			return true;
		}
		if(CASEVALUES.property == property) {
			@SuppressWarnings("unchecked")
			List<String> values = (List<String>)value;
			editParameterInfo.setCaseValues(values);
			return true;
		}
		if(SELECTION_POLICY.property == property) {
			if(!(value instanceof Integer)) {
				return false;
			}
			Integer indexType = (Integer) value;
			// Only the exact multiple index sets multiple; 0 or any other index means single.
			editParameterInfo.setMultipleSelectionPolicy(indexType == MULTIPLE_SELECTION_INDEX);
			return true;
		}
		if(BO_REF.property == property) {
			String businessObjectUUIDRef = (String)value;
			editParameterInfo.setBusinessObjectUUIDRef(businessObjectUUIDRef);
			// Linking a business object forces single selection and empty case values, matching
			// canModify, which locks case values while a reference is set.
			editParameterInfo.setMultipleSelectionPolicy(false);
			editParameterInfo.setCaseValues(new ArrayList<String>());
			return true;
		}
		if(EDIT_POLICY.property == property) {
			if(!(value instanceof Integer)) {
				return false;
			}
			Integer indexType = (Integer)value;
			editParameterInfo.setMultipleEditPolicy(indexType == MULTIPLE_EDIT_INDEX);
			return true;
		}
		if(COMMENT.property == property) {
			String comment = (String)value;
			editParameterInfo.setComment(comment);
			return true;
		}
		
		return false;
	}

	@Override
	public Color getForegroundColor(EditChildInfo editChildInfo, Property property) {
		if(BO_LABEL.property== property) {
			///////////////////////////////////////////////////////
			// Verifico se la businessobject contiene un riferimento
			// ad un file di dataobject esistente nel progetto.
			///////////////////////////////////////////////////////
			String referencedItem = ((EditParameterInfo)editChildInfo).getBusinessObjectUUIDRef();
			if(StringUtils.isNotBlank(referencedItem)){
				try {
					Assert.isNotNull(BOHelper.findBOFile(referencedItem, false));
				} catch (Throwable e) {
					return ColorConstants.red;
				}
			}
			return ColorConstants.lightGray;
		}
		return super.getForegroundColor(editChildInfo, property);
	}
	
	@Override
	public String getColumnText(EditChildInfo editChildInfo, Property property) {
		EditParameterInfo editParameterInfo = (EditParameterInfo)editChildInfo;
		if(NAME.property == property) {
			return editParameterInfo.getName();
		}
		if(TYPE.property == property) {
			if(StringUtils.isNotEmpty(editParameterInfo.getBusinessObjectUUIDRef())) {
				return null;
			}
			return editParameterInfo.getType();
		}
		if(CASEVALUES.property == property) {
			return null;
		}
		if(SELECTION_POLICY.property == property) {
			if(!canModify(editChildInfo, property)) {
				return "";
			}
			return editParameterInfo.isMultipleSelectionPolicy() ?
					SELECTION_POLICY_VALUES[1] : SELECTION_POLICY_VALUES[0];
		}
		if(BO_LABEL.property == property) {
			if(StringUtils.isNotEmpty(editParameterInfo.getBusinessObjectUUIDRef())) {
				return StringUtils.defaultString(editParameterInfo.getBusinessObjectLabel());
			}
			return null;
		}
		if(BO_REF.property == property) {
			return null;
		}
		if(EDIT_POLICY.property == property) {
			if(!canModify(editChildInfo, property)) {
				return "";
			}
			return editParameterInfo.isMultipleEditPolicy() ?
					EDIT_POLICY_VALUES[1] : EDIT_POLICY_VALUES[0];
		}
		if(COMMENT.property == property) {
			return null;
		}
		return null;
	}

	@Override
	public Image getColumnImage(EditChildInfo editChildInfo, Property property) {
		EditParameterInfo editParameterInfo = (EditParameterInfo)editChildInfo;
		if(NAME.property == property) {
			return BPMImages.get(BPMImages.Key.PARAMETER);
		}
		if(TYPE.property == property) {
			return null;
		}
		if(CASEVALUES.property == property) {
			if(!canModify(editChildInfo, property)) {
				return null;
			}
			if(!editParameterInfo.getCaseValues().isEmpty()) {
				return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE);
			} else {
				return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE_DIS);
			}
		}
		if(SELECTION_POLICY.property == property) {
			return null;
		}
		if(BO_LABEL.property == property) {
			return null;
		}
		if(BO_REF.property == property) {
			return BPMImages.get(BPMImages.Key.BUSINESS_OBJECT);
		}
		if(EDIT_POLICY.property == property) {
			return null;
		}
		if(COMMENT.property == property) {
			if(!StringUtils.isEmpty(editParameterInfo.getComment())) {
				return MFImages.get(MFImages.Key.COMMENT_VALUE);
			} else {
				return MFImages.get(MFImages.Key.COMMENT_VALUE_DIS);
			}
		}
		return null;
	}
	
	/**
	 * Keeps the current reference as a non-null string; doGetValue returns "" when nothing is set.
	 */
	protected final class BOCellEditor extends AbstractActionButtonCellEditor {
		
		private String currenBORef;
		
		public BOCellEditor(TableViewer viewer) {
			super(viewer);
		}

		@Override
		protected Object getOldValue(EditChildInfo editChildInfo) {
			return ((EditParameterInfo)editChildInfo).getBusinessObjectUUIDRef();
		}
		
		@Override
		protected Object getNewValue(Object oldValue) {
			// The chooser opens with the old reference passed in. A blank result or the same
			// reference yields null, meaning nothing changed.
			String newRef = BOSelectionDialog.chooseBusinessObject(MFUIPlugin.getActiveWorkbenchShell(), null, (String)oldValue);
			if(StringUtils.isBlank(newRef)) {
				return null;
			}
			if(newRef.equals(oldValue)) {
				return null;
			}
			return newRef;
		}

		@Override
		protected Object doGetValue() {
			return StringUtils.defaultString(currenBORef);
		}

		@Override
		protected void doSetValue(Object value) {
			// Accepts only a String or null, and stores null as "".
			Assert.isTrue(value instanceof String || value == null);
			currenBORef = StringUtils.defaultString((String)value);
		}
	}

	/**
	 * Holds a private list that doSetValue refills. getNewValue edits a copy of the row's values,
	 * so a cancelled dialog leaves the row untouched.
	 */
	protected final class CaseValuesCellEditor extends AbstractActionButtonCellEditor {
		
		private List<String> values;
		
		public CaseValuesCellEditor(TableViewer viewer) {
			super(viewer);
		}

		@Override
		protected Object getOldValue(EditChildInfo editChildInfo) {
			return ((EditParameterInfo)editChildInfo).getCaseValues();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object getNewValue(Object oldValue) {
			// A missing or non-List old value starts the dialog with an empty list.
			List<String> oldValues = new ArrayList<String>();
			if(oldValue instanceof List) {
				oldValues.addAll((List<String>)oldValue);
			}
			DynamicListSelectionDialog selDialog = new DynamicListSelectionDialog(
					MFUIPlugin.getActiveWorkbenchShell(), oldValues);
			selDialog.setHelpContextId("com.cyderex.bpm.ui.CaseValueDialog");
			selDialog.setLabelProvider(BPMElementLabelProvider.INSTANCE);
			selDialog.setTitle("Case Values");
			selDialog.setDescription("Edit the items:");
			if(selDialog.open() == Dialog.OK) {
				List<Object> newValues = Arrays.asList(selDialog.getResult());
				// List equality checks order, so ["A","B"] against ["B","A"] counts as a change
				// and is returned.
				if(newValues != null && !newValues.equals(oldValues)) {
					return newValues;
				}
			}
			return null;
		}
		/**
		 * Created on first use so doSetValue and doGetValue never see null.
		 */
		private List<String> getValues() {
			if(values == null) {
				values = new ArrayList<String>();
			}
			return values;
		}

		@Override
		protected Object doGetValue() {
			// Returns a read-only snapshot, so a later clear in doSetValue does not change a list
			// already handed out.
			return Collections.unmodifiableList(new ArrayList<String>(getValues()));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void doSetValue(Object value) {
			Assert.isTrue(value instanceof List || value == null);
			// Replaces the contents rather than appending; a null value leaves the list empty.
			getValues().clear();
			if(value instanceof List) {
				getValues().addAll((List<String>)value);
			}
		}
	}
	
}
