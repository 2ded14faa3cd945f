/*
 * Adds a new alternative to a single selected page element, with one default page holding an empty
 * content-units child, and may place a layout page on a grid. Ids and names come from the id
 * provider's first free id under each parent. The model updater is told about the added elements,
 * and the pair of operation lists it returns is kept: the second list is replayed on undo, the
 * first on redo.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class AddAlternativeCommand extends SelectionCommand {

    private IAlternative newAlt;
    private IAbstractPage page;
    private IPage newPage;
    private IMFElement location;
    private IMFElement newLayoutPage;
    private Pair<List<IMFOperation>,List<IMFOperation>> postOperations;
    
    public AddAlternativeCommand(String model) {
        super(model);
    }

    public final boolean canPreExecute() {
        return canExecute();
    }

    public final boolean canExecute() {
        // Exactly one element must be selected, and it must be a page element (IAbstractPage).
        if (getSelection() == null || getSelection().size() != 1)
            return false;

        return getSingleSelectedModel() instanceof IAbstractPage;
    }

    public final void execute() {
        page = (IAbstractPage) getSingleSelectedModel();
        setRootElement(page);
        newAlt = (IAlternative) createElement(IAlternative.class, getModelId());
        setLocation(newAlt, "gr:x", "gr:y");
        // The pair holds the free id and its index; the index becomes the name suffix, e.g. index
        // 2 gives "Alternative2".
        Pair<String, Integer> id = page.getRootElement().getIdProvider().getFirstFreeId(page.valueOf("@id"),
        		IAlternative.class, null, true);
        setAttribute(newAlt, "id", id.first);
        setAttribute(newAlt, "name", "Alternative" + id.second);
        addChild(newAlt, page, null);
        
        newPage = (IPage) createElement(IPage.class, getModelId());
        setAttribute(newPage, "gr:x", String.valueOf(0));
        setAttribute(newPage, "gr:y", String.valueOf(0));
        id = newAlt.getRootElement().getIdProvider().getFirstFreeId(newAlt.valueOf("@id"), IPage.class, null, true);
        setAttribute(newPage, "id", id.first);
    	// The alternative's defaultPage names the new page's id, making it the default page.
    	setAttribute(newAlt, "defaultPage", id.first);
        setAttribute(newPage, "name", "Page " + id.second);
        addChild(newPage, newAlt, null);
        IMFElement content = createElement(IContentUnits.class, getModelId());
        addChild(content, newPage, null);
        
		// Runs only when the autoplacement preference is on; if the placer returns either element
		// as null, no layout page is added and newLayoutPage stays null, so undo and redo skip it.
		if (WRUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT")) {
			Pair<IMFElement,IMFElement> autoplacement = AutoPlacer.placeOnGrid(newPage, newAlt);
			location = autoplacement.first;
			newLayoutPage = autoplacement.second;
			if(location != null && newLayoutPage != null) {
				addChild(newLayoutPage, location, null);
			} else {
				newLayoutPage = null;
			}
		}
		MFUpdater updater = newAlt.getRootElement().getModelUpdater();
		updater.added(newPage);
		if(newLayoutPage!=null)
			updater.added(newLayoutPage);
		// The returned lists are the follow-up changes the updater derives from the additions;
		// undo and redo replay them.
		postOperations = updater.update();
        endOperationSession();
        setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newAlt));
        directEdit(newAlt);
    }

    public final void undo() {
    	// The updater's undo list runs first, before the page, layout page and alternative are
    	// deleted.
    	if(postOperations!=null){
    		executeOperations(postOperations.second);
    	}
    	delete(newPage);
    	if(newLayoutPage!=null)
    		delete(newLayoutPage);
        delete(newAlt);
        endOperationSession();
        select(page);
    }

    public final void redo() {
        // Re-adds parents before children (alternative, page, layout page) and then replays the
        // updater's forward list.
        addChild(newAlt, page, null);
        addChild(newPage, newAlt, null);
        if(newLayoutPage!=null)
            addChild(newLayoutPage, location, null);
        if(postOperations!=null){
    		executeOperations(postOperations.first);
    	}
        endOperationSession();
        select(newAlt);
    }

}
