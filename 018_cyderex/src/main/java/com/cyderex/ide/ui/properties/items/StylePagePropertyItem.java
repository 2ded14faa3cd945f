/*
 * Shows a read-only combo for choosing a style page of one type, plus a link that opens the chosen
 * page in its editor. setItems stores the value array that runs parallel to the combo labels. It
 * also picks the text to display: the explicit value, else the inherited value, else a
 * placeholder. A selection maps its index into that array and reports the value to the section
 * under the attribute id "layout:" plus the type's attribute name. The link resolves the combo
 * text against the style model, using the root's referenced projects.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.editors.StylePageEditor;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class StylePagePropertyItem extends AbstractPropertyItem
{
	private String id;
	public final IStylePage.Type type;
	/**
	 * Parallel to the combo labels set in setItems; the selection listener indexes into it.
	 */
	private String[] values;

	public StylePagePropertyItem(IStylePage.Type type, int externalEditorsCount)
	{
		super(type.getLabel() + " Style Page", externalEditorsCount);
		this.id = "layout:" + type.getAttributeName();
		this.type = type;
	}

	@Deprecated
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data)
	{
	}

	public void setItems(String[] comboValues, String[] comboLabels, String currentValue, String inheritedValue)
	{
		// Both values null marks a multi-selection whose values differ, shown as "<Different
		// Values>" rather than "<Undefined>".
		boolean hasDifferentValues = currentValue == null && inheritedValue == null;
		currentValue = StringUtils.defaultString(currentValue);
		inheritedValue = StringUtils.defaultString(inheritedValue);
		
		values = comboValues;
		CCombo2 combo = ((CCombo2) ctrl);
		combo.setItems(comboLabels);
		
		String errMsg = null;
		// An explicit value takes precedence; a value missing from comboValues gets the error
		// colour and an error status.
		if (!currentValue.equals("")) { //$NON-NLS-1$
			combo.setText(currentValue);
			
			int index = ArrayUtils.indexOf(comboValues, currentValue);
			if (index == -1) {
				combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				errMsg = type.getLabel() + " style page not found";
			} else {
				combo.setTextForeground(combo.getForeground());
			}
		} else if (!inheritedValue.equals("")) { //$NON-NLS-1$
			// An inherited value is shown with a trailing space; openStylePage trims it off before
			// the lookup.
			combo.setText(inheritedValue+' '); //$NON-NLS-1$
			int index = ArrayUtils.indexOf(comboValues, inheritedValue);
			if (index == -1) {
				// An inherited value that cannot be found is shown without the trailing space and
				// in the inherited-error colour.
				combo.setText(inheritedValue);
				combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
				errMsg = "Inherited " + WordUtils.uncapitalize(type.getLabel()) + " style page not found";
			} else {
				combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			}
		} else {
			combo.setText(hasDifferentValues? "<Different Values>" : "<Undefined>");
			combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		
		// A null message clears any earlier error, so each call replaces the previous status.
		setErrorStatus(errMsg);
	}
	
	private void openStylePage(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) return;
		
		CCombo2 combo = ((CCombo2) ctrl);
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(model.getRootElement());
		// trim removes the trailing space added for inherited values, so the lookup uses the bare
		// page name; an unknown name opens nothing.
		IStylePage stylePage = StylesPlugin.getStyleModel().getStylePage(combo.getText().trim(), type, referencedProjects);
		if (stylePage != null) {
			StylePageEditor.openStylePage(stylePage);
		}
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index)
	{
		// The link takes slot 1; every other slot gets no hyperlink.
		if(index==1){
			ImageHyperlink editLink = createImageHyperlink(parent, propSection, "Show/Edit", MFImages.get(MFImages.Key.EDIT), null);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					openStylePage(propSection);
				}
			});
			return editLink;
		}
		return null;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection)
	{
		// READ_ONLY restricts input to list entries, so every change arrives as a selection index.
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
		combo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		SelectionListener comboListener = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				String choosenValue = null;
				// An index of -1, meaning no selection, or one beyond the stored values is
				// ignored.
				if(index>=0 && index < values.length){
					choosenValue = values[index];
					// A null entry writes nothing and instead refreshes the section, which
					// restores the displayed value.
					if(choosenValue!=null){
						propSection.valueChanged(id, choosenValue, "Change "+getLabelText());
					}else{
						propSection.refresh();
					}
				}
			}
		};
		combo.addSelectionListener(comboListener);
		return combo;
	}
}
