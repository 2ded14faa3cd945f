/*
 * Base for listeners that receive a workbench page's post-selection events for as long as they
 * live. The constructor registers the new instance with the page straight away, and dispose
 * removes it from that same page. Subclasses supply selectionChanged.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;

import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Utility class to listen to selection changes in a page of a site.
 */
abstract class SitePagePostSelectionListener implements ISelectionListener {
    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                                      Instance Fields                                   *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/

    private final IWorkbenchPage page;
    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                                        Constructors                                    *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/
    
    /**
     * Constructs a new {@link SitePagePostSelectionListener}.
     * 
     * @param page site's page (non-null)
     */
    SitePagePostSelectionListener(final IWorkbenchPage page) {
        super();
        this.page = page;
        // A null page fails this check before any registration is attempted, so dispose can always
        // rely on a non-null page.
        Preconditions.checkNotNull(this.page);
        // Registration happens in this constructor, before any subclass constructor body has run.
        page.addPostSelectionListener(this);
    }
    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                               Public instance methods                                  *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/
    
    /**
     * Disposes this {@link SitePagePostSelectionListener}.
     */
    public final void dispose() {
        // Until this runs, the page keeps a reference to this listener and keeps delivering
        // post-selection events to it.
        this.page.removePostSelectionListener(this);
    }
}
