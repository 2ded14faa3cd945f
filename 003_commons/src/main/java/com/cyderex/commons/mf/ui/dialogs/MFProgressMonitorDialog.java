/*
 * Progress dialog that hands callers a single monitor wrapping its own. The monitor is created on
 * first request and scaled to 1000 units, so work can be split into fine fractions.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.startup.commons.MFDebugHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class MFProgressMonitorDialog extends ProgressMonitorDialog {

    /**
     * Total units the wrapping SubMonitor allocates, all of which go to its one child.
     */
    private static final int PROGRESS_MAX = 1000;

	public MFProgressMonitorDialog(Shell parent) {
		super(parent);
	}

	private IProgressMonitor fProgressMonitor;

	@Override
	public final IProgressMonitor getProgressMonitor() {
		if ("".equals("x")) MFDebugHelper.printOutPending();
		
		if ("".equals("x")) return new NullProgressMonitor();
		
		// Created once and reused, so every caller gets the same child monitor; newChild claims
		// all 1000 units of the converted parent.
		if (fProgressMonitor == null) {
			fProgressMonitor = SubMonitor.convert(getSuperProgressMonitor(), PROGRESS_MAX).newChild(PROGRESS_MAX);
		}
		return fProgressMonitor;
	}
	
	/**
	 * Lets the override reach the base dialog's monitor, which getProgressMonitor itself no longer
	 * returns.
	 */
	private final IProgressMonitor getSuperProgressMonitor() {
        return super.getProgressMonitor();
    }

}
