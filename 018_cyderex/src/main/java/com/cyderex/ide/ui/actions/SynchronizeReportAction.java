/*
 * An always-enabled action that synchronizes the report of the page set through setPage, using
 * ReportHelper with the active shell.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.reports.ReportHelper;

import org.eclipse.ui.IWorkbenchPart;

public class SynchronizeReportAction extends LazySelectionAction {

	/**
	 * The page stays null until setPage is called, and run passes whatever value is current.
	 */
	private IPage page;

	public SynchronizeReportAction(IWorkbenchPart part) {
		super(part);
		// The id is the class's fully qualified name.
		this.setId(this.getClass().getName());
		this.setText("Synchronize Report");
		this.setDescription("Synchronize Report");
		this.setImageDescriptor(WebMLImages
				.getDescriptor(WebMLImages.Key.SYNC_REPORT));
	}

	@Override
	protected final boolean calculateEnabled() {
		return true;
	}

	public void setPage(IPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		ReportHelper helper = new ReportHelper(page, Workbenches.getActiveShell());
		helper.synchronizePageReport();
	}
}
