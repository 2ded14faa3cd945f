/*
 * Shows a model element's XML in a property section. The short form is always offered; the full
 * form is offered only when the system property wr.dev.environment is "true". generateShortXML
 * copies the element's DOM node and rewrites its ids using a helper built from the root element.
 * It then pretty-prints the copy as UTF-8.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractXMLPropertySection;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.generator.helpers.MultiFileHelper;

import java.io.StringWriter;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class WebMLElementXMLPropertySection extends AbstractXMLPropertySection {
    
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.cyderex.ide.ui.properties.XMLPropertySectionResourceBundleMessages");
    
    protected final ResourceBundle getResourceBundle() {
        return RESOURCE_BUNDLE;
    }
    
    protected final boolean isEnableFullXML() {
        // The property is read on every call, so a change at runtime shows on the next check.
        return "true".equals(System.getProperty("wr.dev.environment"));
    }
    
    protected final boolean isEnableShortXML() {
        return true;
    }
    
    protected final String getHelpContextId(IMFElement model) {
        return "com.cyderex.ide.ui." + getClass().getSimpleName();
    }
    
    protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
        return WRPropertyDescriptionHelper.getDefault();
    }

    protected String generateShortXML(final IMFElement model) throws Throwable {
        // A null model gives empty text instead of failing on the casts below.
        if(model == null)
          return "";
        
        // The clone keeps simplifyIds from rewriting ids in the live model's DOM.
        Element element = (Element) ((MFElement)model).getDOMElement().clone();
        new MultiFileHelper(((MFElement)model.getRootElement()).getDOMElement()).simplifyIds(element);
        StringWriter sw = new StringWriter();
        OutputFormat outFormat = OutputFormat.createPrettyPrint();
        outFormat.setEncoding("UTF-8");
        XMLWriter xmlWriter = new XMLWriter(sw, outFormat);
        // Characters above 127 are written as character entities, so é comes out as &#233;.
        xmlWriter.setMaximumAllowedCharacter(127);
        xmlWriter.write(element);
        xmlWriter.flush();
        xmlWriter.close();
        // A null strip set removes leading whitespace, such as a newline the pretty printer puts
        // before the first tag.
        return StringUtils.stripStart(sw.toString(), null);
    }
}
