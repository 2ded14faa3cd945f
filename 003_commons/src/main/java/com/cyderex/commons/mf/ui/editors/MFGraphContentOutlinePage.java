/*
 * Provides the Outline page for an MFGraphEditor as a GEF tree viewer that shares the editor's
 * edit domain, command stack and selection synchronizer. init registers the page on the command
 * stack and fills an action registry; those actions become the site's global action handlers and
 * key bindings. createControl then builds the tree inside a PageBook, wires the context menu, key
 * handler and selection sync, sets the root contents and subscribes to model element changes.
 * Change events refresh only the tree edit parts the refresh handler selects. dispose undoes each
 * registration and clears the editor reference.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.cyderex.commons.eclipse.core.runtime.IDebug;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.gef.actions.ActionRegistries;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.CutAction;
import com.cyderex.commons.mf.ui.actions.MFDirectEditAction;
import com.cyderex.commons.mf.ui.actions.MFRedoAction;
import com.cyderex.commons.mf.ui.actions.MFUndoAction;
import com.cyderex.commons.mf.ui.actions.PasteAction;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.PageBook;

public final class MFGraphContentOutlinePage extends ContentOutlinePage implements IAdaptable, CommandStackListener {
	private MFGraphEditor editor;
	private ActionRegistry actionRegistry;
	private final List<IAction> toolBarActions;
	private KeyHandler keyHandler;
	private PageBook pageBook;
	private Control outline;
	/**
	 * Optional strategy; when null, doElementChanged skips it and refreshes only the elements the
	 * refresh handler already lists.
	 */
	private IMFOutlineRefreshStrategy refreshStrategy;
	/**
	 * Filled by initActions and handed to the context menu provider in createControl, so init must
	 * run before createControl or the provider receives null.
	 */
	private List<MFContextMenuActionInfo> customActions;
	/**
	 * Created once in createControl; a second call fails the checkState in
	 * registerElementChangeListener.
	 */
	private IMFElementChangedListener fMFElementChangedListener;

	public MFGraphContentOutlinePage(MFGraphEditor editor, EditPartViewer viewer, IMFOutlineRefreshStrategy refreshStrategy) {
		super(viewer);
		this.editor = editor;
		this.refreshStrategy = refreshStrategy;
		this.toolBarActions = new ArrayList<IAction>();
	}

	public MFGraphEditor getMFGraphEditor() {
		return editor;
	}

	@Override
	public void init(IPageSite pageSite) {
		super.init(pageSite);
		// dispose calls init(null), and this guard keeps that call from registering the listener
		// and actions again.
		if (pageSite != null) {
			getCommandStack().addCommandStackListener(this);
			initActions(pageSite);
		}
	}

	@SuppressWarnings("rawtypes")
	protected void initActions(IPageSite pageSite) {
		ActionRegistry registry = getActionRegistry();

		final MFMultiEditor multiEditor = editor.getMultiEditor();
		CopyAction copyAction = multiEditor.createCopyAction(editor);
		// Read-only editors register only the copy action, so undo, redo, delete and direct edit
		// are absent from the registry.
		if (!multiEditor.isReadOnlyEditor()) {
			registry.registerAction(new MFUndoAction(editor));
			registry.registerAction(new MFRedoAction(editor));
			registry.registerAction(new SelectAllAction(editor));

			registry.registerAction(new CutAction(editor));
			registry.registerAction(copyAction);
			registry.registerAction(new PasteAction(editor));

			ConfirmDeleteAction confirmDeleteAction = editor.getSelectionHandler().createConfirmDeleteAction(editor, getViewer());
			// Fails fast if the selection handler supplies no delete action, instead of
			// registering null.
			Preconditions.checkNotNull(confirmDeleteAction);
			registry.registerAction(confirmDeleteAction);

			registry.registerAction(new SaveAction(editor));

			registry.registerAction(multiEditor.createPrintAction(editor));

			registry.registerAction(new MFDirectEditAction(editor));

			for (IAction globalAction : multiEditor.createGlobalActionHandlers(editor)) {
				registry.registerAction(globalAction);
			}
		} else {
			registry.registerAction(copyAction);
		}

		IActionBars bars = pageSite.getActionBars();
		// ActionRegistry -> global action handlers
		for (IAction action : ActionRegistries.actionIterable(registry)) {
			bars.setGlobalActionHandler(action.getId(), action);
		}
		bars.updateActionBars();

		// Reset on each init so custom actions from an earlier initialisation are not kept.
		customActions = new ArrayList<MFContextMenuActionInfo>();
		if (!multiEditor.isReadOnlyEditor()) {
			for (MFContextMenuActionInfo actionInfo : editor.createSelectionActions()) {
				registry.registerAction(actionInfo.action);
				if (actionInfo.keyStroke != null) {
					// The first getCommonKeyHandler call happens here, after the standard actions
					// are registered, so its DEL and F2 lookups find the delete and direct-edit
					// actions; on a read-only editor it is first called in createControl and those
					// lookups find nothing.
					getCommonKeyHandler().put(actionInfo.keyStroke, actionInfo.action);
				}
				// An accelerator of 0 means none is set, so the action's existing accelerator is
				// left alone.
				if (actionInfo.accelerator != 0) {
					actionInfo.action.setAccelerator(actionInfo.accelerator);
				}
				this.customActions.add(actionInfo);
			}
		}

		// selection actions follow the selection of this outline page
		for (SelectionAction action : Iterables.filter(ActionRegistries.actionIterable(registry), SelectionAction.class)) {
			action.setSelectionProvider(this);
		}
	}

	private CommandStack getCommandStack() {
		return (CommandStack) editor.getAdapter(CommandStack.class);
	}

	@Override
	public void createControl(Composite parent) {
		pageBook = new PageBook(parent, SWT.NONE);
		outline = getViewer().createControl(pageBook);
		// The PageBook holds only the tree control and is what getControl returns.
		pageBook.showPage(outline);
		// activates the outline view when its control gets a mouse or key press (except F2)
		Listener activateOutlineListener = new Listener() {
			public void handleEvent(Event e) {
				try {
					// F2 is ignored here so that pressing it does not switch views; the key
					// handler binds F2 to direct edit.
					if (e.keyCode == SWT.F2) {
						return;
					}
					IViewPart activeView = Workbenches.getActiveView();
					if (activeView != null && IPageLayout.ID_OUTLINE.equals(Workbenches.getActiveView().getViewSite().getId())) {
						return;
					}
					// Reached only when the Outline view is not already the active view.
					Workbenches.showAndActivateView(IPageLayout.ID_OUTLINE);
				} catch (Exception e2) {
					Logs.logError(e2, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		outline.addListener(SWT.MouseDown, activateOutlineListener);
		outline.addListener(SWT.KeyDown, activateOutlineListener);
		// Sharing the editor's edit domain puts commands issued from the tree on the editor's
		// command stack.
		getViewer().setEditDomain(editor.getEditDomain());
		getViewer().setEditPartFactory(new MFTreeEditPartFactory(editor.getTreeNodeConfigs()));

		// Registered here rather than in init, so change events are received only once the tree
		// exists.
		registerElementChangeListener(editor.getModelId());

		ContextMenuProvider menu = new MFContextMenuProvider(getViewer(), getActionRegistry(), customActions,
				editor.createContextMenuContributor(editor), (ClipboardManager) editor.getAdapter(ClipboardManager.class));
		getViewer().setContextMenu(menu);
		// The menu id is the class's toString value followed by "Outline".
		getSite().registerContextMenu(getClass().toString() + "Outline", menu, getSite().getSelectionProvider());

		getViewer().setKeyHandler(getCommonKeyHandler());

		// add the viewer to the synchronized list
		((SelectionSynchronizer) editor.getAdapter(SelectionSynchronizer.class)).addViewer(getViewer());

		IMFElement graphEditorElement = editor.getGraphEditorElement();
		TreeNodeWrapper.IExtraChildrenProvider extraChildrenProvider = editor.getExtraChildrenProvider();
		// The root model wraps the graph editor element together with the editor's extra-children
		// provider.
		getViewer().setContents(new TreeNodeWrapper(graphEditorElement, extraChildrenProvider));
	}

	private void registerElementChangeListener(String modelId) {
		Preconditions.checkState(fMFElementChangedListener == null);
		fMFElementChangedListener = new IMFElementChangedListener() {
			public void elementChanged(MFElementChangedEvent event) {
				// The catch stops a failing refresh from escaping into the operation manager's
				// notification of other listeners.
				try {
					doElementChanged(event);
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		MFRegistry.getOperationManager(modelId).addElementChangedListener(fMFElementChangedListener);
	}

	private void unregisterElementChangeListener(String modelId) {
		// Does nothing if createControl never ran and no listener was created.
		if (fMFElementChangedListener != null) {
			MFRegistry.getOperationManager(modelId).removeElementChangedListener(fMFElementChangedListener);
		}
	}

	protected KeyHandler getCommonKeyHandler() {
		if (keyHandler == null) {
			keyHandler = new KeyHandler();

			// Built lazily once; the actions are looked up at the first call, and a null action is
			// stored if it was not registered by then.
			keyHandler.put(KeyStroke.getPressed(SWT.DEL, 127, 0), getActionRegistry().getAction(ActionFactory.DELETE.getId()));
			keyHandler.put(KeyStroke.getPressed(SWT.F2, 0), getActionRegistry().getAction(GEFActionConstants.DIRECT_EDIT));
		}
		return keyHandler;
	}

	@Override
	public Control getControl() {
		// Returns the PageBook container rather than the tree control itself.
		return pageBook;
	}

	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	private void doElementChanged(MFElementChangedEvent event) {
		// Events can still arrive after the page's control is disposed; they are ignored then.
		if (getControl().isDisposed()) {
			return;
		}
		// Only events touching the editor's root model element cause any tree refresh.
		if (event.isRootAffected(editor.getRootModelElement())) {
			Map<Object, EditPart> editPartRegistry = EditParts.getEditPartRegistry(getViewer());

			MFTreeRefreshHandler refreshHandler = new MFTreeRefreshHandler(editPartRegistry, editor);
			// The editor's selection handler is refreshed before the strategy picks the elements
			// to refresh.
			refreshHandler.graphEditor.refreshSelectionHandler(event);
			if (refreshStrategy != null) {
				refreshStrategy.refresh(event, refreshHandler);
			}

			IDebug refreshDebug = refreshHandler.getDebug();
			// The editor's current flag is saved and restored in finally, so it returns to its
			// prior value even if an error escapes the loop.
			boolean enabledChangeInput = editor.isEnabledChangeInput();
			try {
				editor.setEnabledChangeInput(false);
				for (IMFElement element : refreshHandler.getElementsToRefresh()) {
					EditPart editPart = editPartRegistry.get(element);
					// Elements with no edit part in this viewer, such as nodes not shown in the
					// tree, are skipped.
					if (editPart != null) {
						try {
							editPart.refresh();
							if (refreshDebug != null && refreshDebug.isEnabled()) {
								refreshDebug.debug(getClass().getName() + " refreshed " + MFDebug.getDebugString(element));
							}
						} catch (Throwable t) {
							Logs.logError(t, MFUIPlugin.getDefault().getBundle());
						}
					}
				}
			} finally {
				editor.setEnabledChangeInput(enabledChangeInput);
			}
		}
	}

	// CommandStackListener --- BEGIN
	@Override
	public void commandStackChanged(EventObject event) {
		// Undo and redo are absent on read-only editors, hence the null checks; when present they
		// are cast as UpdateAction to refresh their enabled state.
		IAction undoAction = getActionRegistry().getAction(ActionFactory.UNDO.getId());
		if (undoAction != null) {
			((UpdateAction) undoAction).update();
		}
		IAction redoAction = getActionRegistry().getAction(ActionFactory.REDO.getId());
		if (redoAction != null) {
			((UpdateAction) redoAction).update();
		}
	}

	// CommandStackListener --- END
	public void updateActions() {
		ActionRegistry registry = getActionRegistry();
		// Recomputes the enabled state of every registered action that implements UpdateAction;
		// others are skipped.
		for (UpdateAction action : Iterables.filter(ActionRegistries.actionIterable(registry), UpdateAction.class)) {
			action.update();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class type) {
		if (type == EditPartViewer.class) {
			return getViewer();
		}
		if (type == ActionRegistry.class) {
			return getActionRegistry();
		}
		if (type == MFGraphEditor.class) {
			return getMFGraphEditor();
		}
		// Only the three listed types are answered; every other type yields null.
		return null;
	}

	@Override
	public final EditPartViewer getViewer() {
		return super.getViewer();
	}

	@Override
	public void dispose() {
		// Teardown needs editor, so these steps come before editor is set to null below.
		getCommandStack().removeCommandStackListener(this);

		((SelectionSynchronizer) editor.getAdapter(SelectionSynchronizer.class)).removeViewer(getViewer());

		// Needs editor.getModelId() to reach the same operation manager the listener was added to.
		unregisterElementChangeListener(editor.getModelId());

		if (actionRegistry != null) {
			// Disposing the registry also disposes the actions registered in it.
			actionRegistry.dispose();
		}

		editor = null;
		refreshStrategy = null;
		super.dispose();
		// Re-runs init with a null site; the guard there skips listener and action registration.
		init(null);
	}

	/**
	 * Returns the live list, so additions made by callers are seen by later calls.
	 */
	public List<IAction> getToolBarActions() {
		return toolBarActions;
	}
}
