/*
 * Shows a page's layout model (grids, rows, cells, layout units, sub-pages, properties, variables
 * and condition expressions) as a tree in a GEF outline viewer tied to a WebProjectEditor. The
 * constructor shares the editor's edit domain and installs OutlineEditPartFactory. That factory
 * looks up a tree node config for each model element's public type, and the config supplies the
 * element's children and edit policies. init fills the action registry and the customActions list,
 * and createControl then uses both to build the context menu and key bindings, so init must run
 * before createControl. setPage changes the root element, and refresh rebuilds the edit parts from
 * the model.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.CollapseAllAction;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.CutAction;
import com.cyderex.commons.mf.ui.actions.ExpandAllAction;
import com.cyderex.commons.mf.ui.actions.MFDirectEditAction;
import com.cyderex.commons.mf.ui.actions.PasteAction;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.DefaultTreeNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.TreeNodeWrapperEditPart;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.GridItem;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddColumnAfterAction;
import com.cyderex.ide.ui.actions.AddColumnBeforeAction;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddGridAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddRowAction;
import com.cyderex.ide.ui.actions.AddRowAfterAction;
import com.cyderex.ide.ui.actions.AddRowBeforeAction;
import com.cyderex.ide.ui.actions.AddVariableAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.MergeCellsAction;
import com.cyderex.ide.ui.actions.OpenInBrowserAction;
import com.cyderex.ide.ui.actions.RemoveColumnAction;
import com.cyderex.ide.ui.actions.RemoveRowAction;
import com.cyderex.ide.ui.actions.SearchReferencesAction;
import com.cyderex.ide.ui.actions.SplitCellAction;
import com.cyderex.ide.ui.actions.SurroundWithGridAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.IPageSite;

/**
 * Outline page for one editor; as an IAdaptable it hands out its viewer and action registry, and
 * nothing else.
 */
public class GridContentOutlinePage extends ContentOutlinePage implements
		IAdaptable {

	/**
	 * Editor whose adapters supply the edit domain, clipboard manager and MFMultiEditor; every
	 * action is built against it.
	 */
	private WebProjectEditor editor;
	/**
	 * Root model element shown in the tree; it stays null until setPage is called.
	 */
	private IAbstractPage page;
	/**
	 * Created lazily by getActionRegistry; it holds every action this page registers, keyed by
	 * action id.
	 */
	private ActionRegistry actionRegistry;
	/**
	 * Context menu entries handed to MFContextMenuProvider; initActions leaves it as an empty list
	 * for read-only editors.
	 */
	private List<MFContextMenuActionInfo> customActions;
	/**
	 * Built once on first use by getCommonKeyHandler; later keystrokes from custom actions are
	 * added to this same instance.
	 */
	private KeyHandler keyHandler;
	
	/**
	 * Taking the EditDomain from the editor means commands run from the outline go through the
	 * same domain, and so the same command stack, as the editor itself.
	 */
	public GridContentOutlinePage(EditPartViewer viewer, WebProjectEditor editor) {
		super(viewer);
		this.editor = editor;
		viewer.setEditDomain((EditDomain) editor.getAdapter(EditDomain.class));
		viewer.setEditPartFactory(new OutlineEditPartFactory());
	}

	/**
	 * Relies on initActions having filled the registry and customActions already. The menu is
	 * registered under the class name plus "Outline", so contributions made under that id also
	 * appear here.
	 */
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		MFContextMenuProvider provider = new MFContextMenuProvider(getViewer(),
				getActionRegistry(), customActions, null, (ClipboardManager) editor.getAdapter(ClipboardManager.class));
		getViewer().setContextMenu(provider);
		getSite().registerContextMenu(
				getClass().toString() + "Outline", provider,
				getSite().getSelectionProvider());
		getViewer().setKeyHandler(getCommonKeyHandler());
		// Shows a page set through setPage before the control existed, because updateContents does
		// nothing while there is no control.
		updateContents();
	}
	
	/**
	 * Returns the KeyHandler with the common key bindings, such as Del to
	 * delete the selected edit part and F2 to direct-edit it.
	 * @return The common KeyHandler
	 */
	protected KeyHandler getCommonKeyHandler() {
		if (keyHandler == null) {
			keyHandler = new KeyHandler();
			// The actions are looked up when the handler is first built, so the binding reflects
			// what the registry holds at that moment; 127 is passed as the character for the Del
			// key with no modifiers.
			keyHandler.put(
					KeyStroke.getPressed(SWT.DEL, 127, 0),
					getActionRegistry().getAction(ActionFactory.DELETE.getId()));
			keyHandler.put(
					KeyStroke.getPressed(SWT.F2, 0),
					getActionRegistry().getAction(GEFActionConstants.DIRECT_EDIT));
		}
		return keyHandler;
	}
	
	/**
	 * super.init must run first so the page site is in place before actions are bound to its
	 * action bars.
	 */
	public void init(IPageSite pageSite) {
		super.init(pageSite);
		initActions(pageSite);
	}
	
	/**
	 * Registers the standard edit actions and publishes them as global handlers, then builds the
	 * grid-specific context menu actions, and finally points every SelectionAction at this page so
	 * they are enabled from the outline's selection.
	 */
	protected void initActions(IPageSite pageSite) {
		ActionRegistry registry = getActionRegistry();
		MFMultiEditor multiEditor = (MFMultiEditor) editor.getAdapter(MFMultiEditor.class);
		// Starts empty so the read-only path still passes a non-null list to the context menu
		// provider.
		customActions = new ArrayList<MFContextMenuActionInfo>();
		// The copy action is created up front because both branches register it; a read-only
		// editor gets copy and nothing else.
		CopyAction copyAction = multiEditor.createCopyAction(editor);
		if (!multiEditor.isReadOnlyEditor()) {
			registry.registerAction(new UndoAction(editor));
			registry.registerAction(new RedoAction(editor));
			registry.registerAction(new SelectAllAction(editor));
			registry.registerAction(new CutAction(editor));
			registry.registerAction(copyAction);
			registry.registerAction(new PasteAction(editor));
			registry.registerAction(new ConfirmDeleteAction(editor, getViewer()));
			registry.registerAction(new SaveAction(editor));
			registry.registerAction(multiEditor.createPrintAction(editor));
			registry.registerAction(new MFDirectEditAction(editor));

			// Extra handlers supplied by the multi-editor are registered along with the standard
			// ones.
			for (IAction globalAction : multiEditor.createGlobalActionHandlers(editor)) {
				registry.registerAction(globalAction);
			}
		} else {
			registry.registerAction(copyAction);
		}

		// Only the actions registered so far become global handlers, keyed by id, so workbench
		// edit commands reach them while the outline is active; the custom actions added below are
		// not installed here.
		IActionBars bars = pageSite.getActionBars();
		for (Iterator i = registry.getActions(); i.hasNext(); ) {
			IAction action = (IAction) i.next();
			bars.setGlobalActionHandler(action.getId(), action);
		}
		bars.updateActionBars();
		
		// context menu actions, only for editable models
		if (!multiEditor.isReadOnlyEditor()) { 
			// A fresh list replaces the empty one from above, and only editable models reach this
			// point.
			customActions = new ArrayList<MFContextMenuActionInfo>();
			IAction action = new AddColumnBeforeAction(editor);
			// This literal is the same as the class name that the other entries get from
			// getClass().getName(); ids must stay distinct because the registry keys actions by
			// id.
			action.setId("com.cyderex.ide.ui.actions.AddColumnBeforeAction");
			action.setText("Add Column Before");
			action.setDescription("Add Column Before");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_COLUMN_BEFORE));
			// Each entry names the context menu group it appears under; the "group.add" entries
			// collect the actions that create rows, columns, grids, variables, condition
			// expressions and properties.
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new AddColumnAfterAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Column After");
			action.setDescription("Add Column After");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_COLUMN_AFTER));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new AddGridAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Grid");
			action.setDescription("Add Grid");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.GRID));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new AddRowAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Row");
			action.setDescription("Add Row");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_ROW));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new AddRowBeforeAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Row Before");
			action.setDescription("Add Row Before");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_ROW_BEFORE));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new AddRowAfterAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Row After");
			action.setDescription("Add Row After");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_ROW_AFTER));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new ExpandAllAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Expand All");
			action.setDescription("Expand All");
			action.setImageDescriptor(MFImages
					.getDescriptor(MFImages.Key.EXPAND_ALL));
			// Expand and collapse go in their own group, with the first flag false, unlike the add
			// actions.
			customActions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.expand",
					false,
					true,
					null));
			action = new CollapseAllAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Collapse All");
			action.setDescription("Collapse All");
			action.setImageDescriptor(MFImages
					.getDescriptor(MFImages.Key.COLLAPSE_ALL));
			customActions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.expand",
					false,
					true,
					null));
			action = new AddVariableAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Variable");
			action.setDescription("Add Variable");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_VARIABLE));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new AddConditionExpressionAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Condition Expression");
			action.setDescription("Add Condition Expression");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_CONDITION_EXPRESSION));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new AddPropertyAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Add Property");
			action.setDescription("Add Property");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_PROPERTY));
			customActions.add(new MFContextMenuActionInfo(action,
					"group.add",
					true,
					true,
					null));
			action = new LocalizeAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Localize");
			action.setDescription("Localize");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.I18N));
			// Localize is the only entry given a keystroke, so it is the only custom action the
			// loop below binds in the key handler.
			customActions.add(new MFContextMenuActionInfo(action,
					GEFActionConstants.GROUP_REST,
					true,
					true,
					KeyStroke.getPressed(SWT.CR, 109, SWT.MOD1 | SWT.MOD2)));
			action = new OpenInBrowserAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Open in Browser");
			action.setDescription("Open in Browser");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OPEN_IN_BROWSER));
			customActions.add(new MFContextMenuActionInfo(action,
					GEFActionConstants.GROUP_REST,
					true,
					true,
					null));
			action = new RemoveColumnAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Remove Column");
			action.setDescription("Remove Column");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.REMOVE_COLUMN));
			// Column and row removal sit in the standard GEF edit group beside cut, copy, paste
			// and delete.
			customActions.add(new MFContextMenuActionInfo(action,
					GEFActionConstants.GROUP_EDIT,
					true,
					true,
					null));
			action = new RemoveRowAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Remove Row");
			action.setDescription("Remove Row");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.REMOVE_ROW));
			customActions.add(new MFContextMenuActionInfo(action,
					GEFActionConstants.GROUP_EDIT,
					true,
					true,
					null));
			action = new MergeCellsAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Merge Cells");
			action.setDescription("Merge Cells");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.MERGE_CELLS));
			// Merge, surround and split share the refactor group.
			customActions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor",
					true,
					true,
					null));
			action = new SurroundWithGridAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Surround with Grid");
			action.setDescription("Surround with Grid");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.GRID));
			customActions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor",
					true,
					true,
					null));
			action = new SplitCellAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Split Cell");
			action.setDescription("Split Cell");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.SPLIT_CELL));
			customActions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor",
					true,
					true,
					null));
			action = new SearchReferencesAction(editor);
			// Set as a literal that matches the class name; this entry uses the
			// MFContextMenuActionInfo constructor that takes one more trailing argument, here 0.
			action.setId("com.cyderex.ide.ui.actions.SearchReferencesAction");
			action.setText("Search References");
			action.setDescription("Search References");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.SEARCH));
			customActions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.search",
					true,
					true,
					null,
					0));
			action = new ContextualHelpAction(editor);
			action.setId(action.getClass().getName());
			action.setText("Help");
			action.setDescription("Help");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.CONTEXTUAL_HELP));
			customActions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.help",
					true,
					true,
					null));
			
			// Registering the custom actions here makes them reachable by id and reached by the
			// selection-provider loop below; a non-null keystroke is bound in the shared key
			// handler.
			for (MFContextMenuActionInfo actionInfo : customActions) {
				registry.registerAction(actionInfo.action);
				if (actionInfo.keyStroke != null)
					getCommonKeyHandler().put(actionInfo.keyStroke, actionInfo.action);
			}
		}
		

		// Runs over every registered action in both modes, so even a read-only copy action follows
		// the outline's selection and not the editor's.
		for (Iterator i = registry.getActions(); i.hasNext(); ) {
			IAction action = (IAction) i.next();
			if (action instanceof SelectionAction) {
				((SelectionAction) action).setSelectionProvider(this);
			}
		}
	}
	
	/**
	 * Compares by identity and rebuilds only when the root really changes; setting the same page
	 * again keeps the current tree and selection.
	 */
	public void setPage(IAbstractPage page) {
		IAbstractPage oldPage = this.page;
		this.page = page;
		if (oldPage != page) {
			updateContents();
		}
	}

	/**
	 * Wraps the page so the factory builds a TreeNodeWrapperEditPart as the root; it does nothing
	 * before createControl or after disposal, and createControl calls it again.
	 */
	private void updateContents() {
		if (getControl() != null && !getControl().isDisposed()) {
			getViewer().setContents(new TreeNodeWrapper(page));
		}
	}
	
	/**
	 * Clears the selection before refreshing, since a refresh can replace child edit parts that
	 * the selection still holds.
	 */
	public void refresh() {
		if (getControl() != null && !getControl().isDisposed()) {
			getViewer().deselectAll();
			refresh(getViewer().getContents());
		}
	}

	/**
	 * Depth first, parent before children, so that children a parent creates during its own
	 * refresh are refreshed as well.
	 */
	private void refresh(EditPart editPart) {
		editPart.refresh();
		for (Iterator i = editPart.getChildren().iterator(); i.hasNext();) {
			refresh((EditPart) i.next());
		}
	}
	
	/**
	 * Lazy creation lets init, createControl and getAdapter all reach the same registry whichever
	 * runs first.
	 */
	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}
	
	/**
	 * Frees the registered actions before the viewer and control are torn down by the superclass.
	 */
	public void dispose() {
		if (actionRegistry != null) {
			actionRegistry.dispose();
		}
		super.dispose();
	}

	/**
	 * Returns null for any other type, with no fallback to a platform adapter lookup.
	 */
	public Object getAdapter(Class type) {
		if (type == EditPartViewer.class) {
			return getViewer();
		}
		if (type == ActionRegistry.class) {
			return getActionRegistry();
		}
		return null;
	}

	/**
	 * Turns tree model objects into edit parts: a TreeNodeWrapper becomes the root part, and an
	 * IMFElement gets a DefaultTreeNodeEditPart configured from TREE_NODE_CONFIGS.
	 */
	public static final class OutlineEditPartFactory implements EditPartFactory {

		/**
		 * Keyed by the interface each element reports as its public type; it is made unmodifiable
		 * because every edit policy created below shares this same map.
		 */
		public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> TREE_NODE_CONFIGS; 
		
		static {
			Map<Class<? extends IMFElement>, IMFTreeNodeConfig> treeNodeMap = 
					new HashMap<Class<? extends IMFElement>, IMFTreeNodeConfig>();
			treeNodeMap.put(IConditionExpression.class, new ConditionExpressionTreeNodeConfig());
			treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());
			treeNodeMap.put(IPage.class, new PageTreeNodeConfig());
			treeNodeMap.put(IContentModule.class, new ContentModuleTreeNodeConfig());
			treeNodeMap.put(ICustomLocation.class, new CustomLocationTreeNodeConfig());
			treeNodeMap.put(IMasterPage.class, new MasterPageTreeNodeConfig());
			treeNodeMap.put(IGrid.class, new GridTreeNodeConfig());
			treeNodeMap.put(IRow.class, new RowTreeNodeConfig());
			treeNodeMap.put(ICell.class, new CellTreeNodeConfig());
			treeNodeMap.put(ILayoutAttribute.class, new LayoutAttributeTreeNodeConfig());
			treeNodeMap.put(ILayoutField.class, new LayoutFieldTreeNodeConfig());
			treeNodeMap.put(ILayoutLink.class, new LayoutLinkTreeNodeConfig());
			treeNodeMap.put(ISubPage.class, new SubPageTreeNodeConfig());
			treeNodeMap.put(ILayoutUnit.class, new LayoutUnitTreeNodeConfig());
			treeNodeMap.put(IVariable.class, new VariableTreeNodeConfig());
			TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeMap);
		}
		
		/**
		 * The lookup is an exact key match on getPublicType, so a type missing from the map is not
		 * matched through a supertype. Such a model, or any other kind of object, gets no edit
		 * part: an error is logged and null is returned.
		 */
		public EditPart createEditPart(EditPart context, Object model) {
			EditPart editPart = null;
			if (model instanceof IMFElement) {
				IMFElement mfElem = (IMFElement) model;
				Class publicType = mfElem.getPublicType();
	            if (TREE_NODE_CONFIGS.containsKey(publicType)) {
	            	editPart = new DefaultTreeNodeEditPart(TREE_NODE_CONFIGS.get(publicType));
	            }
			} else if (model instanceof TreeNodeWrapper) {
				TreeNodeWrapper wrapper = (TreeNodeWrapper) model;
				// The flag passed is whether the wrapper has a graph editor input element.
				editPart = new TreeNodeWrapperEditPart(wrapper.getGraphEditorInputElement() != null);
			}
			if (editPart != null) {
				// Only a part that was created receives the model; the log branch reports the
				// class and the value of the model it could not handle.
				editPart.setModel(model);
			} else {
				MFUIPlugin.getDefault().getLog().log(
						new Status(
								Status.ERROR,
								"com.cyderex.commons.mf.ui",
								0,
								"Grid edit part not registered for model of type " + model.getClass() + ": " + model,
								null));
			}
			return editPart;
		}

	}

	/**
	 * Every config in this file extends this base, so all tree nodes use the same
	 * WebMLTreeGridPresentation for labels and icons.
	 */
	private static abstract class AbstractTreeGridNodeConfig extends AbstractMFTreeNodeConfig {
		public AbstractTreeGridNodeConfig() {
			super(new WebMLTreeGridPresentation());
		}
	}
	
	private static final class ConditionExpressionTreeNodeConfig extends AbstractTreeGridNodeConfig {

		/**
		 * A condition expression shows only its properties.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IConditionExpression condExpr = (IConditionExpression) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, condExpr.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			// The policy gets the shared config map so it can work with children of any mapped
			// type.
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

	}
	
	/**
	 * A variable shows only its properties, named and edited like a condition expression.
	 */
	private static final class VariableTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final List getModelChildren(IMFElement modelElem) {
			IVariable variable = (IVariable) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, variable.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

	}
	
	/**
	 * Defines no getModelChildren, so its children come from the inherited default in
	 * AbstractMFTreeNodeConfig.
	 */
	private static final class PropertyTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class PageTreeNodeConfig extends AbstractTreeGridNodeConfig {

		/**
		 * One shared comparator instance; sorting with it means the order of the appends below
		 * does not fix the display order.
		 */
		private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		/**
		 * Gathers custom locations, the grid, properties, variables and condition expressions,
		 * then sorts the merged list as a whole.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IPage page = (IPage) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, page.getCustomLocationList());
			appendToList(children, page.getGrid());
			appendToList(children, page.getPropertyList());
			appendToList(children, page.getVariableList());
			appendToList(children, page.getConditionExpressionList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

	}
	
	private static final class ContentModuleTreeNodeConfig extends AbstractTreeGridNodeConfig {

		private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		/**
		 * Like a page but without custom locations; the result is sorted the same way.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IContentModule contentModule = (IContentModule) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, contentModule.getGrid());
			appendToList(children, contentModule.getPropertyList());
			appendToList(children, contentModule.getVariableList());
			appendToList(children, contentModule.getConditionExpressionList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

	}

	private static final class CustomLocationTreeNodeConfig extends AbstractTreeGridNodeConfig {

		/**
		 * Not sorted, so the append order here is the display order: sub-pages, grid, attributes,
		 * fields, links, units, then properties. It also offers no direct edit handler, unlike
		 * page-level configs.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			ICustomLocation customLocation = (ICustomLocation) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, customLocation.getSubPageList());
			appendToList(children, customLocation.getGrid());
			appendToList(children, customLocation.getLayoutAttributeList());
			appendToList(children, customLocation.getLayoutFieldList());
			appendToList(children, customLocation.getLayoutLinkList());
			appendToList(children, customLocation.getLayoutUnitList());
			appendToList(children, customLocation.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}

	private static final class MasterPageTreeNodeConfig extends AbstractTreeGridNodeConfig {

		private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		/**
		 * Master pages list custom locations, properties, variables and condition expressions but
		 * no grid of their own, and are sorted.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IMasterPage masterPage = (IMasterPage) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, masterPage.getCustomLocationList());
			appendToList(children, masterPage.getPropertyList());
			appendToList(children, masterPage.getVariableList());
			appendToList(children, masterPage.getConditionExpressionList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

	}

	private static final class GridTreeNodeConfig extends AbstractTreeGridNodeConfig {

		/**
		 * Rows whose children list would come out empty are left out of the tree. For example, a
		 * row with all of its cells hidden and no properties is skipped, while a row with one
		 * visible cell stays.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IGrid grid = (IGrid) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			List<IRow> rows = new ArrayList<IRow>();
			for (IRow row : grid.getRowList()) {
				// Each call builds the row's children in full, GridHelper included, only to test
				// whether the list is empty.
				if (!RowTreeNodeConfig.getRowChildren(row).isEmpty()) {
					rows.add(row);
				}
			}
			appendToList(children, rows);
			appendToList(children, grid.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}

	private static final class RowTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final List getModelChildren(IMFElement modelElem) {
			return getRowChildren(modelElem);
		}
		/**
		 * Static so that GridTreeNodeConfig can reuse it. Starts from all cells and, only when a
		 * top-level page exists and the parent resolves to a Grid, keeps just the cells that
		 * Grid.isHidden does not report at (rowIndex, columnIndex).
		 */
		public static final List getRowChildren(IMFElement modelElem) {
			IRow row = (IRow) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			List<ICell> visibleCells = new ArrayList<ICell>(row.getCellList());
			IAbstractPage topLevelAncestorPage = WebModelHelper.getTopLevelAbstractPage(row);
			if (topLevelAncestorPage != null) {
				// Assumes the row's parent is an IGrid; the row's position in that grid's row list
				// is the row index passed to isHidden.
				int rowIndex = ((IGrid) row.getParentElement()).getRowList().indexOf(row);
				GridHelper helper = new GridHelper(topLevelAncestorPage);
				GridItem gridItem = helper.getGridItem((IWebMLElement) row.getParentElement());
				if (gridItem instanceof Grid) {
					visibleCells = new ArrayList<ICell>();
					List<ICell> cells = row.getCellList();
					// Example: row index 1 with three cells where isHidden(1, 1) is true gives
					// visibleCells = [cell 0, cell 2]; the column index is simply the cell's
					// position in the row.
					for (int columnIndex = 0; columnIndex < cells.size(); columnIndex++) {
						if (!((Grid) gridItem).isHidden(rowIndex, columnIndex)) {
							visibleCells.add(cells.get(columnIndex));	
						}
					}
				}
			}
			// Without a top-level page, or when the helper returns something other than a Grid,
			// every cell is shown unfiltered.
			appendToList(children, visibleCells);
			appendToList(children, row.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}

	private static final class CellTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final List getModelChildren(IMFElement modelElem) {
			ICell cell = (ICell) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, cell.getSubPageList());
			appendToList(children, cell.getGrid());
			appendToList(children, cell.getLayoutAttributeList());
			appendToList(children, cell.getLayoutFieldList());
			appendToList(children, cell.getLayoutLinkList());
			appendToList(children, cell.getLayoutUnitList());
			appendToList(children, cell.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}

	private static final class LayoutAttributeTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final List getModelChildren(IMFElement modelElem) {
			ILayoutAttribute layoutAttribute = (ILayoutAttribute) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, layoutAttribute.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}

	private static final class LayoutFieldTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final List getModelChildren(IMFElement modelElem) {
			ILayoutField layoutField = (ILayoutField) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, layoutField.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}

	private static final class LayoutLinkTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final List getModelChildren(IMFElement modelElem) {
			ILayoutLink layoutLink = (ILayoutLink) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, layoutLink.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}

	private static final class SubPageTreeNodeConfig extends AbstractTreeGridNodeConfig {

		public final List getModelChildren(IMFElement modelElem) {
			ISubPage subPage = (ISubPage) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, subPage.getSubPageList());
			appendToList(children, subPage.getGrid());
			appendToList(children, subPage.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}

	}
	
	private static final class LayoutUnitTreeNodeConfig extends AbstractTreeGridNodeConfig {

		/**
		 * Attributes, fields and links each come in their manual order, always grouped in that
		 * sequence, followed by properties.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			ILayoutUnit layoutUnit = (ILayoutUnit) modelElem;
			List<IMFElement> children = new ArrayList<IMFElement>();
			appendToList(children, getOrderedLayoutChildren(layoutUnit, "Attribute"));
			appendToList(children, getOrderedLayoutChildren(layoutUnit, "Field"));
			appendToList(children, getOrderedLayoutChildren(layoutUnit, "Link"));
			appendToList(children, layoutUnit.getPropertyList());
			return children;
		}
		
		private static List<IMFElement> getOrderedLayoutChildren(
				final ILayoutUnit layoutUnit, String childType) {
			List<IMFElement> layoutChildren = new ArrayList<IMFElement>();
			// StringUtils.split treats runs of spaces as one separator and yields no empty tokens.
			String[] ids = StringUtils.split(layoutUnit.valueOf("@manual"
					+ childType + "Order"), ' ');
			for (String idRef : ids) {
				IMFElement child = layoutUnit
						.selectSingleElement("layout:" + childType + "[@"
								+ childType.toLowerCase() + " = '" + idRef
								+ "']");
				if (child != null) {
					layoutChildren.add(child);
				}
			}
			// Example: an order of "b a" with children a, b and c gives [b, a, c]. Only this
			// second pass checks contains, so an id listed twice in the order adds its element
			// twice.
			List<IMFElement> rest = layoutUnit.selectElements("layout:" + childType);
			for (IMFElement child : rest) {
				if (!layoutChildren.contains(child)) {
					layoutChildren.add(child);
				}
			}
			return layoutChildren;
		}
		
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(OutlineEditPartFactory.TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Recomputes the state of every registered action that implements UpdateAction; other actions
	 * are left untouched.
	 */
	public void updateActions() {
		ActionRegistry registry = getActionRegistry();
		Iterator i = registry.getActions();
		while (i.hasNext()) {
			IAction action = (IAction) i.next();
			if (action instanceof UpdateAction) {
				((UpdateAction) action).update();
			}
		}
	}
	
	/**
	 * True only when the viewer exists and its control exists, is not disposed and is visible; any
	 * other case returns false.
	 */
	public boolean isVisible() {
		if (getViewer() != null) { 					// viewer not yet initialized
			if (getViewer().getControl() != null) {	// may be disposed
				if (!getViewer().getControl().isDisposed()) {
					if (getViewer().getControl().isVisible()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
}
