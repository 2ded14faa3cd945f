package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * Breadcrumb of {@link MFGraphEditor} type editors.
 */
public class WebMLBreadcrumb extends WebMLTreeBreadcrumb {

    /**
     * Adds nothing of its own. All behaviour comes from WebMLTreeBreadcrumb.
     */
    public WebMLBreadcrumb(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

}
