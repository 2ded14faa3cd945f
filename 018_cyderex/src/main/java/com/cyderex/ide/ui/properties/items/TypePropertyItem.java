/*
 * Shows a read-only combo for picking either a predefined type or a model-defined SubType, and
 * writes both attributes at once. getInfo builds parallel arrays from the root element: combo
 * labels, the type value and the sub-type id for each row. refresh stores those arrays in fields
 * and selects the row matching the models' common values. The selection listener reads the same
 * fields, so refresh must run before any selection can be handled. A valid choice is sent to the
 * property section as a TypeValue under ID.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Property item for choosing a predefined type or a sub-type.
 */
public class TypePropertyItem extends AbstractPropertyItem {

	public static final String ID = TypePropertyItem.class.getSimpleName();
	private final String typeId;
	private final String subTypeId;
	/**
	 * The row-indexed arrays copied from Info by refresh; the combo listener looks up the selected
	 * row in them.
	 */
	private String[] types;
	private String[] subTypes;
	/**
	 * Row index of the separator when SubTypes exist; otherwise it equals types.length, so no row
	 * within range matches it.
	 */
	private int predefinedTypeCount;
	/**
	 * Starts empty rather than null, so every type is kept until setExcludedTypes narrows the set.
	 */
	private Set<String> excludedTypes = Collections.<String>emptySet();

	public TypePropertyItem(String labelText, String typeId, String subTypeId, int externalEditorCount) {
		super(labelText, externalEditorCount);
		this.typeId = typeId;
		this.subTypeId = subTypeId;
	}
	
	
	protected void setExcludedTypes(Set<String> excludedTypes) {
		this.excludedTypes = excludedTypes;
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		CCombo2 combo = (CCombo2) ctrl;
		// Expects at least one model; only the first model's root element is used to build the
		// combo rows, even when several models are selected.
		IMFElement aModel = models.get(0);
		Info info = getInfo(aModel.getRootElement(),excludedTypes);
		types = info.types;
		subTypes = info.subTypes;
		predefinedTypeCount = info.predefinedTypeCount;
		combo.setItems(info.comboInput);
		String type = AbstractWebMLPropertySection.getCommonValue(models, typeId);
		String subType = AbstractWebMLPropertySection.getCommonValue(models, subTypeId);
		int newIndex = -1;
		String newText = "";
		String errMsg = null;
		// A null common value on either attribute leads to the "<Different Values>" text instead
		// of a selection.
		if (type != null && subType != null) {
			if (!subType.equals("")) {
				// Rows for predefined types hold null sub-types, so this can only match a SubType
				// row; an unknown id is shown as raw text and flagged as an error.
				newIndex = ArrayUtils.indexOf(subTypes, subType);
				if (newIndex == -1) {
					newText = subType;
					errMsg = "SubType not found";
				}
			}else{
				// indexOf returns the first match, so a type that is also the type of a SubType
				// selects the predefined row. An unknown type is shown as plain text without an
				// error.
				newIndex = ArrayUtils.indexOf(types, type);
				if (newIndex == -1) {
					newText = type;
				}

			}
		}else{
			newText = "<Different Values>";
		}
		if (newIndex != -1){
			combo.select(newIndex);
		}else{
			combo.setText(newText);
		}
		// Passing null clears any error left by an earlier refresh.
		setErrorStatus(errMsg);
	}
	
	/**
	 * Returns collected data for the given IMFRootElement
	 * 
	 * @param rootElement
	 * @param excludedTypes set of excluded type
	 */
	public static final Info getInfo(IMFRootElement rootElement, Set<String> excludedTypes) {
		// SubTypes whose @type is excluded are dropped before sorting, so they never get a row.
		List<IMFElement> subTypeElems = filterSubTypes(new ArrayList<IMFElement>(rootElement.getElementsByQName("SubType")),excludedTypes);

		String[] comboInput = null;
		String[] types = null;
		String[] subTypes = null;
		int predefinedTypeCount = 0;
		
		if (!subTypeElems.isEmpty()) {
			Collections.sort(subTypeElems, WebMLTreeChildrenComparator.INSTANCE);

			String[] predefinedTypes = filterTypes(DataModelHelper.ATTR_TYPES,excludedTypes);
			predefinedTypeCount = predefinedTypes.length;
			// Layout is predefined types, one separator, then the SubTypes. With 3 predefined
			// types and 2 SubTypes the length is 3 + 1 + 2 = 6, the separator sits at index 3,
			// types[3] and subTypes[3] stay null, and subTypes[0..2] stay null too.
			String[] names = new String[predefinedTypeCount + 1 + subTypeElems.size()];
			types = new String[names.length];
			subTypes = new String[names.length];

			System.arraycopy(predefinedTypes, 0, names, 0, predefinedTypeCount);
			System.arraycopy(predefinedTypes, 0, types, 0, predefinedTypeCount);

			names[predefinedTypeCount] = "------------";
			for (int i = 0; i < subTypeElems.size(); i++) {
				names[predefinedTypeCount + i + 1] = WebMLElementLabelProvider.INSTANCE.getText(subTypeElems.get(i));
				// A SubType row stores its own @type and @id, so picking it sets both attributes.
				types[predefinedTypeCount + i + 1] = subTypeElems.get(i).valueOf("@type");
				subTypes[predefinedTypeCount + i + 1] = subTypeElems.get(i).valueOf("@id");
			}
			comboInput = names;
		} else {
			// Without SubTypes there is no separator: labels and type values are the same array,
			// and every sub-type entry is null.
			types = filterTypes(DataModelHelper.ATTR_TYPES,excludedTypes);
			predefinedTypeCount = types.length;
			subTypes = new String[predefinedTypeCount];
			comboInput = types;
		}
		return new Info(comboInput, types, subTypes, predefinedTypeCount);
	}

	/**
	 * Filter types with regards of the excluded types set
	 */
	private static String[] filterTypes(String[] types, Set<String> excludedTypes) {
		List<String> temp = new ArrayList<>(types.length);
		for(String type : types) {
			// A null excludedTypes keeps every type.
			if(excludedTypes == null || !excludedTypes.contains(type)) {
				temp.add(type);
			}
		}
		return temp.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
	
	/**
	 * Filter sub-types with regards of the excluded types set
	 */
	private static List<IMFElement> filterSubTypes(ArrayList<IMFElement> subTypes, Set<String> excludedTypes) {
		List<IMFElement> temp = new ArrayList<>();
		for(IMFElement subType : subTypes) {
			if(excludedTypes ==null || !excludedTypes.contains(subType.valueOf("@type"))) {
				temp.add(subType);
			}
		}
		return temp;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// This item creates no hyperlink button.
		return null;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY,
				propSection.getWidgetFactory());
		SelectionListener comboListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				// Rejects the separator row and any index outside the arrays. Rejected rows
				// trigger a section refresh, which puts back the combo text for the stored value.
				if(index >=0 && index < types.length && index != predefinedTypeCount){
					TypeValue value = new TypeValue(types[index],subTypes[index],typeId,subTypeId);
					propSection.valueChanged(ID,value, "Change "+getLabelText());
				}else{
					propSection.refresh();
				}
			}
		};
		combo.addSelectionListener(comboListener);
		return combo;
	}

	@Override
	public Object getValue() {
		return ((CCombo2)ctrl).getText();
	}
	
	/**
	 * Parallel arrays of the same length, indexed by combo row, plus the separator position or the
	 * predefined count.
	 */
	public static final class Info {
		public final String[] comboInput;
		public final String[] types;
		public final String[] subTypes;
		public final int predefinedTypeCount;
		
		public Info(String[] comboInput, String[] types, String[] subTypes, int predefinedTypeCount) {
			this.comboInput = comboInput;
			this.types = types;
			this.subTypes = subTypes;
			this.predefinedTypeCount = predefinedTypeCount;
		}
	}
	
	public static final class TypeValue {
		public final String newTypeValue;
		public final String newSubTypeValue;
		public final String typeAttrName;
		public final String subTypeAttrName;
		
		
		/**
		 * Private, so only this class's combo listener creates values; typeAttrName and
		 * subTypeAttrName tell the receiver which attributes to set.
		 */
		private TypeValue(String newTypeValue, String newSubTypeValue, String typeAttrName, String subTypeAttrName) {
			this.newTypeValue = newTypeValue;
			this.newSubTypeValue = newSubTypeValue;
			this.typeAttrName = typeAttrName;
			this.subTypeAttrName = subTypeAttrName;
		}
	}
}
