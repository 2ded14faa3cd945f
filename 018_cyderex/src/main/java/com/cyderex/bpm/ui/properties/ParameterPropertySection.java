/*
 * Property section for a process parameter. createControls builds id, name, a type combo, a
 * case-value list, selection and edit policy radios, and a business-object reference in one grid.
 * refresh pushes the parameter into each item and derives which items are enabled. A business
 * object on the parameter disables the type combo and case values and enables the edit policy. A
 * boolean type disables both case values and selection policy.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.ui.properties.items.BORefPropertyItem;
import com.cyderex.bpm.ui.properties.items.IdListPropertyItem;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.RadioPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ParameterPropertySection extends AbstractBPMPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem typeItem;
	private IdListPropertyItem caseValues;
	private RadioPropertyItem selectionPolicy;
	/**
	 * Help context id passed to the case-value list for its dialog.
	 */
	public static final String CASEVALUE_DIALOG_HELP_ID = "com.cyderex.bpm.ui.CaseValueDialog";
	private BORefPropertyItem businessObjectPropertyItem;
	private RadioPropertyItem editPolicyItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
	
	    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;
		
		idItem = new IdPropertyItem(externalEditorsCount); 
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		// Type combo that flags deprecated types as errors
		typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount, false) {
			@Override
			public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
				// With no model the combo text is blanked, but the error status and colour from
				// the previous selection are left as they were.
				if (model == null) {
					setText("");
					return;
				}
				// Reads the attribute named by the item's id field; for example "@type" when id
				// holds "type".
				String type = model.valueOf(new StringBuilder().append('@').append(id).toString());
				setText(type);
				String error = null;
				if ("blob".equals(type)) {
					error = new StringBuilder("Type '").append(type).append("' is deprecated. Use 'file' instead").toString();
				} else if ("float".equals(type)) {
					error = new StringBuilder("Type '").append(type).append("' is deprecated. Use 'decimal' instead").toString();
				}
				// isBlank is true for null, so any type other than blob or float clears the status
				// and resets the text to black.
				if (!StringUtils.isBlank(error) ) {
					setErrorStatus(error);
					ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
				} else {
					setErrorStatus(null);
					ctrl.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_BLACK));
				}
			}
			
		};
		typeItem.createControls(gridComposite, this);
		// ParameterClipboardHandler.TYPES supplies both values and labels, with "string" passed as
		// the first default argument.
		typeItem.setItems(ParameterClipboardHandler.TYPES, ParameterClipboardHandler.TYPES, "string", "", "");
		
		caseValues = new IdListPropertyItem("caseValueOrder","Case Values", "value", "CaseValue", ICaseValue.class, externalEditorsCount, CASEVALUE_DIALOG_HELP_ID);
		caseValues.createControls(gridComposite, this);
		
		selectionPolicy = new RadioPropertyItem("selectionPolicy", "Selection Policy", ParameterClipboardHandler.SELECTION_POLICY_VALUES, externalEditorsCount);
		selectionPolicy.createControls(gridComposite, this);
		
		businessObjectPropertyItem = new BORefPropertyItem("businessObject", "Business Object", externalEditorsCount);
		businessObjectPropertyItem.createControls(gridComposite, this);
		
		editPolicyItem = new RadioPropertyItem("editPolicy", "Edit Policy", ParameterClipboardHandler.EDIT_POLICY_VALUES, externalEditorsCount);
		editPolicyItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// An element that is not an IParameter makes this cast throw ClassCastException.
		IParameter parameter = (IParameter)model;
		String type = model.valueOf("@type");
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		// Type is enabled only while the attribute named by businessObjectPropertyItem.attrName is
		// blank.
		typeItem.setEnabled(StringUtils.isBlank(model.valueOf(new StringBuilder().append('@').append(businessObjectPropertyItem.attrName).toString())));
		// Passes the cast parameter, which is the same object as model, so the overriding refresh
		// above runs its deprecation check.
		typeItem.refresh(models, parameter, commonParent, null);
	    caseValues.refresh(models, model, commonParent, null);
	    caseValues.setDescriptionDialog("Edit case values for '" + BPMElementLabelProvider.INSTANCE.getText(model) + "':");
	    // Case values need an editable project, a parent that is not an exclusive gateway, a
	    // non-boolean type and no business object. For example, a string parameter under an
	    // exclusive gateway stays disabled.
	    caseValues.setEnabled(isEditableProject && 
	    		!(parameter.getParentElement() instanceof IExclusiveGateway) &&
	    		!"boolean".equals(type) &&
	    		StringUtils.isBlank(model.valueOf("@businessObject")));
		
		// "multiple" selects the second radio (index 1). Any other value, including an empty one,
		// selects the first.
		selectionPolicy.setSelection(model.valueOf("@selectionPolicy").equals("multiple") ? 1 : 0);
		// Enabled only for a non-boolean parameter with more than one case value: 2 values enable
		// it, 1 leaves it disabled.
		selectionPolicy.setEnabled(!"boolean".equals(type) && BPMHelper.getCaseValues(parameter).size() > 1);
		
		businessObjectPropertyItem.refresh(models, model, commonParent, null);
		
		
		// Edit policy follows the reverse of the type combo's rule: it is enabled only when a
		// business object is set.
		editPolicyItem.setEnabled(!StringUtils.isBlank(model.valueOf("@businessObject")));
		editPolicyItem.setSelection(model.valueOf("@editPolicy").equals("multiple") ? 1 : 0);
		
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			selectionPolicy.setEditable(false);
			editPolicyItem.setEditable(false);
		}
	}

}
