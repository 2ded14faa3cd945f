/*
 * Builds and coordinates the explorer view's full set of action groups. makeActions runs from the
 * base constructor: it creates the New wizard menu and the working set group, then the refactor,
 * open, import/export, property and workspace groups through overridable factory methods. It
 * collects them with createActionGroups and finally installs their action bar contributions into
 * the view site. setContext, fillActionBars, updateActionBars and dispose then fan out to every
 * collected group. The context menu is laid out in a fixed order: New submenu, then open,
 * refactor, import/export, workspace, working set and property sections.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.actions.NewWizardMenu;

public abstract class MFExplorerMainActionGroup extends	MFExplorerActionGroup {

	private NewWizardMenu newWizardMenu;

	private MFExplorerRefactorActionGroup refactorGroup;
	private MFExplorerOpenActionGroup openGroup;
	private MFExplorerImportExportActionGroup importExportActionGroup;
	private MFExplorerWorkingSetActionGroup workingsetGroup;
	private MFExplorerPropertyActionGroup propertyGroup;
	/**
	 * Comes from the abstract factory and may be null, in which case the list building and the
	 * menu filling skip it.
	 */
	private MFExplorerActionGroup workspaceGroup;
	/**
	 * The groups that setContext, fillActionBars, updateActionBars and dispose iterate over;
	 * filled once in makeActions.
	 */
	private List<ActionGroup> actionGroups;

	public MFExplorerMainActionGroup(MFExplorerView view) {
		super(view);
	}
	
	protected final MFExplorerWorkingSetActionGroup getWorkingsetGroup() {
		return this.workingsetGroup;
	}

	protected final MFExplorerOpenActionGroup getOpenGroup() {
		return this.openGroup;
	}

	public final MFExplorerRefactorActionGroup getRefactorGroup() {
		return this.refactorGroup;
	}

	protected final MFExplorerImportExportActionGroup getImportExportActionGroup() {
		return this.importExportActionGroup;
	}

	protected final MFExplorerPropertyActionGroup getPropertyGroup() {
		return this.propertyGroup;
	}
	
	public final MFExplorerActionGroup getWorkspaceGroup() {
		return this.workspaceGroup;
	}

	@Override
	public final void setContext(ActionContext context) {
		super.setContext(context);
		for (ActionGroup group : this.actionGroups) {
			group.setContext(context);
		}
		// The working set group gets the context even if an overriding createActionGroups left it
		// out of the list, because its menu code casts and reads the context selection.
		this.workingsetGroup.setContext(context);
	}

	@Override
	protected final void makeActions() {
		newWizardMenu = new NewWizardMenu(getExplorerView().getSite()
				.getWorkbenchWindow());
		workingsetGroup = new MFExplorerWorkingSetActionGroup(getExplorerView());
		// These factories run during the base constructor, so overrides see only the view argument
		// and no fields of the subclass.
		refactorGroup = createExplorerRefactorActionGroup(getExplorerView());
		openGroup = createExplorerOpenActionGroup(getExplorerView());
		importExportActionGroup = createExplorerImportExportActionGroup(getExplorerView());
		propertyGroup = createExplorerPropertyActionGroup(getExplorerView());
		workspaceGroup = createExplorerWorkspaceGroup(getExplorerView());
		this.actionGroups = new ArrayList<ActionGroup>();
		// Called only after every group exists, because the default implementation reads them
		// through the getters; a null result leaves the list empty.
		List<ActionGroup> groups = createActionGroups();
		if (groups != null) {
			this.actionGroups.addAll(groups);
		}
		// Runs before any context is set, so no group may read its context in fillActionBars.
		fillActionBars(getExplorerView().getViewSite().getActionBars());
	}

	protected abstract MFExplorerActionGroup createExplorerWorkspaceGroup(MFExplorerView explorerView);

	protected MFExplorerPropertyActionGroup createExplorerPropertyActionGroup(
			MFExplorerView explorerView) {
		return new MFExplorerPropertyActionGroup(explorerView);
	}

	protected MFExplorerImportExportActionGroup createExplorerImportExportActionGroup(
			MFExplorerView explorerView) {
		return new MFExplorerImportExportActionGroup(explorerView);
	}

	protected MFExplorerOpenActionGroup createExplorerOpenActionGroup(
			MFExplorerView explorerView) {
		return new MFExplorerOpenActionGroup(explorerView);
	}

	protected MFExplorerRefactorActionGroup createExplorerRefactorActionGroup(
			MFExplorerView explorerView) {
		return new MFExplorerRefactorActionGroup(explorerView);
	}

	/**
	 * Null groups are left out so the fan-out loops never meet a null; by default the working set
	 * group comes before the property group.
	 */
	protected List<ActionGroup> createActionGroups() {
		List<ActionGroup> groups = new ArrayList<ActionGroup>();
		if (getRefactorGroup() != null) {
			groups.add(getRefactorGroup());
		}
		if (getOpenGroup() != null) {
			groups.add(getOpenGroup());
		}
		if (getImportExportActionGroup() != null) {
			groups.add(getImportExportActionGroup());
		}
		if (getWorkspaceGroup() != null) {
			groups.add(getWorkspaceGroup());
		}
		if (getWorkingsetGroup() != null) {
			groups.add(getWorkingsetGroup());
		}
		if (getPropertyGroup() != null) {
			groups.add(getPropertyGroup());
		}
		return groups;
	}

	/**
	 * Delegates to the open group, which opens only when the first selected element is a file.
	 */
	public void runDefaultAction(IStructuredSelection selection) {
		if (getOpenGroup() != null)
			getOpenGroup().runDefaultAction(selection);
	}

	@Override
	public final void fillContextMenu(IMenuManager menu) {
		super.fillContextMenu(menu);
		MenuManager newMenu = new MenuManager("New");
		menu.add(newMenu);
		newMenu.add(newWizardMenu);
		// The New submenu is added before doFillContextMenu, so subclasses that override that hook
		// still keep it.
		doFillContextMenu(menu);
	}

	protected void doFillContextMenu(IMenuManager menu) {
		if (getOpenGroup() != null) {
			getOpenGroup().fillContextMenu(menu);
		}
		menu.add(new Separator());
		if (getRefactorGroup() != null)
			getRefactorGroup().fillContextMenu(menu);
		menu.add(new Separator());
		if (getImportExportActionGroup() != null)
			getImportExportActionGroup().fillContextMenu(menu);
		menu.add(new Separator());
		if (getWorkspaceGroup() != null) getWorkspaceGroup().fillContextMenu(menu);
		if (getWorkingsetGroup() != null) {
			// The named additions markers are added only when a working set group exists.
			menu.add(new Separator("additions"));
			menu.add(new Separator(
					"additions-end"));
			menu.add(new Separator());
			getWorkingsetGroup().fillContextMenu(menu);
		}
		if (getPropertyGroup() != null) {
			menu.add(new Separator());
			// The property group appends into this named group, so this separator must be in the
			// menu before its fillContextMenu runs.
			menu.add(new Separator(
					"group.properties"));
			getPropertyGroup().fillContextMenu(menu);
			menu.add(new Separator());
		}
	}

	@Override
	public final void fillActionBars(IActionBars actionBars) {
		super.fillActionBars(actionBars);
		for (ActionGroup group : this.actionGroups) {
			group.fillActionBars(actionBars);
		}
	}

	@Override
	public final void updateActionBars() {
		super.updateActionBars();
		for (ActionGroup group : this.actionGroups) {
			group.updateActionBars();
		}
	}

	@Override
	public final void dispose() {
		// Disposes the New wizard menu first, then each collected group, then the base group.
		newWizardMenu.dispose();
		for (ActionGroup group : this.actionGroups) {
			group.dispose();
		}
		super.dispose();
	}

}
