/*
 * Supplies the action bar contributions for a multi-page model editor: init creates a set of
 * retarget actions, each keyed by the class name of an action class, and registers them before
 * handing the bars to the superclass. contributeToToolBar and contributeToMenu later look those
 * actions up with the same class-name keys, so any action used there must first be registered in
 * init. The toolbar gets the generation, search and localize actions ahead of the superclass's own
 * items. The view-related toggles go into a View menu placed after the edit menu, and the search
 * action also serves as the global Find handler.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.actions.MenuCreatorRetargetAction;
import com.cyderex.commons.mf.ui.actions.ShowToolTipAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorContributor;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.FindModelProblemsDropDownAction;
import com.cyderex.ide.ui.actions.GenerateAndRunWebProjectAction;
import com.cyderex.ide.ui.actions.GeneratePagesOnlyDropDownAction;
import com.cyderex.ide.ui.actions.GenerateSelectedElementsDropDownAction;
import com.cyderex.ide.ui.actions.HideAttributesAction;
import com.cyderex.ide.ui.actions.LocalizeGlobalAction;
import com.cyderex.ide.ui.actions.SearchInProjectAction;
import com.cyderex.ide.ui.actions.ShowAttributesAction;
import com.cyderex.ide.ui.actions.ShowUnitContentAction;
import com.cyderex.ide.ui.actions.UseERStyleAction;
import com.cyderex.ide.ui.actions.UseUMLStyleAction;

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

/*
 * Contributor for the WebML Web Project Editor
 */
public final class WebProjectEditorContributor extends MFMultiEditorContributor {

	public WebProjectEditorContributor() {
		super();
	}

	/**
	 * Each retarget action's id is the class name of an action class, and the contribute methods
	 * fetch actions by exactly these ids, so an id changed here must be changed there too. All
	 * actions are added before super.init, so they are registered before the superclass does
	 * anything with the bars.
	 */
	@Override
	public void init(IActionBars bars) {
		// Register global retarget actions (plus standard actions handled by superclass)
		RetargetAction action = null;
		
		// Besides being a normal retarget action, search is installed as the bars' global handler
		// for the standard Find id, so the workbench Find command triggers this action.
		action = new RetargetAction(SearchInProjectAction.class.getName(), "Search in Project", IAction.AS_PUSH_BUTTON);
		action.setDescription("Search in Project");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SEARCH));
		bars.setGlobalActionHandler(
				ActionFactory.FIND.getId(),
				action);
		addRetargetAction(action);

		// This action and the two generation actions that follow use MenuCreatorRetargetAction
		// instead of a plain RetargetAction with an explicit style.
		action = new MenuCreatorRetargetAction(FindModelProblemsDropDownAction.class.getName(), "Find Model Problems");
		action.setDescription("Find Model Problems");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.FIND_MODEL_PROBLEMS));
		addRetargetAction(action);
		
		action = new MenuCreatorRetargetAction(GeneratePagesOnlyDropDownAction.class.getName(), "Generate Layout Pages Only");
		action.setDescription("Generate Layout Pages Only");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_PAGES_ONLY));
		addRetargetAction(action);

		action = new MenuCreatorRetargetAction(GenerateSelectedElementsDropDownAction.class.getName(), "Generate Selection");
		action.setDescription("Generate Selection");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));
		addRetargetAction(action);
		
		action = new RetargetAction(GenerateAndRunWebProjectAction.class.getName(), "Generate and Run", IAction.AS_PUSH_BUTTON);
		action.setDescription("Generate and Run");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_AND_RUN));
		addRetargetAction(action);

		action = new RetargetAction(ShowAttributesAction.class.getName(), "Show All Attributes", IAction.AS_PUSH_BUTTON);
		action.setDescription("Show All Attributes");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SHOW_ALL_ATTRIBUTES));
		addRetargetAction(action);

		action = new RetargetAction(HideAttributesAction.class.getName(), "Hide All Attributes", IAction.AS_PUSH_BUTTON);
		action.setDescription("Hide All Attributes");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.HIDE_ALL_ATTRIBUTES));
		addRetargetAction(action);

		// Unit content and tooltips are check-box actions, so they carry a toggled state rather
		// than firing once.
		action = new RetargetAction(ShowUnitContentAction.class.getName(), "Show Unit Content", IAction.AS_CHECK_BOX);
		action.setDescription("Show Unit Content");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SHOW_UNIT_CONTENT));
		addRetargetAction(action);

		// The ER and UML cardinality styles are the two radio-button actions, and they are added
		// next to each other in the View menu, where adjacent radio items act as one group.
		action = new RetargetAction(UseERStyleAction.class.getName(), "Show Relationship Cardinality using ER style", IAction.AS_RADIO_BUTTON);
		action.setDescription("Show Relationship Cardinality using ER style");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.USE_ER_STYLE));
		addRetargetAction(action);

		action = new RetargetAction(UseUMLStyleAction.class.getName(), "Show Relationship Cardinality using UML style", IAction.AS_RADIO_BUTTON);
		action.setDescription("Show Relationship Cardinality using UML style");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.USE_UML_STYLE));
		addRetargetAction(action);

		action = new RetargetAction(ShowToolTipAction.class.getName(), "Show Tooltips on Nodes and Connections", IAction.AS_CHECK_BOX);
		action.setDescription("Show Tooltips on Nodes and Connections");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SHOW_TOOLTIP));
		addRetargetAction(action);

		action = new RetargetAction(LocalizeGlobalAction.class.getName(), "Localize", IAction.AS_PUSH_BUTTON);
		action.setDescription("Localize");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.I18N));
		addRetargetAction(action);
		
		// Called last, after every retarget action has been added.
		super.init(bars);
	}
	
	/**
	 * Items appear left to right in the order they are added: the three generation actions, then
	 * search and problem finding, then localize, and finally whatever the superclass contributes
	 * after the last separator.
	 */
	@Override
	public final void contributeToToolBar(IToolBarManager tbm) {
		tbm.add(getAction(GeneratePagesOnlyDropDownAction.class.getName()));
		tbm.add(getAction(GenerateSelectedElementsDropDownAction.class.getName()));
		tbm.add(getAction(GenerateAndRunWebProjectAction.class.getName()));
		tbm.add(new Separator());
		tbm.add(getAction(SearchInProjectAction.class.getName()));
		tbm.add(getAction(FindModelProblemsDropDownAction.class.getName()));
		tbm.add(new Separator());
		tbm.add(getAction(LocalizeGlobalAction.class.getName()));
		tbm.add(new Separator());
		super.contributeToToolBar(tbm);
	}

	/**
	 * Builds a new View menu from the display actions and inserts it after the item with id
	 * "edit". JFace's insertAfter throws IllegalArgumentException if the manager has no such id.
	 * Unlike contributeToToolBar, this method does not call the superclass method.
	 */
	public void contributeToMenu(IMenuManager menuManager) {
		MenuManager menu = null;
		
		menu = new MenuManager("View");
		menu.add(getAction(ShowToolTipAction.class.getName()));
		menu.add(new Separator());
		menu.add(getAction(ShowAttributesAction.class.getName()));		
		menu.add(getAction(HideAttributesAction.class.getName()));		
		menu.add(getAction(UseERStyleAction.class.getName()));
		menu.add(getAction(UseUMLStyleAction.class.getName()));
		menu.add(new Separator());
		menu.add(getAction(ShowUnitContentAction.class.getName()));
		menuManager.insertAfter("edit", menu);
	}

	/**
	 * Returns null, so this contributor supplies no zoom combo item for the part service it is
	 * given.
	 */
	protected ZoomComboContributionItem createZoomComboContributionItem(
			IPartService partService) {
		return null;
	}

}
