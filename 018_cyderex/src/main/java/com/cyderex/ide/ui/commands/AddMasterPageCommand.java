/*
 * Adds the one master page allowed under a selected site view, area or hybrid module. canExecute
 * gates the command on the selection; execute creates the page with a gr:x/gr:y location, a free
 * id and a numbered name, nests an empty content-units container in it and opens direct editing,
 * while undo and redo remove and re-add that same page and move the selection to the parent or the
 * page.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddMasterPageCommand extends SelectionCommand {

	private IMFElement parent;
	private IMasterPage newPage;

	public AddMasterPageCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean canExecute() {
		// Enabled only for a one-element selection of an allowed container type that holds no
		// MasterPage child yet, so a second master page is refused.
		IMFElement model = getSingleSelectedModel();
		if (getSelection() != null && getSelection().size() == 1) {
			if (!(model instanceof ISiteView || model instanceof IArea || model instanceof IHybridModule)) {
				return false;
			}
			// If no master page has been created
			if (model.selectSingleElement("MasterPage") == null) {
				return true;
			} else
				// if a master page has already been created
				return false;
		}
		return false;
	}

	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);
		newPage = (IMasterPage) createElement(IMasterPage.class, getModelId());
		setLocation(newPage, "gr:x", "gr:y");
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), IMasterPage.class, null, true);
		setAttribute(newPage, "id", id.first);
		// The number half of the free-id pair forms the default name, e.g. 2 gives "MasterPage 2".
		setAttribute(newPage, "name", "MasterPage " + id.second);
		addChild(newPage, parent, null);
		addChild(createElement(IContentUnits.class, getModelId()), newPage, null);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newPage));
		directEdit(newPage);
	}

	public final void undo() {
		delete(newPage);
		endOperationSession();
		select(parent);
	}

	public final void redo() {
		addChild(newPage, parent, null);
		endOperationSession();
		select(newPage);
	}

}
