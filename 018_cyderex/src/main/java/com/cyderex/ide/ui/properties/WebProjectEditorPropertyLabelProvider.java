/*
 * Editor property label provider that delegates text to the shared WebML element label provider.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.ui.properties.AbstractEditorPropertyLabelProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class WebProjectEditorPropertyLabelProvider extends
        AbstractEditorPropertyLabelProvider {

    public WebProjectEditorPropertyLabelProvider() {
        super(WebMLElementLabelProvider.INSTANCE);
    }
    
    /**
     * Only IWebMLElement instances are accepted.
     */
    protected final boolean isValid(Object element) {
        return element instanceof IWebMLElement;
    }
}
