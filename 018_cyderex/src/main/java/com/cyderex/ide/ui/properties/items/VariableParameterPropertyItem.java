/*
 * Offers a read-only combo of parameter names for the unit whose id is stored in another attribute
 * of the same element. refresh reads both attribute values from the model and finds the element's
 * top-level page. It then asks VariableUpdateStrategy for that unit's parameters, sorted by
 * CouplingDialog's parameter comparator. Parameter names become the stored values and their labels
 * become the text shown. The single clear link sets the parameter attribute to an empty string,
 * and it is enabled only while the combo shows text.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.VariableUpdateStrategy;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class VariableParameterPropertyItem extends ComboPropertyItem {
	private String parameterAttrName;
	private String unitIdAttrName;
	/**
	 * Stays null until createImageHyperlink is called with index 0, which is why setEnabledBtns
	 * checks it.
	 */
	protected ImageHyperlink clearLink;

	public VariableParameterPropertyItem(String parameterAttrName, String unitIdAttrName, String labelText,
			int externalEditorCount) {
		super(parameterAttrName, labelText, externalEditorCount,
				false);
		this.parameterAttrName = parameterAttrName;
		this.unitIdAttrName = unitIdAttrName;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only the first button slot gets the clear link; every other slot gets no button.
		if (index == 0){
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					propSection.valueChanged(
							VariableParameterPropertyItem.this.parameterAttrName,
							"",
							"Change " + getLabelText());
				}
			});
			return clearLink;
		}
		return null;
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		
		if (clearLink != null){
			CCombo2 combo = (CCombo2)ctrl;
			// Disabled when the combo text is empty, since there is nothing to clear.
			boolean clearEnabled = btnEditable && !combo.getText().equals("");
			clearLink.setEnabled(clearEnabled);
		}
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		CCombo2 combo = (CCombo2)ctrl;
		// The user can only choose from the computed list, not type a free value.
		combo.setEditable(false);
		
		// Builds the attribute query from the configured name, e.g. unitIdAttrName "unit" gives
		// "@unit".
		String unitId = model.valueOf(new StringBuilder(String.valueOf('@')).append(unitIdAttrName).toString());
		String parameter = model.valueOf(new StringBuilder(String.valueOf('@')).append(parameterAttrName).toString());
		
		IAbstractPage genericPage = WebModelHelper.getTopLevelAbstractPageWithoutContentPageTest(model);
		
		List<String> valuesList = new ArrayList<String>();
		List<String> labelsList = new ArrayList<String>();
		
		// The parameter list is computed again on every refresh from the page's root element, so
		// it follows changes to the unit.
		List<VariableUpdateStrategy.ParameterInfo> paramInfos = VariableUpdateStrategy.getParameterInfoList(unitId, genericPage.getRootElement(),CouplingDialog.IO_PARAMETER_COMPARATOR); 
		for (VariableUpdateStrategy.ParameterInfo info : paramInfos){
			valuesList.add(info.name);
			labelsList.add(info.label);
		}
		// values and labels stay index-aligned because both lists are filled in the same loop.
		String[] values = valuesList.toArray(new String[0]);
		String[] labels = labelsList.toArray(new String[0]);
		
		setItems(values, labels, parameter, "", ""); 
		
	}
}
