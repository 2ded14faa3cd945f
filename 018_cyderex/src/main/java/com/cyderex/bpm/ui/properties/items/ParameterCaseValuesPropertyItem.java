/*
 * Edits a space-separated list of case value ids on an element, choosing between two attributes
 * based on the element's parent. When the parent's propertyParameters attribute is non-blank, the
 * ids refer to business object case values and are stored in the second attribute. Otherwise they
 * refer to case value elements under the parent's parameter and go in the first attribute. The
 * edit link opens a checked list dialog, filled by getAvailableItems and pre-checked by
 * getSelectedItems, and the clear link writes an empty string. refresh shows the current values
 * and flags them through validate, and every write goes through the section's valueChanged.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BOProperty.BOCaseValue;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * This generic property item lets users select case values for a condition.
 */
public class ParameterCaseValuesPropertyItem extends AbstractPropertyItem {

	/** The attribute name to edit. */
	private String attributeName;
	/**
	 * Attribute used instead of attributeName when the parent references a business object
	 * property.
	 */
	private String attributeName2;
	/**
	 * Held as a field so the anonymous listener can reach it; it is set only when the section asks
	 * for the hyperlink at index 1.
	 */
	private ImageHyperlink clearLink;

	public ParameterCaseValuesPropertyItem(String attrName, String attributeName2, String label, int cols) {
		super(label, cols);
		this.attributeName = attrName;
		this.attributeName2 = attributeName2;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// Index 0 is the edit link and index 1 the clear link; any other index yields no
		// hyperlink.
		if (index == 0) {
			final ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					editLinkActivated(editLink, propSection);
				}
			});
			return editLink;			
		}else if (index == 1) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					clearLinkActivated(clearLink, propSection);
				}
			});
			return clearLink;
		}
		return null;
	}

	protected void editLinkActivated(ImageHyperlink editLink, MFPropertySection propSection) {
		final IMFElement elem = propSection.getSingleModel();
		// Editing works only with a single model; when there is none, the link does nothing.
		if (elem == null)
			return;		
		CheckedListSelectionDialog<CaseValueItem> selDialog = new CheckedListSelectionDialog<CaseValueItem>(editLink.getShell(), getAvailableItems(elem), false);
		selDialog.setHelpContextId("com.cyderex.bpm.ui.CaseValuesSelectionDialog");
		selDialog.setLabelProvider(new CaseValueLabelProvider());
		selDialog.setTitle("Case Value Selection");
		selDialog.setDescription("Select case values for'" + BPMElementLabelProvider.INSTANCE.getText(elem) + "':");
		selDialog.setInitialElementSelections(getSelectedItems(elem));
		if (selDialog.open() == Dialog.OK) {
			Object[] newCheckedElems = selDialog.getResult();
			List<Object> newIds = new ArrayList<Object>(); 
			for (int i = 0; i < newCheckedElems.length; i++) {
				newIds.add(((CaseValueItem)newCheckedElems[i]).id);
			}
			// Checked items are joined by their ids, so ids a and b give "a b"; the order of the
			// dialog result decides the order written.
			String newValue = StringUtils.join(newIds, " ");
			if(isBOProperty(elem)){
				// The value is written only when the joined string differs from the stored one, so
				// confirming without changes leaves the model untouched.
				if (!newValue.equals(elem.valueOf("@" + attributeName2))) {
					propSection.valueChanged(attributeName2, newValue, "Change " + getLabelText());
				}
			}else{
				if (!newValue.equals(elem.valueOf("@" + attributeName))) {
					propSection.valueChanged(attributeName, newValue, "Change " + getLabelText());
				}
			}
		}
	}
	
	private List<CaseValueItem> getSelectedItems(IMFElement element) {
		List<CaseValueItem> items = new ArrayList<CaseValueItem>();
		if(isBOProperty(element)){
			// With no property UUID there is nothing to resolve, so an empty list is returned.
			String propUUID = element.getParentElement().valueOf("@propertyParameters");
			if(StringUtils.isBlank(propUUID)){
				return items;
			}
			try {
				String[] currentCaseValues = StringUtils.split(element.valueOf("@" + attributeName2));
				BOProperty boProperty = BOHelper.getBOProperty(propUUID);
				if(boProperty!=null){
					for (int i = 0; i < currentCaseValues.length; i++) {
						BOCaseValue caseValue = boProperty.getBOCaseValue(currentCaseValues[i]);
						if(caseValue!=null){
							CaseValueItem item = new CaseValueItem();						
							// The id is the business object root UUID, a dot, then the case value
							// UUID, which is the same form getAvailableItems builds, so the
							// initial selections line up with the dialog's items.
							item.id = boProperty.getBORoot().getUUID() + "." + caseValue.getUUID();
							item.value = caseValue.getValue();
							items.add(item);
						}
					}
				}else{
					return items;
				}
			} catch (BOException e) {
				// On a lookup failure the error is logged, and the items gathered so far are
				// returned.
				WRUIStartupPlugin.logException(e, "Unable to find the business object property '" + propUUID + "'", "com.cyderex.bpm.ui");
			}
		}else{
			String[] ids = StringUtils.split(element.valueOf("@" + attributeName));
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					// Ids that resolve to nothing are skipped, so they are not pre-checked.
					ICaseValue caseValue = (ICaseValue) element.getElementById(ids[i]);
					if(caseValue!=null){
						CaseValueItem item = new CaseValueItem();
						item.id = caseValue.valueOf("@id");
						item.value = caseValue.valueOf("@value");
						items.add(item);
					}
				}
			}
		}
		return items;
	}
	
	private List<CaseValueItem> getAvailableItems(IMFElement element) {
		List<CaseValueItem> items = new ArrayList<CaseValueItem>();
		if(isBOProperty(element)){
			String propUUID = element.getParentElement().valueOf("@propertyParameters");
			if(StringUtils.isBlank(propUUID)){
				return items;
			}
			try {
				BOProperty boProperty = BOHelper.getBOProperty(propUUID);
				if(boProperty != null){
					List<BOCaseValue> caseValues = boProperty.getBOCaseValues();
					for(BOCaseValue caseValue : caseValues) {
						CaseValueItem item = new CaseValueItem();						
						item.id = boProperty.getBORoot().getUUID() + "." + caseValue.getUUID();
						item.value = caseValue.getValue();
						items.add(item);
					}
				}else{
					return items;
				}
			} catch (BOException e) {
				WRUIStartupPlugin.logException(e, "Unable to find the business object property '" + propUUID + "'", "com.cyderex.bpm.ui");
			}
		}else{
			// Without a business object, the candidates are the case values of the parameter named
			// by the parent's parameters attribute, listed in that parameter's caseValueOrder.
			String parameterId = element.getParentElement().valueOf(
					"@parameters");
			IParameter parameter = (IParameter) element
					.getElementById(parameterId);
			if (parameter != null) {
				for (String id : StringUtils.split(parameter
						.valueOf("@caseValueOrder"))) {
					// Ids in the order list that have no matching element are skipped.
					if(parameter.getElementById(id)==null){
						continue;
					}
					ICaseValue caseValue = (ICaseValue) parameter
							.getElementById(id);
					if (caseValue != null) {
						CaseValueItem item = new CaseValueItem();
						item.id = caseValue.valueOf("@id");
						item.value = caseValue.valueOf("@value");
						items.add(item);
					}
				}
			}
		}
		return items;
	}

	protected void clearLinkActivated(ImageHyperlink editLink, MFPropertySection propSection) {
		final IMFElement elem = propSection.getSingleModel();
		// Clearing writes an empty string to whichever attribute the current mode uses; unlike
		// editing, it writes even when the value is already empty.
		if(isBOProperty(elem)){
			propSection.valueChanged(attributeName2, "", "Change " + getLabelText());
		}else{
			propSection.valueChanged(attributeName, "", "Change " + getLabelText());
		}
	}

	/**
	 * Business object mode is chosen by a non-blank propertyParameters attribute on the parent.
	 */
	private boolean isBOProperty(IMFElement element) {
		return !StringUtils.isBlank(element.getParentElement().valueOf("@propertyParameters")); 
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement elem, IMFElement commonChildElem, Object data) {
		String error = null;
		if(isBOProperty(elem)){
			error = validate(elem, elem.valueOf("@" + attributeName2));
			String[] currentCaseValues = StringUtils.split(elem.valueOf("@" + attributeName2));
			BOProperty boProperty = getReferencedBOProperty(elem);
			List<String> names = new ArrayList<String>();
			// Each stored id shows as its case value's value when found, and as the raw id
			// otherwise, joined by spaces.
			for(String caseValueId : currentCaseValues) {
				BOCaseValue caseValue = boProperty != null ? boProperty.getBOCaseValue(caseValueId) : null;
				names.add(caseValue != null ? caseValue.getValue() : caseValueId); 
			}
			((Text)ctrl).setText(StringUtils.join(names, " "));
		}else{
			error = validate(elem, elem.valueOf("@" + attributeName));
			((Text) ctrl).setText(BPMElementLabelProvider.getIdRefsAttributeAsStaticText(elem, this.attributeName));
		}
		// A non-blank message sets the error status and the error text color; otherwise the status
		// is cleared and the text is drawn gray.
		if (!StringUtils.isBlank(error)) {
			setErrorStatus(error);
			((Text)ctrl).setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
		} else {
			setErrorStatus(null);
			((Text)ctrl).setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}
	}

	private String validate(IMFElement elem, String attributeValue) {
		IBPMElement parent = (IBPMElement) elem.getParentElement();
		// Checks apply only under a choice gateway with a non-blank value, a Literal condition
		// type and exactly one parameter id; every other case returns null.
		if (parent instanceof IChoiceGateway){
			String inputCaseValues = attributeValue;
			if (!StringUtils.isBlank(inputCaseValues)) {
				if("Literal".equals(parent.valueOf("@conditionType"))) {
					String parameters = parent.valueOf("@parameters");
					if(StringUtils.split(parameters).length == 1){
						IBPMElement parameter = (IBPMElement) parent.getElementById(parameters);
						String[] caseValues = StringUtils.split(inputCaseValues);
						if(isBOProperty(elem)){
							BOProperty boProperty = getReferencedBOProperty(elem);
							for(String caseValue : caseValues){
								// In business object mode every id must resolve to a case value of
								// the referenced property, and a single miss fails the whole
								// value.
								if(boProperty == null || boProperty.getBOCaseValue(caseValue) == null){
									return "Invalid case values for the selected condition parameter";
								}
							}
						}else{
							for(String caseValueId : caseValues){
								IBPMElement caseValueEl = (IBPMElement) parent.getElementById(caseValueId);
								// Here ids that resolve to nothing, or to something other than a
								// case value, pass; only a case value belonging to another
								// parameter fails.
								if(caseValueEl != null && caseValueEl instanceof ICaseValue) {
									if(!(parameter == caseValueEl.getParentElement())){
										return "Invalid case values for the selected condition parameter";
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the parent has no property UUID, or, after logging, when the lookup
	 * throws.
	 */
	private BOProperty getReferencedBOProperty(IMFElement elem) {
		String propUUID = elem.getParentElement().valueOf("@propertyParameters");
		if(!StringUtils.isBlank(propUUID)) {
			try {
				return BOHelper.getBOProperty(propUUID);
			} catch (BOException e) {
				WRUIStartupPlugin.logException(e, "Unable to find the business object property '" + propUUID + "'", "com.cyderex.bpm.ui");
			}
		}
		return null;
	}

	/**
	 * Equality and hash use only the id, so items built separately with the same id count as the
	 * same dialog entry.
	 */
	private final static class CaseValueItem {
		public String id;
		public String value;
		
		@Override
		public int hashCode() {
			return id.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof CaseValueItem) {
				return id.equals(((CaseValueItem)obj).id);
			}
			return false;
		}
	}
	
	/**
	 * Shows the value of a case value item, and the default text for anything else.
	 */
	private class CaseValueLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if(element instanceof CaseValueItem) {
				return ((CaseValueItem)element).value;
			} else
				return super.getText(element);
		}

	}
}
