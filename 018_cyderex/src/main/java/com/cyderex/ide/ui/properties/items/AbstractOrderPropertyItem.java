/*
 * Shows and edits an attribute whose value is a space-separated list of element ids kept in a
 * user-chosen order. refresh fills a text field with the labels of the referenced elements, and
 * that field is kept disabled. The only way to change the value is the first image hyperlink,
 * which opens an ordering dialog over the elements selected by baseXPath. On OK, the chosen order
 * is written back through the property section as ids joined by spaces. Subclasses decide through
 * isValidElement which resolved ids show a label and which show a ?id? marker.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.OrderSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public  abstract class AbstractOrderPropertyItem extends AbstractPropertyItem {
	

	/**
	 * Name of the model attribute that holds the id list; the "@" + attrName lookups are built
	 * from it.
	 */
	protected final String attrName;
	protected final String titleDialog;
	protected final String baseXPath;
	/**
	 * Optional dialog description; while it is null, setDescription is never called on the dialog.
	 */
	protected String descriptionDialog;
	
	
	public AbstractOrderPropertyItem(String attrName, String labelText, String titleDialog, String baseXPath, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.titleDialog = titleDialog;
		this.baseXPath = baseXPath;
	}


	public void refresh(List<IMFElement> models, IMFElement element, IMFElement commonParent, Object data) {
		// With no element the id list is empty, so the text becomes an empty string and the item
		// is disabled.
		String[] idRefs = element != null ? StringUtils.split(element.valueOf("@"+ attrName),  ' ') : new String[0];
		refreshText(element, idRefs);
		setEnabled(element != null);
	}

	protected final void refreshText(IMFElement element, String[] idRefs) {
		List<String> elements = new ArrayList<String>();
		// Ids are shown in stored order, duplicates included; an id that fails isValidElement
		// appears as ?id?, e.g. "a1 x9" with x9 unknown gives "<label of a1>|?x9?".
		for (String idRef : idRefs) {
			IMFElement elem =  element.getElementById(idRef);
			if (isValidElement(elem)) {
				elements.add(WebMLElementLabelProvider.INSTANCE.getText(elem));
			} else {
				elements.add('?'+idRef+'?');
			}
		}
		String str = StringUtils.join(elements.iterator(), '|');
		// A width of zero or less turns abbreviation off; otherwise the joined text is cut to that
		// width with an ellipsis.
		if(WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0){
			str = StringUtils.abbreviate(str, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		((Text) ctrl).setText(str);
	}
	
	public abstract boolean isValidElement(IMFElement model); 

	protected boolean enableAlphabeticOrderButton() {
		return false;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// Only the first external editor slot gets a link; every other index returns null.
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createSortHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				IWebMLElement element = (IWebMLElement) propSection.getSingleModel();
				if (element == null) {
					return;
				}
				
				String attrValue = element.valueOf("" + '@' + attrName);
				List<IMFElement> availableElements = element.selectElements(baseXPath);
				// oldList holds the referenced elements in stored order, without repeated ids or
				// ids that no baseXPath element matches; fullOldList appends the remaining
				// candidates, so value "b a" with candidates a, b, c gives the dialog b, a, c.
				List<IMFElement> oldList = new ArrayList<IMFElement>();
				List<IMFElement> fullOldList = new ArrayList<IMFElement>();
				if (!attrValue.equals("")) {
					String[] idRefs = StringUtils.split(attrValue, " ");
					for (String idRef : idRefs) {
						IMFElement current = element.selectSingleElement( baseXPath + "[@id='" + idRef + "']");
						if (current != null && !fullOldList.contains(current)) {
							fullOldList.add(current);
							oldList.add(current);
						}
					}
					for (IMFElement elem : availableElements) {
						if (!fullOldList.contains(elem)) {
							fullOldList.add(elem);
						}
					}
				} else {
					fullOldList.addAll(new ArrayList<IMFElement>(availableElements));
				}
				
				OrderSelectionDialog selDialog = new OrderSelectionDialog(titleDialog, editLink.getShell(), fullOldList, 
						enableAlphabeticOrderButton(), WebMLElementLabelProvider.INSTANCE);
				if (descriptionDialog != null) {
					selDialog.setDescription(descriptionDialog);
				}
				if (selDialog.open() == IDialogConstants.OK_ID) {
					 List<?> newList =  Arrays.asList(selDialog.getResult());
					 // Equality compares element by element in order, so confirming the unchanged
					 // order never calls valueChanged.
					 if (newList.equals(oldList)) {
						 return;
					 }
					 String[] names = new String[newList.size()];
					 for (int i = 0; i < newList.size(); ++i) {
						IMFElement ref = (IMFElement) newList.get(i);
						names[i] = ref.valueOf("@id");
					 }
					 String value = StringUtils.join(names, " ");
					 
					propSection.valueChanged(attrName, value, "Change " + getLabelText());
				}
			}

		});
		return editLink;
	}


	protected final void setDescriptionDialog(String descriptionDialog) {
		this.descriptionDialog = descriptionDialog;
	}

	@Override
	protected Control createPropertyControl(Composite parent,MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}
	
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The text field is disabled whatever ctrlEditable says, which leaves the hyperlink dialog
		// as the only editor.
		super.setEnabledCtrl(false);
	}
}
