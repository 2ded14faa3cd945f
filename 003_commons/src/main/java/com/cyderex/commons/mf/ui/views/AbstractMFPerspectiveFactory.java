/*
 * Perspective factory that makes createInitialLayout final and hands the page layout to the
 * subclass hook doCreateInitialLayout.
 */
package com.cyderex.commons.mf.ui.views;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public abstract class AbstractMFPerspectiveFactory implements IPerspectiveFactory {
    public final void createInitialLayout(IPageLayout layout){
        doCreateInitialLayout(layout);
    }

    protected abstract void doCreateInitialLayout(IPageLayout layout);
}
