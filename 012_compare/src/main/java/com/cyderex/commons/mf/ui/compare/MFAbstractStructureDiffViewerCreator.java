/*
 * Builds structure diff viewers for the compare framework. It returns null when MF compare is off;
 * otherwise it runs the whitespace check with the parent's shell and the configuration, then
 * delegates creation to the compare manager a subclass supplies.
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
public abstract class MFAbstractStructureDiffViewerCreator implements
		IViewerCreator {
	@Override
	public final Viewer createViewer(Composite parent, CompareConfiguration config) {
		try {
		    final boolean useMFCompare = MFComparePlugin.useMFCompare();
		    if(!useMFCompare){
			    return null;
		    }
		    // Runs before getCompareManager, so the check still happens even if the manager later
		    // fails.
		    MFCompareHelper.checkIgnoreWhiteSpace(parent.getShell(), config);
		    final IMFCompareManager mfCompareManager = getCompareManager();
		    return mfCompareManager.createStructureDiffViewer(parent, config);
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
