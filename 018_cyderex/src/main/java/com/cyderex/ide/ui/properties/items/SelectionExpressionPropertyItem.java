/*
 * Shows the single selected model's selection-expression attribute, named by attributeName, as
 * read-only text with an edit link and a clear link. refresh turns the raw attribute value into a
 * display label and an error message through getLabelExpression. It then shortens the label for
 * display and enables the clear link only when a value exists. refresh uses clearLink directly, so
 * createImageHyperlink must have built index 1 first. All changes reach the model through
 * propSection.valueChanged, from the dialog in edit or from the clear link.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.SelectorExpressionHelper;
import com.cyderex.ide.ui.dialogs.SelectionExpressionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class SelectionExpressionPropertyItem extends AbstractPropertyItem {

	private final String attributeName;
    private ImageHyperlink clearLink;

    public SelectionExpressionPropertyItem(String attributeName, String labelText, int externalEditorsCount) {
        super(labelText, externalEditorsCount);
        this.attributeName = attributeName;
        // The name is used to build the "@"+name lookup, so null or empty is rejected at
        // construction.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(this.attributeName));
    }

    /**
     * Opens expression editing dialog and if an expression is chosen, sets it in target attribute.
     * @param propSection
     * @param parentShell
     */
    private void edit(MFPropertySection propSection, Shell parentShell) {
        IMFElement model = propSection.getSingleModel();
        if (model == null) {
            return;
        }
        // The stored expression seeds the dialog so the user edits the existing value.
        String initialValue = model.valueOf("@" + attributeName);
        SelectionExpressionDialog dialog = new SelectionExpressionDialog(
                parentShell, 
                model,
                initialValue, 
                propSection.getWidgetFactory());
        if (dialog.open() == Window.OK) {
            Object[] result = dialog.getResult();
            // Only a String first result is written; a cancelled dialog or an empty or non-String
            // result changes nothing.
            if (result != null && result.length > 0 && result[0] instanceof String) {
                String newValue = (String) result[0];
                propSection.valueChanged(
                        attributeName, 
                        newValue,
                        "Change " + getLabelText());
            }
        }
    }

    @Override
    protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection,
            int index) {
		// Index 0 yields the edit link, index 1 the clear link, and any other index null.
		if(index==0) {
			//"Edit" button
			 ImageHyperlink editLink = createEditHyperlink(parent, propSection);			
	           editLink.addHyperlinkListener(new HyperlinkAdapter() {
	               @Override
	               public void linkActivated(HyperlinkEvent e) {
	                   // The edit link's shell parents the dialog.
	                   edit(propSection, editLink.getShell());
	               }
	           });		
	           return editLink;
		} else if(index==1) {
			//"Clear" button
			clearLink=createClearHyperlink(parent, propSection);
	        clearLink.addHyperlinkListener(new HyperlinkAdapter() {
	            @Override
	            public void linkActivated(HyperlinkEvent e) {
	                    propSection.valueChanged(
	                            attributeName, 
	                            "",
	                            "Clear " + getLabelText());
	            }
	        });
	        return clearLink;			
		}
		return null;
	}

    @Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
        // Created empty; refresh fills it.
        return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// Without a model the pair is an empty value with a null message, so the text and
		// clear-link checks still work.
		Pair<String, String> pair = model != null ? 
				getLabelExpression(model, model.valueOf("@" + attributeName)) :
				new Pair<String, String>("", null);
		String value = pair.first;
        String msg=pair.second; 
		setErrorStatus(msg);
		
        String displayValue=value;
        // Shortening applies only for a positive width; for example, width 20 turns a 30-character
        // label into 17 characters plus "...".
        if(WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH>0) {
            displayValue=StringUtils.abbreviate(displayValue,WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
        }
        ((Text)ctrl).setText(displayValue);
		
		// Uses the full value rather than the shortened display text.
		boolean clearEnabled = !value.equals("");
		clearLink.setEnabled(clearEnabled);
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Always passes false, so the text is never directly editable; edits go only through the
		// links.
		super.setEnabledCtrl(false);
	}

	/**
	 * refresh uses first as the display text and second as the error status message; the shared
	 * label provider and abbreviation width are passed to the helper.
	 */
	public static final Pair<String, String> getLabelExpression(IMFElement selector, String xmlAttrValue) {
		int abbreviateWidth = WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH;
		IWebMLElementLabelProvider labelProvider = WebMLElementLabelProvider.INSTANCE;
		return SelectorExpressionHelper.getLabelSelectorExpression(selector, xmlAttrValue, abbreviateWidth, labelProvider);
	}

}
