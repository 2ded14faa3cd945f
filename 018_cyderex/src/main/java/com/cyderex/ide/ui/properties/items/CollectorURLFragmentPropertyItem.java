/*
 * Edits a space-separated list of id references to CollectorParameter elements. The references are
 * chosen in a dialog sorted by case-insensitive label, and multi-selection follows the flag given
 * to the constructor. After the superclass refresh, if the web model's enableURLFragments
 * attribute is exactly "true", the text control is rewritten as a URL fragment path built from
 * each referenced element's label. When the dialog reorders candidates, checked elements move to
 * the front.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.widgets.Text;

public class CollectorURLFragmentPropertyItem
        extends IdRefsPropertyItem {
    private final boolean multiple;
    
    public CollectorURLFragmentPropertyItem(String attrName, String labelText,
            boolean multiple, int externalEditorsCount) {
        // The dialog prompt comes from the label, e.g. label "Parameters" gives "Choose
        // Parameters:".
        super(attrName, labelText, "Choose " + labelText + ':', false,
                externalEditorsCount);
        this.multiple = multiple;
    }
    
    @Override
    public boolean enableDialogMultiSelection(IMFElement elem) {
        return multiple;
    }
    
    @Override
    public void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
        super.refresh(models, model, commonParent, data);
        // With no model the text is cleared and the fragment logic is skipped, because that logic
        // needs the model's root element.
        if (model == null) {
            ((Text) ctrl).setText("");
            return;
        }
        // The root element is cast to IWebProject, so this expects the model to sit under a web
        // project.
        IWebModel webModel = ((IWebProject) model.getRootElement())
                .getWebModel();
        boolean enableFragments = "true"
                .equals(webModel.valueOf("@enableURLFragments"));
        if (enableFragments) {
            String value = model.valueOf('@' + getAttributeName());
            StringBuffer sb = new StringBuffer();
            // Each id becomes one "/{label}" segment, e.g. value "p1 p2" with labels A and B gives
            // "/{A}/{B}". An empty value splits into no tokens and leaves the text empty.
            for (String token : StringUtils.split(value, ' ')) {
                String label = WebMLElementLabelProvider
                        .getIdRefsValueAsText(model.getRootElement(), token);
                sb.append("/{" + label + "}");
            }
            ((Text) ctrl).setText(sb.toString());
        }
    }
    
    @Override
    protected String getHelpContextId() {
        return "com.cyderex.ide.ui."
                + this.getClass().getSimpleName() + "Dialog";
    }
    
    @Override
    protected IBaseLabelProvider getDialogLabelProvider() {
        return WebMLElementLabelProvider.INSTANCE;
    }
    
    @Override
    protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
        List<IWebMLElement> allElements = new ArrayList<IWebMLElement>();
        // Candidates are the elements selected by "CollectorParameter" under elem, sorted
        // case-insensitively by label before they are returned.
        for (IMFElement child : elem.selectElements("CollectorParameter")) {
            allElements.add((IWebMLElement) child);
        }
        Collections.sort(allElements,
                WebMLCaseInsensitiveLabelComparator.INSTANCE);
        return allElements;
    }
    
    @Override
    protected void reorderAvailableElements(List<IMFElement> allElements,
            List<IMFElement> checkedElements) {
        // Works on copies so allElements can be cleared and refilled in place, keeping the
        // caller's list reference. The result is the checked elements in checked order, then the
        // rest in their old order, e.g. all [a,b,c] with checked [c] becomes [c,a,b].
        List<IMFElement> oldList = new ArrayList<IMFElement>(allElements);
        List<IMFElement> newList = new ArrayList<IMFElement>(checkedElements);
        oldList.removeAll(checkedElements);
        newList.addAll(oldList);
        allElements.clear();
        allElements.addAll(newList);
    }
    
    @Override
    protected final IMFElementLabelProvider getMFElementLabelProvider() {
        return WebMLElementLabelProvider.INSTANCE;
    }
}
