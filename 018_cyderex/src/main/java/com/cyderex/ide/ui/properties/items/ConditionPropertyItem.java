/*
 * Edits one kind of visibility condition through three controls: a read-only combo that picks a
 * condition expression id, a hyperlink that toggles a Negated attribute, and a hyperlink that
 * opens ConditionalVisibilityDialog over conditional child elements. The display is filled by
 * setModel, since refresh does nothing. setModel reads the local value and the value resolved by
 * LayoutUtils, then fills the combo and the hyperlink images. The values array is set by setItems
 * and read by the combo listener, so setModel must run before any selection. When the selection is
 * an IWebProject, its web model is edited instead.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.core.operations.VisibilityConditionTypes.Type;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.commands.SetConditionCommand;
import com.cyderex.ide.ui.commands.SetConditionalVisibilityCommand;
import com.cyderex.ide.ui.dialogs.ConditionalVisibilityDialog;
import com.cyderex.ide.ui.dialogs.ConditionalVisibilityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ConditionPropertyItem extends AbstractPropertyItem {
	/**
	 * Supplies the attribute name, label, state text and conditional element name used throughout.
	 */
	private Type type;
	/**
	 * Runs parallel to the combo items: values[i] is the id behind item i, and index 0 is the
	 * empty entry.
	 */
	public String[] values;
	
	public ConditionPropertyItem(Type type, int externalEditorsCount) {
		super(type.label, externalEditorsCount);
		this.type = type;
	}
	
	/**
	 * Intentionally empty; the display is updated only through setModel.
	 */
	@Deprecated
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		
	}
	
	public void setModel(IMFElement model, LayoutUtils layoutUtils) {
		// Takes the condition id LayoutUtils resolves for the DOM element, falling back to the
		// "Variable" attribute when it is blank. The cast assumes an MFElement.
		String currentValue = layoutUtils.getConditionIdByAttrName(((MFElement) model).getDOMElement(), type.attrName);
		if (StringUtils.isBlank(currentValue)) {
			currentValue = layoutUtils.getConditionIdByAttrName(((MFElement) model).getDOMElement(), type.attrName + "Variable");
		}
		String localValue = model.valueOf('@' + type.attrName);
		if (StringUtils.isBlank(localValue)) {
			localValue = model.valueOf('@' + type.attrName + "Variable");
		}
		// Counts as negated only when the attribute is exactly "true".
		boolean negated = model.valueOf('@' + type.attrName + "Negated").equals("true");
		boolean inheritedNegated = false;
		// The inherited value is used only when there is no local value; otherwise it is "" so the
		// local display wins.
		String inheritedValue = localValue.equals("") ? currentValue : "";
		// an inherited "not(...)" condition is shown unwrapped and marked as negated
		if (inheritedValue != null && inheritedValue.startsWith("not(") && inheritedValue.endsWith(")")) {
			// e.g. "not(cexpr_7)" becomes "cexpr_7", and the prefix removal below leaves "7".
			inheritedValue = inheritedValue.substring(4, inheritedValue.length() - 1);
			inheritedNegated = true;
		}
		inheritedValue = StringUtils.removeStart(inheritedValue, "cexpr_");
		Pair<List<String>, List<String>> pair = ConditionalVisibilityDialog.getAvailableConditionExpressions(model);
		List<String> idRefsList = new ArrayList<String>(pair.first);
		List<String> namesList = new ArrayList<String>(pair.second);
		// An empty entry at index 0 in both lists keeps ids and labels aligned and offers "no
		// condition".
		idRefsList.add(0, "");
		namesList.add(0, "");
		setItems(idRefsList.toArray(new String[0]), namesList.toArray(new String[0]), localValue, inheritedValue);
		refreshHyperlinkImages(model, localValue, negated, inheritedNegated);
	}
	
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		
		// Index 0 builds the negation toggle and index 1 builds the conditional dialog link. Any
		// other index gets null.
		if (index == 0) {
			Image image = WebMLImages.get(Key.NEGATED);
			final ImageHyperlink negHyperLink = createImageHyperlink(parent, propSection, "Negated", image, null);
			negHyperLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					if (model instanceof IWebProject) {
						model = ((IWebProject) model).getWebModel();
					}
					String localValue = model.valueOf('@' + type.attrName);
					if (StringUtils.isBlank(localValue)) {
						localValue = model.valueOf('@' + type.attrName + "Variable");
					}
					// The toggle works only when a local condition or variable is set. It writes
					// "true" when not negated and null when negated.
					if (!StringUtils.isBlank(localValue)) {
						boolean negated = model.valueOf('@' + type.attrName + "Negated").equals("true");
						propSection.valueChanged(""
													,new SetAttributeCommand(model
															,type.attrName + "Negated"
															, negated ? null : "true"
															,model.getModelId()
															,propSection.getEditPartViewer())
													,"Change " + getLabelText());							
					}
				}
			});
			return negHyperLink;
			
		} else if (index == 1) {
			Image image = WebMLImages.get(Key.CONDITIONAL);
			final ImageHyperlink condHyperLink = createImageHyperlink(parent, propSection, "Conditional " + type.state, image, null);
			condHyperLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					editConditionalVisibility(condHyperLink.getShell(), propSection);
				}
			});
			return condHyperLink;
		}
		return null;
	}
	
	/**
	 * For each conditional child, the dialog input holds its condition id (falling back to
	 * conditionVariable) and its text as script. A copy of each entry is kept as the before-state.
	 */
	protected void editConditionalVisibility(Shell shell, MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return;
		}
		if (model instanceof IWebProject) {
			model = ((IWebProject) model).getWebModel();
		}		
		List<IMFElement> condtionalElems = getCondtionalElements(model);
		List<ConditionalVisibilityInfo> dialogInput = new ArrayList<ConditionalVisibilityInfo>();
		List<ConditionalVisibilityInfo> oldInfos = new ArrayList<ConditionalVisibilityInfo>();
		for (IMFElement condtionalElem : condtionalElems) {
			String condId = condtionalElem.valueOf("@condition");
			condId = StringUtils.defaultIfEmpty(condId, condtionalElem.valueOf("@conditionVariable"));
			String script = condtionalElem.getText();
			ConditionalVisibilityInfo info = new ConditionalVisibilityInfo(condId, script, model.getRootElement()); 
			dialogInput.add(info);
			// Made with the copy constructor so the comparison after the dialog is against the
			// state before it.
			ConditionalVisibilityInfo oldInfo = new ConditionalVisibilityInfo(info);
			oldInfos.add(oldInfo);
		}
		ConditionalVisibilityDialog defDialog = new ConditionalVisibilityDialog(shell, dialogInput, type, model);
		if (defDialog.open() == Dialog.OK) {
			List newInfos = Arrays.asList(defDialog.getResult());
			// A command is issued only when the list differs, using ConditionalVisibilityInfo
			// equality and element order.
			if (!newInfos.equals(oldInfos)) {  
				propSection.valueChanged("",
											new SetConditionalVisibilityCommand(model, newInfos, type),
											"Change " + getLabelText());
			}
		}
	}
	
	/**
	 * Covers three cases. A local id shows its label in the normal colour, or the raw id in the
	 * error colour with "Condition not found". An inherited id shows its label in dark gray, or
	 * the raw id in the inherited error colour. With neither, "<Undefined>" appears in dark gray.
	 */
	private void setItems(String[] comboValues, String[] comboLabels, String currentValue, String inheritedValue) {
		// Null values become "" so the equals checks below are safe.
		currentValue = StringUtils.defaultString(currentValue);
		inheritedValue = StringUtils.defaultString(inheritedValue);
		values = comboValues;
		CCombo2 combo = (CCombo2) ctrl;
		combo.setItems(comboLabels);
		String errMsg = null; 
		if (!currentValue.equals("")) {
			int index = ArrayUtils.indexOf(comboValues, currentValue);
			if (index == ArrayUtils.INDEX_NOT_FOUND) {
				combo.setText(currentValue);
				combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				errMsg = "Condition not found";
			} else {
				combo.setText(comboLabels[index]);
				combo.setTextForeground(combo.getForeground());
			}
		} else if (!inheritedValue.equals("")) {
			int index = ArrayUtils.indexOf(comboValues, inheritedValue);
			if(index == ArrayUtils.INDEX_NOT_FOUND) {
				combo.setText(inheritedValue);
				combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
				errMsg = "Inherited condition not found";
			} else {
				combo.setText(comboLabels[index]);
				combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));							
			}
		} else {
			combo.setText("<Undefined>");
			combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));			
		}
		// Receives null in every case without a missing id.
		setErrorStatus(errMsg);
	}
	
	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		// Read-only, so only listed items can be chosen and values indexes stay meaningful.
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
		combo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		SelectionListener comboListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				IMFElement model = propSection.getSingleModel();
				if (model == null) {
					return;
				}
				if (model instanceof IWebProject) {
					model = ((IWebProject) model).getWebModel();
				}
				int index = combo.getSelectionIndex();
				String choosenValue = null;
				// The bounds check rejects no selection (-1) and a values array out of step with
				// the items. Choosing index 0 sends "", which is the empty entry.
				if ((index >= 0) && (index < values.length)) {
					choosenValue = values[index];
					if (choosenValue != null) {
						propSection.valueChanged(type.attrName,
						                         new SetConditionCommand(model, type.attrName, choosenValue, null),
						                         "Change " + getLabelText());
					} else {		
						propSection.refresh();
					}
				}
			}
		};
		
		combo.addSelectionListener(comboListener);
		return combo;
	}
	
	/**
	 * Negation image: a blank local value shows NEGATED_HIN when the inherited condition is
	 * negated and NEGATED_DIS otherwise. A set local value shows NEGATED when negated and
	 * NEGATED_DIS otherwise. Conditional image: DEFINED_CONDITIONAL when the model has its own
	 * conditional elements, CONDITIONAL_INHERITED when a match is found walking up from the model,
	 * and CONDITIONAL otherwise.
	 */
	public void refreshHyperlinkImages(IMFElement model, String localValue, boolean negated, boolean inheritedNegated) {
		if (StringUtils.isBlank(localValue)) {
			if (inheritedNegated) {
				setHyperlinkImage(0, WebMLImages.get(Key.NEGATED_HIN));
				
			} else {
				setHyperlinkImage(0, WebMLImages.get(Key.NEGATED_DIS));
			}
		} else if (negated) {
			setHyperlinkImage(0, WebMLImages.get(Key.NEGATED));
		} else {
			setHyperlinkImage(0, WebMLImages.get(Key.NEGATED_DIS));
		}
		if (!getCondtionalElements(model).isEmpty()) {
			setHyperlinkImage(1, WebMLImages.get(Key.DEFINED_CONDITIONAL));
		} else {			
			IMFElement ownerElement = null;
			IMFElement condElem = null;
			// walk up the ancestors looking for an inherited conditional element
			for (IMFElement elem = model; elem != null; elem = elem.getParentElement()) {
				// Breaks on the pass after the first match, so condElem comes from the nearest
				// element, starting with the model itself.
				if (condElem == null) {
					condElem = elem.selectSingleElement(type.conditionalElementName);
				} else {
					break;
				}
			}
			if (condElem != null) {
				ownerElement = condElem.getParentElement();
			}
			// A match with no parent falls through to the plain CONDITIONAL image.
			if (ownerElement != null) {
				setHyperlinkImage(1, WebMLImages.get(Key.CONDITIONAL_INHERITED));
			} else {
				setHyperlinkImage(1, WebMLImages.get(Key.CONDITIONAL));				
			}
		}
	}
		
	private List<IMFElement> getCondtionalElements(IMFElement model) {
		return model.selectElements(type.conditionalElementName);
	}
}
