/*
 * Entry point the compare framework calls to build a content merge viewer: it returns null when MF
 * compare is switched off and otherwise delegates creation to the compare manager a subclass
 * supplies.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The starting point to create the compare editor frontend 
 *
 */
public abstract class MFAbstractContentMergeViewerCreator implements
		IViewerCreator {

	public final Viewer createViewer(Composite parent, CompareConfiguration config) {
		try {
		    final boolean useMFCompare = MFComparePlugin.useMFCompare();
		    if(!useMFCompare){
			    return null;
		    }
		    final IMFCompareManager mfCompareManager = getCompareManager();
			return mfCompareManager.createContentMergeViewer(parent, config);
		} catch (Throwable e) {
		    Logs.logError(e, MFComparePlugin.getDefault().getBundle());			
		}
		return null;
	}

	/**
	 * Get the compare manager.
	 * @return
	 */
	public abstract IMFCompareManager getCompareManager();
}
