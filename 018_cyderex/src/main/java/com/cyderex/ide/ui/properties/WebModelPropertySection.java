/*
 * Shows the web model's home site view and default locale in two text items with no external
 * editors. On refresh, each attribute holds an id. The XPath id() function resolves it to the
 * referenced element, and the shared WebML label provider turns that element into the displayed
 * text.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class WebModelPropertySection extends AbstractWebMLPropertySection {
    
    private TextFieldPropertyItem homeSiteViewItem;
    
    private TextFieldPropertyItem defaultLocaleItem;
    
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        final int externalEditorsCount = 0;
        homeSiteViewItem = new TextFieldPropertyItem("homeSiteView", "Home Site View: ", true, externalEditorsCount);
        homeSiteViewItem.createControls(gridComposite, this);
        defaultLocaleItem = new TextFieldPropertyItem("defaultLocale", "Default Locale: ", true, externalEditorsCount);
        defaultLocaleItem.createControls(gridComposite, this);
    }
    
    protected void refresh(List<IMFElement> models,
            IMFElement model,
            IMFElement commonParent,
            boolean isEditableProject,
            IMFRootElement rootElement, IProject[] referencedProjects) {
        // Looks up the element whose id matches the defaultLocale attribute; the cast assumes that
        // element is an ILocale.
        ILocale locale = (ILocale) model.selectSingleElement("id(@defaultLocale)");
        defaultLocaleItem.setText(WebMLElementLabelProvider.INSTANCE.getText(locale));
        // Resolved the same way through homeSiteView; the cast assumes the result is an ISiteView.
        ISiteView siteView = (ISiteView) model.selectSingleElement("id(@homeSiteView)");
        homeSiteViewItem.setText(WebMLElementLabelProvider.INSTANCE.getText(siteView));
        // Both items become read-only only here; they are never made writable again in this
        // method.
        if (!isEditableProject) {
            defaultLocaleItem.setReadOnly(true);
            homeSiteViewItem.setReadOnly(true);
        }
    }
}
