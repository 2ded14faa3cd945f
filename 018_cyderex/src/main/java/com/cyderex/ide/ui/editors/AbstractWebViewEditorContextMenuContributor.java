/*
 * Adds two kinds of entries to a GEF editor's context menu for the selected model element. The
 * first is an "Edit ..." action for each list-type unit property of the element. The second is a
 * set of "Add <project>" submenus of unit-creation actions, built from the unit projects of the
 * projects the element's root references, with subclasses choosing the types through accept.
 * Actions are added only if they are enabled after their location and state are updated.
 * RunPropertyAction builds its command when run and executes it on the workbench part's command
 * stack.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.UpdateListPropertyCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.ui.actions.AddUnitAction;
import com.cyderex.ide.ui.properties.items.ListPropertyItem;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * WebML Context Menu Contributor -- Contains application specific actions in
 * context menu of GEF Editors
 *
 */
public abstract class AbstractWebViewEditorContextMenuContributor extends AbstractWREditorContextMenuContributor {

	/**
	 * Constructor
	 * @param workbenchPart current editor part
	 */
	public AbstractWebViewEditorContextMenuContributor(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	/**
	 * Gets WebML Nested elements "Add" -- menu on selected element
	 * @param elem selected model element
	 * @return WebML Nested elements actions to be added to sub menu
	 */
	private List<AbstractMFContextMenuContributor.SubMenuInfo> getUnitSubMenus(IMFElement elem) {
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(elem.getRootElement());
		final List<AbstractMFContextMenuContributor.SubMenuInfo> addUnitSubMenus = new ArrayList<AbstractMFContextMenuContributor.SubMenuInfo>();
		// The category keys fix both the map keys and the order in which submenus are built.
		final List<String> prjNames = AbstractWebViewEditorPaletteHandler.computeCategoryKeys(referencedProjects);
		Map<String, List<IUnitType>> unitTypesMap = new HashMap<String, List<IUnitType>>();
		for (String prjName : prjNames) {
			unitTypesMap.put(prjName, new ArrayList<IUnitType>());
		}
		final IUnitModel unitModel = UnitsPlugin.getUnitModel();
		for (IUnitProject unitProject : unitModel.getUnitProjects(referencedProjects)) {
			String extPrjName = unitProject.getExternalName();
			// Hidden unit projects add no types.
			if (AbstractWebViewEditorPaletteHandler.getHiddenUnitProjects().contains(extPrjName)) continue;
			final List<IUnitType> list = unitTypesMap.get(extPrjName);
			for (UnitTypeGroup group : unitProject.getSortedUnitTypeGroups()) {
				List<IUnitType> sortedUnitTypes = group.sortedUnitTypes;
				for (IUnitType iUnitType : sortedUnitTypes) {
					// The contains check keeps a type from being listed twice when several groups
					// hold it.
					if (accept(iUnitType) && !list.contains(iUnitType)) list.add(iUnitType);
				}
			}
		}
		for (String prjName : prjNames) {
			// Projects left with no accepted types get no submenu.
			List<IUnitType> unitTypes = new ArrayList<IUnitType>(unitTypesMap.get(prjName));
			if (!unitTypes.isEmpty()) {
				MenuManager subMenu = new MenuManager("Add " + prjName);
				List<Action> actions = new ArrayList<Action>(unitTypes.size());
				for (IUnitType unitType : unitTypes) {
					AddUnitAction action = new AddUnitAction(workbenchPart, unitType);
					actions.add(action);
				}
				addUnitSubMenus.add(new AbstractMFContextMenuContributor.SubMenuInfo(subMenu, actions));
			}
		}
		return addUnitSubMenus;
	}

	private List<RunPropertyAction> getPropertyActions(IMFElement elem) {
		final List<RunPropertyAction> actions = new ArrayList<RunPropertyAction>();
		// An element with no property holder yields an empty list.
		IUnitPropertyHolder unitPropertyHolder = UnitHelper.getUnitPropertyHolder(elem);
		if (unitPropertyHolder != null) {
			for (IUnitProperty unitProperty : unitPropertyHolder
					.getProperties(IUnitProperty.Type.LIST)) {
				actions.add(new RunListPropertyAction(workbenchPart,
						unitProperty));
			}
		}
		return actions;
	}

	@Override
	public void contributeToMenu(IMenuManager menu, Point location,
			ISelection selection) {
		final IMFElement elem = SelectionHelper
				.getModelElement(selection, true);
		if (elem == null) {
			return;
		}

		// Adds property actions
		final List<RunPropertyAction> propActions = getPropertyActions(elem);
		if (propActions != null && !propActions.isEmpty()) {
			// Update location and isEnabled
			for (RunPropertyAction action : propActions) {
				// The location is set before update, so enablement is worked out for the point
				// where the menu was opened.
				action.setLocation(location);
				action.update();
				if (action.isEnabled()) {
					menu.appendToGroup("org.eclipse.gef.group.rest", action);
				}
			}
		}

		boolean canAddContentUnit = false;
		boolean canAddOperationUnit = false;
		// Pages allow content units; the listed container types allow operation units; any other
		// element gets no Add submenus.
		if (elem instanceof IAbstractPage) {
			canAddContentUnit = true;
		} else if (elem instanceof ISiteView || elem instanceof IArea
				|| elem instanceof IOperationGroup || elem instanceof IPort
				|| elem instanceof IJob || elem instanceof IOperationModule
				|| elem instanceof IHybridModule) {
			canAddOperationUnit = true;
		}
		if ((canAddContentUnit || canAddOperationUnit)) {
			// - Add Nested Element
			final List<AbstractMFContextMenuContributor.SubMenuInfo> adUnitSubMenus = getUnitSubMenus(elem);
			for (final AbstractMFContextMenuContributor.SubMenuInfo subMenu : adUnitSubMenus) {
				subMenu.subMenu.removeAll();
				for (final Action action : subMenu.actions) {
					final AddUnitAction addActionUnit = (AddUnitAction) action;
					// Each AddUnitAction gets both flags and works out its own enablement from
					// them.
					addActionUnit.enable(canAddContentUnit, canAddOperationUnit);
					addActionUnit.setLocation(location);
					if (action.isEnabled()) {
						subMenu.subMenu.add(action);
					}
				}
				// A submenu with no enabled action is not added to the menu.
				if (!subMenu.subMenu.isEmpty()) {
					menu.appendToGroup(
							"group.add",
							subMenu.subMenu);
				}
			}
		}
	}

	protected abstract boolean accept(IUnitType iUnitType);


	abstract public static class RunPropertyAction extends LazySelectionAction {

		public RunPropertyAction(IWorkbenchPart workbenchPart, String text) {
			super(workbenchPart);
			setText(text);
			setDescription(text);
		}

		/**
		 * A null command runs nothing; otherwise the command is executed on the part's GEF command
		 * stack.
		 */
		public final void run() {
			Command cmd = createCommand();
			if (cmd == null) {
				return;
			}

			CommandStack cmdStack = getWorkbenchPart()
					.getAdapter(CommandStack.class);
			cmdStack.execute(cmd);
		}

		protected abstract Command createCommand();

		@Override
		protected boolean calculateEnabled() {
			
			// Enabled only when the selected element's project is editable.
			IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
			
			if(!MFMultiEditor.isEditableProject(element))
				return false;
			
			return true;
		}
	}

	private static class RunListPropertyAction extends
			RunPropertyAction {

		private final IUnitProperty unitProperty;

		public RunListPropertyAction(IWorkbenchPart workbenchPart,
				IUnitProperty unitProperty) {
			super(workbenchPart, "Edit " + unitProperty.getLabel() + "...");
			this.unitProperty = unitProperty;
		}

		/**
		 * Needs exactly one selected object, and unwraps an edit part to its model. It opens the
		 * list editor on the element and attribute named by the property. A null result from the
		 * editor gives a null command, so run does nothing.
		 */
		protected Command createCommand() {
			final List<?> selObjs = getSelectedObjects();
			if (selObjs == null || selObjs.size() != 1) {
				return null;
			}
			Object obj = selObjs.get(0);
			if (obj instanceof EditPart) {
				obj = ((EditPart) obj).getModel();
			}
			if (obj instanceof IMFElement) {
				final IMFElement parentElem = (IMFElement) obj;
				final String elemName = unitProperty
						.get("elementName");
				final String attrName = unitProperty
						.get("attributeName");
				final Shell shell = getWorkbenchPart().getSite().getShell();
				final List<String> newValues = ListPropertyItem.runEditLink(parentElem, 
						elemName, attrName, unitProperty.getLabel(), "Edit the items:", shell);
				if (newValues != null) {
					return new UpdateListPropertyCommand(parentElem, newValues, elemName, attrName, 
							IUnitSubElement.class);
				}
			}
			return null;
		}

	}
}
