/*
 * Adds a page under a selected site view, area, alternative, page or hybrid module, then lets the
 * model updater work out follow-up changes. A page added to a site view, area or hybrid module
 * gets a 3 by 3 grid and can become the home page or default page. A page added to a page or an
 * alternative can instead get a layout element placed on the parent's grid. execute stores the
 * source, the page, the layout placement and the updater's pair of operation lists in fields. redo
 * replays the pair's first list, and undo replays its second.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class AddPageCommand extends SelectionCommand {

	private IMFElement source;
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;
	private IPage newPage;
	private IMFElement location;
	private IMFElement newLayoutPage;

	public AddPageCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	/**
	 * The command is refused whenever the module view is shown as the root model, even when an
	 * allowed parent type is selected.
	 */
	public final boolean canExecute() {
		IMFElement parent = getSingleSelectedModel();
		if (getSelection() != null && getSelection().size() == 1) {
			if (parent instanceof ISiteView || parent instanceof IArea
					|| parent instanceof IAlternative
					|| parent instanceof IAbstractPage
					|| parent instanceof IHybridModule) {
				if (ModuleViewSelectionHandler.isModuleViewAsRootModel()) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final void execute() {
		source = getSingleSelectedModel();
		setRootElement(source);

		// The homePage and defaultPage changes below go through this updater's
		// prepareToSetAttribute instead of setAttribute.
		MFUpdater updater = source.getRootElement().getModelUpdater();

		newPage = createElement(IPage.class, getModelId());
		setLocation(newPage, "gr:x", "gr:y");
		Pair<String, Integer> id = source.getRootElement().getIdProvider()
				.getFirstFreeId(source.valueOf("@id"), IPage.class, null, true);
		setAttribute(newPage, "id", id.first);
		setAttribute(newPage, "name", "Page " + id.second);
		addChild(newPage, source, null);
		addChild(createElement(IContentUnits.class, getModelId()), newPage,
				null);

		if (source instanceof ISiteView || source instanceof IArea
				|| source instanceof IHybridModule) {
			// Only pages added directly to a site view, area or hybrid module get a 3 by 3 grid.
			AutoPlacer.createGrid(newPage, 3, 3, source.getRootElement());

			IMFElement site = WebModelHelper.getTopLevelWebView(source);
			if (site instanceof ISiteView) {
				String homePage = site.valueOf("@homePage");
				// The page becomes the home page only when the top-level site view's homePage
				// attribute reads as empty.
				if (homePage.equals("")) {
					updater.prepareToSetAttribute(site, "homePage", id.first);
				}
			}

			if (source instanceof IArea) {
				IArea area = (IArea) source;
				// The page becomes the area's default page only when it is the area's sole page
				// and the area has no sub-areas, operation groups or operation units.
				if (area.getAreaList().isEmpty()
						&& area.getPageList().size() == 1
						&& area.getOperationGroupList().isEmpty()
						&& area.getOperationUnitList().isEmpty()) {
					updater.prepareToSetAttribute(source, "defaultPage",
							id.first);
				}
			}
		} else if ((source instanceof IAbstractPage)
				|| (source instanceof IAlternative)) {
			// Grid placement happens only when the autoplacement preference is on; otherwise
			// newLayoutPage stays null.
			if (WRUIPlugin.getDefault().getPreferenceStore().getBoolean(
					"MODELING_LAYOUT_UNIT_AUTOPLACEMENT")) {
				Pair<IMFElement, IMFElement> placeResult = AutoPlacer
						.placeOnGrid(newPage, source);
				location = placeResult.first;
				newLayoutPage = placeResult.second;
	
				// If placeOnGrid returned no location or no layout element, newLayoutPage is
				// cleared so that undo and redo skip it.
				if (location != null && newLayoutPage != null) {
					addChild(newLayoutPage, location, null);
				} else {
					newLayoutPage = null;
				}
			}
		}

		// Each added element is reported to the updater before update() builds the pair of
		// operation lists.
		updater.added(newPage);
		if (newLayoutPage != null) {
			updater.added(newLayoutPage);
		}
		postOperations = updater.update();
		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newPage));
		directEdit(newPage);
	}

	@Override
	public final void undo() {
		// The updater's reverse operations run before the page is deleted, which mirrors redo,
		// where the page is re-added first and the forward operations run after.
		if (postOperations != null) {
			executeOperations(postOperations.second);
		}

		delete(newPage);
		if (newLayoutPage != null) {
			delete(newLayoutPage);
		}
		endOperationSession();
		select(source);
	}

	@Override
	public final void redo() {
		addChild(newPage, source, null);
		if (newLayoutPage != null) {
			// location is kept from execute, so the layout element goes back into the same grid
			// element.
			addChild(newLayoutPage, location, null);
		}
		if (postOperations != null) {
			executeOperations(postOperations.first);
		}
		endOperationSession();
		select(newPage);
	}
}
