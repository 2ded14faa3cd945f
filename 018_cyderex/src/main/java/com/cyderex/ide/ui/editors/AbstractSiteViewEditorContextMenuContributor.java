/*
 * Adds a "Reports" submenu to the site view editor's context menu when the selection is a
 * top-level page whose layout style is "Reports" and whose page layout is not
 * "Reports/MergeReports". The submenu and its two actions are built once in the constructor and
 * reused: each time the menu is shown, they are pointed at the selected page.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.actions.CreateSampleDataSourceAction;
import com.cyderex.ide.ui.actions.SynchronizeReportAction;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractSiteViewEditorContextMenuContributor
extends AbstractWebViewEditorContextMenuContributor {

	/**
	 * One submenu instance is reused for every menu the editor shows, so it must be emptied before
	 * it is refilled.
	 */
	private MenuManager reportsSubMenu;

	public AbstractSiteViewEditorContextMenuContributor(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		reportsSubMenu = new MenuManager("Reports");
		syncReportAction= new SynchronizeReportAction(workbenchPart);
		sampleAction=new CreateSampleDataSourceAction(workbenchPart);
	}

	private SynchronizeReportAction syncReportAction;
	private CreateSampleDataSourceAction sampleAction;

	@Override
	public void contributeToMenu(IMenuManager menu, Point location, ISelection selection) {
		super.contributeToMenu(menu, location, selection);
		IMFElement elem = SelectionHelper.getModelElement(selection, true);
		if (elem instanceof IPage && ((IPage)elem).isTopLevelPage() ){
			// Both conditions come from layout attributes read with valueOf. Merge-report pages
			// share the "Reports" style but are left out here.
			if (elem.valueOf("@layout:style").equals("Reports") && !elem.valueOf("@layout:pageLayout").equals("Reports/MergeReports") ){
				// Without this, every right-click on a report page would append the two actions to
				// the same submenu again.
				reportsSubMenu.removeAll();
				reportsSubMenu.add(syncReportAction);
				reportsSubMenu.add(sampleAction);
				// The actions are reused, so the current page is set on them each time before the
				// menu is shown.
				syncReportAction.setPage((IPage) elem);
				sampleAction.setPage((IPage) elem);
				menu.appendToGroup(GEFActionConstants.GROUP_REST, reportsSubMenu);
			}
		}
		
	}

}
