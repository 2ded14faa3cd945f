/*
 * Shows the web model's space-separated urlFragment attribute in a disabled text field and edits
 * it through a checked-list dialog opened from a single hyperlink. The dialog offers the
 * "targetURLName" token plus the id of every context parameter, and the nested label provider
 * turns each token into a readable label and icon. On OK the checked tokens are joined with spaces
 * and written back as one SetAttributeCommand, sent only when the string differs. refresh shows
 * the resolved label only while the model's enableURLFragments attribute equals "true", and
 * enables or disables the item to match.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.GlobalURLFragmentAttributeDescriptor;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * This class is responsible for rendering the Global URL Fragment item within
 * the Properties view.
 * 
 */
public final class GlobalURLFragmentPropertyItem extends AbstractPropertyItem {
    /**
     * Label provider for the URL fragment tokens
     */
    private static final class _LabelProvider extends LabelProvider {
        /**
         * Root element used to resolve the tokens
         */
        private final IMFRootElement rootElement;

        /**
         * Creates a new URL fragment token label provider
         * 
         * @param rootElement
         *            the root element used to resolve the tokens
         */
        public _LabelProvider(IMFRootElement rootElement) {
            // The root element is used only to look up context parameters by id in getText and
            // getImage.
            this.rootElement = rootElement;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
         */
        public String getText(Object object) {
            // A null object gets an empty label, so the dialog never casts or looks up null.
            if (object == null)
                return "";
            String token = (String) object;
            // "targetURLName" is a fixed token, not an element id, so it is matched before any id
            // lookup.
            if ("targetURLName".equals(token))
                return "Target URL Name";
            // Tokens that resolve to an element other than an IContextParameter fall through to
            // the unknown-token case below.
            IMFElement element = rootElement.getElementById(token);
            if (element instanceof IContextParameter)
                return WebMLElementLabelProvider.INSTANCE.getText(element);
            // Unresolved tokens are wrapped in question marks, e.g. a stale token "p7" is shown as
            // "?p7?".
            return new StringBuilder(String.valueOf('?')).append(token)
                    .append('?').toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
         */
        public Image getImage(Object object) {
            // Same resolution order as getText; unknown tokens get the blank image so rows stay
            // aligned.
            if (object == null)
                return null;
            String token = (String) object;
            if ("targetURLName".equals(token))
                return WebMLImages.get(WebMLImages.Key.TARGET_URL_NAME);
            IMFElement element = rootElement.getElementById(token);
            if (element instanceof IContextParameter)
                return WebMLElementLabelProvider.INSTANCE.getImage(element);
            return MFImages.get(MFImages.Key.BLANK);
        }
    }

    /**
     * Dialog title message
     */
    private final String titleDialog;

    /**
     * Dialog description title
     */
    private final String descriptioDialog;

    /**
     * Dialog help id
     */
    private final String helpId;

    /**
     * Creates a new Global URL Fragment item within the Properties view
     * 
     * @param externalEditorsCount
     *            the number of external editors
     * @param titleDialog
     *            the dialog title message
     * @param descriptioDialog
     *            the dialog description title
     * @param helpId
     *            the dialog help id
     * @see AbstractPropertyItem#AbstractPropertyItem(String, int)
     */
    public GlobalURLFragmentPropertyItem(int externalEditorsCount,
            String titleDialog, String descriptioDialog, String helpId) {
        super("Global URL Fragment", externalEditorsCount);
        // Nulls become empty strings so the dialog setters below never receive null.
        this.titleDialog = StringUtils.defaultString(titleDialog);
        this.descriptioDialog = StringUtils.defaultString(descriptioDialog);
        this.helpId = StringUtils.defaultString(helpId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#
     * createImageHyperlink
     * (org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf
     * .ui.properties.MFPropertySection, int)
     */
    protected ImageHyperlink createImageHyperlink(Composite parent,
            final MFPropertySection propSection, int index) {
        // Only the first hyperlink slot gets a link; every other index gets none.
        if (index != 0)
            return null;
        ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
        editLink.addHyperlinkListener(new HyperlinkAdapter() {
            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.ui.forms.events.HyperlinkAdapter#linkActivated(org.eclipse
             * .ui.forms.events.HyperlinkEvent)
             */
            public void linkActivated(HyperlinkEvent e) {
                // Nothing happens unless the section has exactly one model to edit.
                IMFElement elem = propSection.getSingleModel();
                if (elem == null)
                    return;
                // The cast requires the selected element's root to be an IWebProject; the
                // attribute lives on the web model, not on the selected element.
                IWebModel webModel = ((IWebProject) elem.getRootElement())
                        .getWebModel();
                final _LabelProvider labelProvider = new _LabelProvider(
                        webModel.getRootElement());
                // The stored value is a whitespace-separated token list, e.g. "c2 targetURLName
                // c1".
                String oldValue = webModel.valueOf("@urlFragment");
                // StringUtils.split breaks on whitespace and drops empty pieces, so "a  b" gives
                // [a, b].
                List<String> oldValueAsList = new ArrayList<String>(
                        Arrays.asList(StringUtils.split(oldValue)));
                // Every selectable token: the fixed target URL token first, then one id per
                // context parameter.
                List<String> availableValues = new ArrayList<String>();
                availableValues.add("targetURLName");
                for (IContextParameter ctxParam : ((IWebProject) elem
                        .getRootElement()).getWebModel()
                        .getContextParameterList())
                    availableValues.add(ctxParam.valueOf("@id"));
                List<String> input = new ArrayList<String>();
                // Stored tokens keep their saved order at the top of the list. Tokens that no
                // longer exist are dropped, and each kept token is removed from availableValues,
                // so a repeated token appears once.
                for (String value : oldValueAsList)
                    if (availableValues.contains(value)) {
                        input.add(value);
                        availableValues.remove(value);
                    }
                // Taken out of the sortable rest so that, when unchecked, it is always placed last
                // (see below).
                availableValues.remove("targetURLName");
                // The rest are ordered case-insensitively by their displayed label, not by id.
                Collections.sort(availableValues, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        return labelProvider.getText(o1).compareToIgnoreCase(
                                labelProvider.getText(o2));
                    }
                });
                // Worked example: stored "c2 targetURLName c1" with parameters c1, c2, c3 gives
                // input [c2, targetURLName, c1, c3]; with stored "c1" it gives [c1, c2, c3,
                // targetURLName].
                input.addAll(availableValues);
                if (!input.contains("targetURLName"))
                    input.add("targetURLName");
                // The list is built fresh on each click, so the dialog always reflects the current
                // context parameters.
                CheckedListSelectionDialog<String> selDialog = new CheckedListSelectionDialog<String>(
                        editLink.getShell(), input, true);
                selDialog.setHelpContextId(helpId);
                selDialog.setLabelProvider(labelProvider);
                selDialog.setTitle(titleDialog);
                selDialog.setDescription(descriptioDialog);
                // The saved tokens start checked; unknown ones are also passed, but they are not
                // in the input list.
                selDialog.setInitialElementSelections(oldValueAsList);
                // Cancelling leaves the attribute untouched.
                if (selDialog.open() == Window.OK) {
                    // The result holds the checked tokens, which are joined with single spaces
                    // below.
                    Object res[] = selDialog.getResult();
                    String newValue = StringUtils.join(res, ' ');
                    // The comparison is on raw strings, so a stored value with extra spaces, e.g.
                    // "a  b", counts as changed even when "a b" is chosen again.
                    if (!newValue.equals(oldValue)) {
                        // The command targets the web model, not the selected element, and uses
                        // the web model's id.
                        SetAttributeCommand cmd = new SetAttributeCommand(
                                webModel, "urlFragment", newValue,
                                webModel.getModelId(), null);
                        // The section runs the command under an undo label made of "Change " plus
                        // this item's label.
                        propSection.valueChanged("urlFragment", cmd,
                                (new StringBuilder("Change "))
                                        .append(getLabelText()).toString());
                    }
                }
            }
        });
        return editLink;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#createPropertyControl
     * (org.eclipse.swt.widgets.Composite,
     * com.cyderex.commons.mf.ui.properties.MFPropertySection)
     */
    protected final Control createPropertyControl(Composite parent,
            MFPropertySection propSection) {
        // A plain text widget; setEnabledCtrl keeps it disabled, so the value is changed only
        // through the dialog.
        return propSection.getWidgetFactory().createText(parent, "");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#setEnabledCtrl
     * (boolean)
     */
    protected final void setEnabledCtrl(boolean ctrlEditable) {
        // The requested state is ignored, so the text never becomes editable.
        super.setEnabledCtrl(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cyderex.commons.mf.ui.properties.AbstractPropertyItem#refresh(java
     * .util.List, com.cyderex.commons.mf.IMFElement,
     * com.cyderex.commons.mf.IMFElement, java.lang.Object)
     */
    public void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
        // Without a model the field is cleared and the item is disabled.
        String txt = "";
        boolean flag = false;
        if (model != null) {
            IWebModel webModel = ((IWebProject) model.getRootElement())
                    .getWebModel();
            // Only the exact string "true" enables the item; a missing web model also leaves it
            // disabled.
            flag = webModel != null
                    && "true".equals(webModel.valueOf("@enableURLFragments"));
            // The label comes from the descriptor, which renders the token list against the root
            // element.
            if (flag)
                txt = GlobalURLFragmentAttributeDescriptor
                        .getPropertyLabel(model.getRootElement(),
                                webModel.valueOf("@urlFragment"));
        }
        ((Text) ctrl).setText(txt);
        // The enabled state follows the flag whether or not text was set.
        setEnabled(flag);
    }
}
