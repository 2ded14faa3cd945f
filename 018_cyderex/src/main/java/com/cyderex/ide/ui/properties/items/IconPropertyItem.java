package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * This class is responsible for rendering the icon item within the Properties
 * view.
 * 
 */
public final class IconPropertyItem extends AbstractPropertyItem {
    /**
     * The XML name of attribute icon
     */
    private static final String ATTR_NAME = "gr:icon";

    /**
     * A link for clearing the contents of the text field
     */
    private ImageHyperlink clearLink;

    /**
     * Image formats
     */
    private final MFUIPlugin.ImageFormat imageFormats[] = MFUIPlugin.ImageFormat
            .values();

    /**
     * Creates a new icon item within the Properties view
     * 
     * @param externalEditorsCount
     *            the number of external editors
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#AbstractPropertyItem(String,
     *      int)
     */
    public IconPropertyItem(int externalEditorsCount) {
        super("Icon", externalEditorsCount);
    }

    /**
     * Creates the two special triangle buttons: the first is labeled with the
     * '...' picture on top, the second one with the 'clear text field contents'
     * picture on top.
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
    @Override
    protected ImageHyperlink createImageHyperlink(Composite parent,
            final MFPropertySection propSection, int index) {
        // Index 0 is the browse link and index 1 the clear link. Any other index gets no
        // hyperlink.
        if (index == 0) {
            final ImageHyperlink browseLink = createBrowseHyperlink(parent,
                    propSection);
            browseLink.addHyperlinkListener(new HyperlinkAdapter() {
                /*
                 * This call-back method opens a dialog with the choice of a
                 * file to use as icon
                 */
                public void linkActivated(HyperlinkEvent e) {
                    // Nothing happens unless exactly one model is selected.
                    IMFElement model = propSection.getSingleModel();
                    if (model == null)
                        return;
                    WorkspaceFileSelectionDialog.DialogResult result = WorkspaceFileSelectionDialog
                            .chooseFileWithInitialValue(
                                    model.getRootElement(),
                                    ATTR_NAME != null ? model
                                            .valueOf("@gr:icon") : "", null,
                                    browseLink.getShell(),
                                    (new StringBuilder(
                                            "Select an icon for '")).append(
                                            WebMLElementLabelProvider.INSTANCE
                                                    .getText(model)).append(
                                            "':").toString(), false, false,
                                    null, new IFilter() {
                                        @Override
                                        public boolean select(Object toTest) {
                                            // Files pass only when their extension matches an
                                            // image format, ignoring case. A file without an
                                            // extension never matches. Non-file resources always
                                            // pass and stay visible in the tree.
                                            if (toTest instanceof IFile) {
                                                String ext = ((IFile) toTest)
                                                        .getFileExtension();

                                                for (MFUIPlugin.ImageFormat imgFormat : imageFormats) {
                                                    if (imgFormat.extension
                                                            .equalsIgnoreCase(ext))
                                                        return true;
                                                }
                                                return false;
                                            }
                                            return true;
                                        }
                                    }, "Icon", "Icon Selection", false, false);
                    // A cancelled dialog yields no result or no path, and then the attribute is
                    // left as it was.
                    IPath path = result != null ? result.path : null;
                    if (path != null)
                        propSection.valueChanged(
                                ATTR_NAME,
                                path,
                                (new StringBuilder("Change "))
                                        .append(getLabelText()).toString());
                    // A file created from within the dialog is opened afterwards. This is checked
                    // separately from whether a path was returned.
                    if (result != null && result.fileCreatedFlag)
                        MFUIPlugin.openFile(result.file, false,
                                browseLink.getDisplay());
                }
            });
            return browseLink;
        } else if (index == 1) {
            // The clear link is kept in a field so refreshClearLink can enable or disable it
            // later. It stays null until index 1 has been requested.
            clearLink = createClearHyperlink(parent, propSection);
            clearLink.addHyperlinkListener(new HyperlinkAdapter() {
                /**
                 * This call-back method clears the contents of the property
                 * control (it sets the value of the property to an empty
                 * string).
                 * 
                 * @param e
                 *            the link event
                 * @see org.eclipse.ui.forms.events.IHyperlinkListener#linkActivated(org.eclipse.ui.forms.events.HyperlinkEvent)
                 */
                public void linkActivated(HyperlinkEvent e) {
                    // Clearing stores an empty string rather than removing the attribute.
                    propSection
                            .valueChanged(ATTR_NAME, "",
                                    (new StringBuilder("Clear "))
                                            .append(getLabelText()).toString());
                }
            });
            return clearLink;
        }
        return null;
    }

    /**
     * Creates the text field where the attribute value is modified.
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
        // Typed text is committed through the helper, including when Enter is pressed. The control
        // itself is kept disabled by setEnabledCtrl.
        final Text text = propSection.getWidgetFactory().createText(parent, "");
        TextChangeHelper textListener = new TextChangeHelper() {
            /**
             * It's the listener implementation of when the text is changed.
             * 
             * @param control
             *            the property text field
             * @see com.cyderex.commons.mf.ui.properties.TextChangeHelper#textChanged(org.eclipse.swt.widgets.Control)
             */
            public void textChanged(Control control) {
                propSection
                        .valueChanged(ATTR_NAME, text.getText(),
                                (new StringBuilder("Change "))
                                        .append(getLabelText()).toString());
            }
        };
        textListener.startListeningForEnter(text);
        textListener.startListeningTo(text);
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

    /**
     * This method displays the value taken from the attribute
     * {@value #ATTR_NAME} of the model element in the text field.
     * 
     * @param aModels
     *            the selected models
     * @param aModel
     *            the representative model
     * @param comParent
     *            the common parent of all the selected models
     * @param data
     *            the custom data
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#refresh(java.util.List,
     *      IMFElement, IMFElement, Object)
     */
    @Override
    public void refresh(List<IMFElement> aModels, IMFElement aModel,
            IMFElement comParent, Object data) {
        if (aModel == null)
            ((Text) ctrl).setText("");
        else {
            // This literal must match ATTR_NAME, which is used when the value is written.
            String attrValue = aModel.valueOf("@gr:icon");
            // The error status is reset before each check, so a previous "File not found" does not
            // outlive a corrected path.
            setErrorStatus(null);
            try {
                if (StringUtils.isNotBlank(attrValue)) {
                    // The path is resolved against the project holding the model's file, e.g.
                    // "images/a.png" means that project's images/a.png. If the model has no file,
                    // no check is made.
                    IFile file = MFPlugin.getDefault().getFile(
                            aModel.getRootElement());
                    if (file != null) {
                        IProject project = file.getProject();
                        file = project.getFile(attrValue);
                        if (file == null || !file.exists()) {
                            setErrorStatus("File not found");
                        }
                    }
                }
            } catch (Throwable e) {
                WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
            }
            ((Text) ctrl).setText(attrValue);
        }
        // The clear link follows the text after every refresh. It is enabled only when the text is
        // non-empty.
        refreshClearLink();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#setEnabledBtns
     * (boolean)
     */
    @Override
    protected void setEnabledBtns(boolean btnEditable) {
        // The base class enables the buttons first. The clear link is then disabled again if the
        // text is empty.
        super.setEnabledBtns(btnEditable);
        if (btnEditable) refreshClearLink();
    }

    /**
     * Enables the 'clear text field contents' hyperlink only when the property
     * text control is not empty.
     */
    protected final void refreshClearLink() {
        if (clearLink != null) {
            boolean clearEnabled = !((Text) ctrl).getText().equals("");
            clearLink.setEnabled(clearEnabled);
        }
    }
}
