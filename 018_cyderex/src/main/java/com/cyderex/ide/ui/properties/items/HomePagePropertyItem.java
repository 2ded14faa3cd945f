package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GotoHomePageAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * This class is responsible for rendering the home page item within the
 * Properties view.
 */
public final class HomePagePropertyItem extends AbstractPropertyItem {
    /**
     * The text field used for the home page
     */
    private Text text;

    /**
     * Creates a new home page item within the Properties view
     * 
     * @param labelText
     *            the label value
     * @param externalEditorsCount
     *            the number of external editors
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#AbstractPropertyItem(String,
     *      int)
     */
    public HomePagePropertyItem(String labelText, int externalEditorsCount) {
        super(labelText, externalEditorsCount);
    }

    /**
     * Sets the specified <code>value</code> as the new value.
     * 
     * @param value
     *            the new value of the text control
     */
    public void setText(String value) {
        // The text field is assigned in createPropertyControl, so this must not be called before
        // the control exists.
        text.setText(value);
    }

    /**
     * This method updates the text field value to the label of the element
     * referenced by the attribute <code>homePage</code> of the model element.
     * 
     * @param models
     *            the selected models
     * @param model
     *            the representative model
     * @param commonParent
     *            the common parent of all the selected models
     * @param data
     *            the custom data
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#refresh(java.util.List,
     *      IMFElement, IMFElement, Object)
     */
    public void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
        // With no model, or a blank "@homePage" attribute, the field shows an empty string.
        String startPageValue = model != null ? model.valueOf("@homePage") : "";
        if (StringUtils.isBlank(startPageValue))
            setText("");
        else
            setText(WebMLElementLabelProvider.INSTANCE.getText(model
                    .getElementById(startPageValue)));
    }

    /**
     * Creates the hyperlink that jumps to the home page.
     * 
     * @param parent
     *            the section client
     * @param propSection
     *            the Properties section
     * @param index
     *            the index of the hyperlink
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#createImageHyperlink(org.eclipse.swt.widgets.Composite,
     *      MFPropertySection, int)
     */
    protected ImageHyperlink createImageHyperlink(Composite parent,
            final MFPropertySection propSection, int index) {
        // Only index 0 gets a hyperlink. Other indexes return null.
        if (index != 0)
            return null;
        ImageHyperlink jumpToHome = createImageHyperlink(parent, propSection,
                "Jump to Home Page", WebMLImages.get(WebMLImages.Key.HOME),
                MFImages.get(MFImages.Key.BROWSE_DIS));
        jumpToHome.addHyperlinkListener(new HyperlinkAdapter() {
            /**
             * Runs the Go to Home Page action on the selected model when the
             * property hyperlink is pressed
             * 
             * @param e
             *            the link event
             * @see org.eclipse.ui.forms.events.IHyperlinkListener#linkActivated(org.eclipse.ui.forms.events.HyperlinkEvent)
             */
            public void linkActivated(HyperlinkEvent e) {
                // The model is read when the link is pressed, so the jump follows the current
                // selection. Nothing happens unless exactly one model is selected.
                IMFElement model = propSection.getSingleModel();
                if (model == null)
                    return;
                // The selected model is cast to ISiteView, so this item must only be shown for
                // site views.
                GotoHomePageAction action = new GotoHomePageAction(
                        propSection.getPart(), (ISiteView) model);
                action.run();
            }
        });
        return jumpToHome;
    }

    /**
     * Creates the read-only text field where the home page is visualized
     * 
     * @param parent
     *            the section client
     * @param propSection
     *            the Properties section
     * @return the modified property box
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#createPropertyControl(org.eclipse.swt.widgets.Composite,
     *      MFPropertySection)
     */
    @Override
    protected Control createPropertyControl(Composite parent,
            final MFPropertySection propSection) {
        // The field is read-only. The value is shown here but never typed in.
        this.text = propSection.getWidgetFactory().createText(parent, "",
                SWT.READ_ONLY);
        return text;
    }

    /**
     * Independently on the requested status, the text control is always
     * disabled.
     * 
     * @param ctrlEditable
     *            ctrlEditable or not
     */
    @Override
    protected void setEnabledCtrl(boolean ctrlEditable) {
        super.setEnabledCtrl(false);
    }
}
