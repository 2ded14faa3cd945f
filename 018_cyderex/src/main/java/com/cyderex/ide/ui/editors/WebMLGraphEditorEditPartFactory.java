/*
 * Edit part factory for WebML graph editors. It passes its configuration straight to the base
 * factory and changes only where graphical comments are found, taking their XPath from the shared
 * WebMLCommentProvider instance.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.ide.core.WebMLCommentProvider;

import java.util.Map;
import java.util.Set;

public class WebMLGraphEditorEditPartFactory extends MFGraphEditorEditPartFactory {

    public WebMLGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes, 
                Map nodeConfigs, Map connConfigs) {
        super(rootPublicTypes, nodeConfigs, connConfigs);
    }
    
    @Override
    protected final String getCommentXPath(IMFRootElement root) {
        return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
    }
}
