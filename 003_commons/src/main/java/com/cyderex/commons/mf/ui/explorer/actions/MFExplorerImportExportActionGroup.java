/*
 * Supplies the workbench import and export wizard actions for the explorer view's context menu,
 * created once in makeActions with IDE tool images for the enabled and disabled states. Each time
 * the menu is filled, both actions receive the current context selection, which must be an
 * IStructuredSelection, and a separator is added after them. dispose releases both actions before
 * the base group.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ExportResourcesAction;
import org.eclipse.ui.actions.ImportResourcesAction;

@SuppressWarnings("restriction")
public class MFExplorerImportExportActionGroup extends
		MFExplorerActionGroup {

	protected ImportResourcesAction importAction;
	protected ExportResourcesAction exportAction;

	public MFExplorerImportExportActionGroup(MFExplorerView view) {
		super(view);
	}

	@Override
	protected final void makeActions() {
		importAction = new ImportResourcesAction(getExplorerView()
				.getSite().getWorkbenchWindow());
		importAction.setDisabledImageDescriptor(MFUIPlugin
				.getEclipseIDEImageDescriptor("dtool16/import_wiz.gif"));
		importAction.setImageDescriptor(MFUIPlugin
				.getEclipseIDEImageDescriptor("etool16/import_wiz.gif"));

		exportAction = new ExportResourcesAction(getExplorerView()
				.getSite().getWorkbenchWindow());
		exportAction.setDisabledImageDescriptor(MFUIPlugin
				.getEclipseIDEImageDescriptor("dtool16/export_wiz.gif"));
		exportAction.setImageDescriptor(MFUIPlugin
				.getEclipseIDEImageDescriptor("etool16/export_wiz.gif"));
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
		menu.add(importAction);
		menu.add(exportAction);
		// The selection is pushed each time the menu is built, so the wizards start from what is
		// selected at that moment.
		importAction.selectionChanged(selection);
		exportAction.selectionChanged(selection);
		menu.add(new Separator());

	}

	@Override
	public void dispose() {
		importAction.dispose();
		exportAction.dispose();
		super.dispose();
	}

}
