/*
 * Shows a page's URL fragment as read-only text, with a hyperlink that opens a checked-list dialog
 * for choosing the fragment entries. When the link is clicked, the handler gathers candidates from
 * the page's unit-free variables and its input parameters, and builds label and image maps that
 * the nested label provider uses both for display and for sorting. When the dialog closes with OK,
 * the checked ids are joined with spaces and submitted as a SetAttributeCommand through the
 * property section. refresh fills the text and enables the row only for top-level pages whose web
 * model enables URL fragments.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.PageURLFragmentAttributeDescriptor;
import com.cyderex.ide.core.operations.PageUpdateStrategy;
import com.cyderex.ide.core.operations.VariableUpdateStrategy;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class PageURLFragmentPropertyItem extends
        AbstractPropertyItem {

    /**
     * Dialog title, description prefix and help id; the constructor turns null into an empty
     * string, so none of them is ever null.
     */
    private final String titleDialog;
    private final String descriptioDialog;
    private final String helpId;

    /**
     * Resolves display text for a fragment token in a fixed order: a token that resolves to an
     * IVariable uses the shared WebML label; otherwise its parameter label is used; otherwise the
     * token is wrapped in question marks, so "abc" shows as "?abc?".
     */
    private static final class _LabelProvider extends LabelProvider {

        private final IMFRootElement rootElement;
        private final Map<String, Image> paramImagesMap;
        private final Map<String, String> paramLabelsMap;

        public _LabelProvider(IMFRootElement rootElement, Map<String, String> paramLabelsMap, Map<String, Image> paramImagesMap) {
            this.rootElement = rootElement;
            this.paramLabelsMap = paramLabelsMap;
            this.paramImagesMap = paramImagesMap;
        }

        @Override
        public String getText(Object object) {
            if (object == null) {
                return "";
            }
            String token = (String) object;
            IMFElement element = rootElement.getElementById(token);
            if (element instanceof IVariable) {
                return WebMLElementLabelProvider.INSTANCE.getText(element);
            }
            String label = paramLabelsMap.get(token);
            if (label != null) {
                return label;
            }
            return new StringBuilder(String.valueOf('?')).append(token).append('?').toString();
        }

        @Override
        public Image getImage(Object object) {
            if (object == null) {
                return null;
            }
            String token = (String) object;
            IMFElement element = rootElement.getElementById(token);
            if (element instanceof IVariable) {
                return WebMLElementLabelProvider.INSTANCE.getImage(element);
            }
            Image image = paramImagesMap.get(token);
            if (image != null) {
                return image;
            }
            String label = paramLabelsMap.get(token);
            if (label != null) {
                return WebMLImages.get(WebMLImages.Key.LINK_PARAMETER);
            }
            return MFImages.get(MFImages.Key.BLANK);
        }
    }

    public PageURLFragmentPropertyItem(int externalEditorsCount, String titleDialog, String descriptioDialog, String helpId) {
        // The row label is always "URL Fragment"; only the count of external editors comes from
        // the caller.
        super("URL Fragment", externalEditorsCount);
        this.titleDialog = StringUtils.defaultString(titleDialog);
        this.descriptioDialog = StringUtils.defaultString(descriptioDialog);
        this.helpId = StringUtils.defaultString(helpId);
    }

    @Override
    protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
        // Only the first hyperlink slot gets a link; every other index gets none.
        if (index != 0) {
            return null;
        }
        final ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
        editLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                IPage page = (IPage) propSection.getSingleModel();
                if (page == null) {
                    return;
                }
                // The attribute holds whitespace-separated tokens, so "v1 p2" becomes the list
                // [v1, p2].
                String oldValue = page.valueOf("@urlFragment");
                List<String> oldValueAsList = new ArrayList<String>(Arrays.asList(StringUtils.split(oldValue)));
                List<String> availableValues = new ArrayList<String>();
                for (IVariable variable : page.getVariableList()) {
                    // A variable is a candidate only when it has no @unitId, and it is identified
                    // by its @id.
                    if (StringUtils.isBlank(variable.valueOf("@unitId"))) {
                        availableValues.add(variable.valueOf("@id"));
                    }
                }
                // Each input parameter is offered under its name. Its image comes from the element
                // its refId points to, or is the DOM type icon for "xml" parameters that have no
                // refId.
                Set<VariableUpdateStrategy.ParameterInfo> inputParameters = PageUpdateStrategy.getParameterInfoList(page, page.getRootElement());
                Map<String, String> paramLabelsMap = new HashMap<String, String>();
                Map<String, Image> paramImagesMap = new HashMap<String, Image>();
                for (VariableUpdateStrategy.ParameterInfo paramInfo: inputParameters) {
                    paramLabelsMap.put(paramInfo.name, paramInfo.label);
                    availableValues.add(paramInfo.name);
                    String refId = paramInfo.refId;
                    if (!StringUtils.isBlank(refId)) {
                        IMFElement element = page.getElementById(refId);
                        if (element != null) {
                            paramImagesMap.put(paramInfo.name, WebMLElementLabelProvider.INSTANCE.getImage(element));
                        }
                    } else if ("xml".equals(paramInfo.type)) {
                        paramImagesMap.put(paramInfo.name, WebMLImages.get(WebMLImages.Key.DOM_TYPE));
                    }
                }
                // already selected values come first, in their current order
                List<String> input = new ArrayList<String>();
                // Removing each kept token from the candidates stops it from being listed twice.
                // Tokens that are no longer available are left out of the dialog input.
                for (String fragment: oldValueAsList) {
                    if (availableValues.contains(fragment)) {
                        input.add(fragment);
                        availableValues.remove(fragment);
                    }
                }
                final _LabelProvider labelProvider = new _LabelProvider(page.getRootElement(), paramLabelsMap, paramImagesMap);
                // The remaining candidates are sorted case-insensitively by their shown label, so
                // "beta" comes before "Gamma" even though an uppercase letter would sort first in
                // a plain comparison.
                Collections.sort(availableValues, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        return labelProvider.getText(o1).compareToIgnoreCase(labelProvider.getText(o2));
                    }
                });
                input.addAll(availableValues);

                CheckedListSelectionDialog<String> selDialog = new CheckedListSelectionDialog<String>(editLink.getShell(), input, true);
                selDialog.setHelpContextId(helpId);
                selDialog.setLabelProvider(labelProvider);
                selDialog.setTitle(titleDialog);
                // For example, the description "Select fragments" on a page labelled "Home"
                // becomes "Select fragments for 'Home':".
                selDialog.setDescription(new StringBuilder(String.valueOf(descriptioDialog))
                                    .append(" for '").append(WebMLElementLabelProvider.INSTANCE.getText(page))
                                    .append("':").toString());
                selDialog.setInitialElementSelections(oldValueAsList);
                if (selDialog.open() == Dialog.OK) {
                    Object[] result = selDialog.getResult();
                    // Checked ids are joined with single spaces, e.g. [a, b] gives "a b". Because
                    // the result is compared as a string, changing only the order also counts as a
                    // change.
                    String newValue = StringUtils.join(result, ' ');
                    if (!newValue.equals(oldValue)) {
                        // The change goes through the property section as a command; its
                        // description is "Change " followed by the row label.
                        SetAttributeCommand cmd = new SetAttributeCommand(page, "urlFragment", newValue, page.getModelId(), null);
                        propSection.valueChanged("urlFragment", cmd, new StringBuilder("Change ").append(getLabelText()).toString());
                    }
                }
            }
        });
        return editLink;
    }

    @Override
    protected final Control createPropertyControl(Composite parent, MFPropertySection propSection) {
        // Plain text widget, created empty and filled by refresh.
        return propSection.getWidgetFactory().createText(parent, "");
    }

    // the text is always read-only; editing goes through the selection dialog
    @Override
    protected final void setEnabledCtrl(boolean ctrlEditable) {
        super.setEnabledCtrl(false);
    }

    @Override
    public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
            Object data) {
        // The text stays empty and the row disabled unless the model is a top-level page and the
        // web model's enableURLFragments is exactly "true".
        String txt = "";
        boolean flag = false;
        if (model != null) {
            // The model is cast to IPage, so this item expects page models only.
            flag = ((IPage) model).isTopLevelPage();
        }
        if (model != null && flag) {
            // The root element is cast to IWebProject to reach the web model that holds the
            // project-wide switch.
            IWebModel webModel = ((IWebProject) model.getRootElement()).getWebModel();
            flag = "true".equals(webModel.valueOf("@enableURLFragments"));
            if (flag) {
                // Shows a label derived by the attribute descriptor rather than the raw token
                // string.
                txt = PageURLFragmentAttributeDescriptor.getPropertyLabel(model.getRootElement(), model.valueOf("@urlFragment"));
            }
        }
        ((Text) ctrl).setText(txt);
        // Enables or disables the row; setEnabledCtrl above still keeps the text itself read-only.
        setEnabled(flag);
    }
}
