/*
 * Id-reference property item whose choices are the databases of the element's web project data
 * model. It adds a Bundle Store Mapping hyperlink at index 1 and leaves every other hyperlink
 * index to the base class. The first constructor takes the attribute name from the unit property's
 * "attributeName" entry and the label from the unit property.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.IUnitProperty;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class BundleDatabasePropertyItem extends WebMLIdRefPropertyItem {
    
    public BundleDatabasePropertyItem(final IUnitProperty unitProp, final int externalEditorsCount) {
        this(unitProp.get("attributeName"), unitProp.getLabel(), externalEditorsCount);
    }
    
    public BundleDatabasePropertyItem(final String attrName, final String labelText, final int externalEditorsCount) {
        // The prompt and the false flag go unchanged to WebMLIdRefPropertyItem.
        super(attrName,
              labelText,
              "Choose a database:",
              false,
              externalEditorsCount);
    }

    @Override
    protected List<?> getAvailableElements(final IMFElement elem,
            final boolean multiple) {
        // The database list is returned whatever the multiple flag says.
        return ((IWebMLElement) elem).getWebProject().getDataModel()
                .getDatabaseList();
    }

    @Override
    protected ImageHyperlink createImageHyperlink(final Composite parent, final MFPropertySection propSection, final int index) {
        switch (index) {
        case 1:
            {
                // The same image is passed for both image arguments of the link.
                final ImageHyperlink bundleStoreMappingLink = createImageHyperlink(parent, propSection
                        ,"Bundle Store Mapping"
                        ,WebMLImages.get(WebMLImages.Key.DB_JOB_STORE)
                        ,WebMLImages.get(WebMLImages.Key.DB_JOB_STORE));
                
                bundleStoreMappingLink.addHyperlinkListener(new HyperlinkAdapter() {
                    @Override
                    public void linkActivated(final HyperlinkEvent e) {
                        createJobStoreMappingActivated(bundleStoreMappingLink, propSection);
                    }
                });
                
                return bundleStoreMappingLink;
            }
        default:
            // Index 0 and any index other than 1 go to the base class.
            return super.createImageHyperlink(parent, propSection, index);
        }
    }

    
    protected void createJobStoreMappingActivated(final ImageHyperlink editLink, final MFPropertySection propSection) {
        MFDebugHelper.printOutTraceLine("TODO 4 Kim              ");
    }
}
