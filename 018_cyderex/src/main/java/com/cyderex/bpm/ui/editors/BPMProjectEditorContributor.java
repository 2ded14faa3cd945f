/*
 * Creates four retarget actions for the BPM editor, each keyed by the class name of the action it
 * stands for, and places them on the toolbar and in a "View" menu. init must run before the
 * contribute methods, because getAction looks actions up by the same ids that addRetargetAction
 * registers. super.init is called only after all four are added.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.HideAllActivityParametersAction;
import com.cyderex.bpm.ui.actions.SearchInDiagramAction;
import com.cyderex.bpm.ui.actions.ShowAllActivityParametersAction;
import com.cyderex.commons.mf.ui.actions.ShowGraphWarningsLayerAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorContributor;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

public final class BPMProjectEditorContributor extends MFMultiEditorContributor {
	@Override
	public void init(IActionBars bars) {
		RetargetAction retargetAction = null;
		// The first retarget is search; the same variable is reused for each new action because
		// addRetargetAction keeps the earlier ones.
		retargetAction = new RetargetAction(SearchInDiagramAction.class
				.getName(), "Search in Diagram", IAction.AS_PUSH_BUTTON);
		retargetAction.setDescription("Search in Diagram");
		retargetAction.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.SEARCH));
		// The search retarget is also installed as the global handler for the workbench Find
		// command, so the standard Find menu item and key binding reach it.
		bars.setGlobalActionHandler(ActionFactory.FIND.getId(), retargetAction);
		addRetargetAction(retargetAction);
		
		retargetAction = new RetargetAction(
				ShowAllActivityParametersAction.class.getName(),
				"Show All Activity Parameters", IAction.AS_PUSH_BUTTON);
		retargetAction.setDescription("Show All Activity Parameters");
		retargetAction.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.SHOW_ALL_ACTIVITY_PARAMETERS));
		addRetargetAction(retargetAction);

		retargetAction = new RetargetAction(
				HideAllActivityParametersAction.class.getName(),
				"Hide All Activity Parameters", IAction.AS_PUSH_BUTTON);
		retargetAction.setDescription("Hide All Activity Parameters");
		retargetAction.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.HIDE_ALL_ACTIVITY_PARAMETERS));
		addRetargetAction(retargetAction);

		retargetAction = new RetargetAction(
				ShowGraphWarningsLayerAction.class.getName(),
				"Show Problems", IAction.AS_CHECK_BOX);
		retargetAction.setDescription("Show Problems");
		retargetAction.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.SHOW_GRAPH_WARNINGS_LAYER));
		addRetargetAction(retargetAction);
		
		super.init(bars);
	}

	@Override
	public final void contributeToToolBar(IToolBarManager tbm) {
		// Only the search action is placed on the toolbar, followed by a separator and then the
		// base contributor's items.
		tbm.add(getAction(SearchInDiagramAction.class.getName()));
		tbm.add(new Separator());
		super.contributeToToolBar(tbm);
	}

	public void contributeToMenu(IMenuManager menuManager) {
		MenuManager menu = null;
		
		menu = new MenuManager("View");
		menu.add(getAction(ShowAllActivityParametersAction.class.getName()));
		menu.add(getAction(HideAllActivityParametersAction.class.getName()));
		menu.add(getAction(ShowGraphWarningsLayerAction.class.getName()));
		// The grid and snap toggles are looked up by their GEF constant ids rather than by action
		// class names.
		menu.add(getAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY));
		menu.add(getAction(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY));
		// The View menu is inserted after the menu whose id is "edit".
		menuManager.insertAfter("edit", menu);
	}

	@Override
	protected ZoomComboContributionItem createZoomComboContributionItem(
			IPartService partService) {
		// Returns null in place of a zoom combo item.
		return null;
	}
}
