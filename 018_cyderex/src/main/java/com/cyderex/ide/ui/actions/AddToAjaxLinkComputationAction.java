package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.ui.dialogs.ListSelectionAdvancedDialog;
import com.cyderex.ide.ui.properties.AJAXPropertyHelper;
import com.cyderex.ide.ui.properties.items.ComputedUnitsItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds the selected content units to the units computed by an incoming generic
 * link of their page.
 */
public class AddToAjaxLinkComputationAction extends MFSelectionAction {

	public AddToAjaxLinkComputationAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected boolean calculateEnabled() {
		// While the AJAX plugin is disabled the action stays off, whatever the selection.
		if (!AJAXPropertyHelper.isAJAXPluginEnabled())
			return false;
		List<IMFElement> modelElemList = SelectionHelper.getModelElements(
				getSelection(), true);
		if (modelElemList == null || modelElemList.isEmpty())
			return false;
		// Every selected element must be a content unit, so a mixed selection disables the action.
		for (IMFElement elem : modelElemList)
			if (!(elem instanceof IContentUnit))
				return false;
		return true;
	}

	public void run() {
		Shell shell = Workbenches.getActiveShell();

		Set<String> extraUnitIds = new HashSet<String>();
		IAbstractPage page = null;

		List<IMFElement> modelElemList = SelectionHelper.getModelElements(
				getSelection(), true);
		// All selected units must be content units under one top-level page. A unit without a
		// page, or from a different page, ends the run without any change.
		if (modelElemList != null && !modelElemList.isEmpty()) {
			for (IMFElement elem : modelElemList) {
				// used just the content units selected
				if (!(elem instanceof IContentUnit))
					return;
				// all the content units are in the same page and inform which
				// is the link's source page
				IAbstractPage tempPage = WebModelHelper
						.getTopLevelAbstractPage(elem);
				if (tempPage == null)
					return;
				if (page == null)
					page = tempPage;
				else if (page != tempPage)
					return;
				// Ids go into a set, so duplicate selections collapse.
				extraUnitIds.add(elem.valueOf("@id"));
			}

			// this should never happen
			if (page == null)
				return;

			// get a link to add, or exit
			IGenericLink link = chooseLink(shell, page);
			// A null link means the dialog was cancelled or nothing was chosen.
			if (link == null)
				return;

			// This cast, like the command stack lookup, requires the part to be an MFGraphEditor.
			EditPartViewer editPartViewer = (EditPartViewer) ((MFGraphEditor) getWorkbenchPart())
					.getAdapter(EditPartViewer.class);
			// create a command and execute it
			AbstractMFCommand cmd = ComputedUnitsItem.getNewComputeUnitsCommand(
					shell, link, extraUnitIds, editPartViewer);
			// The factory may return null, in which case nothing is executed.
			if (cmd!=null) {
				getWorkbenchPart().getAdapter(
						CommandStack.class).execute(cmd);			
			}
		}
	}

	private final static IGenericLink chooseLink(Shell shell,
			IAbstractPage page) {
		IGenericLink link = null;

		// create a list of links
		List<IGenericLink> incomingLinks = new ArrayList<IGenericLink>();
		// Only generic links are offered among the page's incoming links, which are gathered
		// recursively.
		for (IMFElement obj : WebModelHelper
				.getAllIncomingLinksRecursively(page))
			if (obj instanceof IGenericLink)
				incomingLinks.add((IGenericLink) obj);

		// ask to select a link
		ListSelectionAdvancedDialog selDialog = new ListSelectionAdvancedDialog(
				shell, incomingLinks, true, new String[] { "Generic Link",
						"Source", "Target" });
		// The help id is built from the class name, giving
		// "com.cyderex.ide.ui.AddToAjaxLinkComputationActionDialog".
		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ AddToAjaxLinkComputationAction.class.getSimpleName()
				+ "Dialog");
		selDialog.setTableLabelProvider(TABLE_INSTANCE);
		selDialog.setTitle("Incoming Generic Link Selection");
		selDialog.setDescription("Choose an incoming generic link:");
		if (selDialog.open() == Dialog.OK)
			link = (IGenericLink) selDialog.getFirstResult();
		return link;
	}

	private static ListSelectionAdvancedDialog.TableLabelProvider TABLE_INSTANCE = new ListSelectionAdvancedDialog.TableLabelProvider() {

		@Override
		protected Object getObjectForColumn(Object element, int columnIndex) {
			IGenericLink link = (IGenericLink) element;
			// The column indexes follow the header order: 0 is the link, 1 its parent element as
			// source, 2 its target.
			switch (columnIndex) {
			case 0:
				return link;
			case 1:
				return link.getParentElement();
			case 2:
				return link.getTargetElement();
			default:
				return null;
			}
		}
	};
}
