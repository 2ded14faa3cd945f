/*
 * Presents a resizable dialog with a checkbox tree of roles and turns the checked roles into a
 * sorted, space-separated string of role UUIDs. The static chooseRoles entry point builds a roles
 * collection, opens the dialog with the IDs parsed from the preselection string, and joins the
 * chosen IDs once the user confirms. The constructor indexes the roles in the content provider's
 * cache by UUID. createSelectionComponent builds the tree through StaticCheckboxTreeViewerFactory,
 * checks the preselected roles and expands the paths to them. A user's check changes are copied
 * into the dialog result by updateResult, which getChosenIds reads after the dialog closes.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.editors.BusinessCollectionHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class RolesSelectionDialog extends SelectionDialog {

	/**
	 * Chooses roles and returns the list of uuid of the selected roles separated
	 * with a blank character.
	 */
	static final public String chooseRoles(Shell shell, IProject currentProject, String preselection, IMFElement model) {
		BusinessCollectionHelper.RolesCollection collection = new BusinessCollectionHelper.RolesCollection(null, true);
	    BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider contentProvider = collection.treeContentProvider;
	    // With no roles the user sees an information message and null is returned, the same value
	    // as a cancel, so callers must handle null.
	    if (collection.getChildren().isEmpty()) {
	      MessageDialog.openInformation(shell, "Information", "No Roles are available.");
	      return null;
	    }
		
		// Splits the preselection on whitespace, so "b a a" becomes the set {a, b}, because
		// duplicates collapse.
		Set<String> initIds = new HashSet<String>(Arrays.asList(StringUtils.split(preselection)));
		RolesSelectionDialog dialog = new RolesSelectionDialog(MFUIPlugin.getActiveWorkbenchShell(), initIds, contentProvider, currentProject, model);

		Set<String> res = null;
		// A cancel returns null, while OK with nothing checked falls through to an empty list and
		// returns the empty string.
		if(dialog.open() == Window.OK) {
			res = dialog.getChosenIds();
		}
		else {
			return null;
		}

		List<String> list = new ArrayList<String>();
		if(res != null && ! res.isEmpty()) {
			list.addAll(res);
		}
		// Sorting keeps the output independent of HashSet order: chosen {c, a} is returned as "a
		// c".
		Collections.sort(list);
		return StringUtils.join(list, " ");
	}

	/**
	 * Created in createSelectionComponent, so it is null until the dialog area exists.
	 */
	private CheckboxTreeViewer treeViewer;
	/**
	 * Immutable copy of the preselected UUIDs; a null argument becomes an empty set.
	 */
	private final Set<String> initIds;
	/**
	 * UUIDs of all roles found in the cache, checked by Select All.
	 */
	private final Set<String> allIds;
	private final BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider treeContentProvider;
	/**
	 * Filled in the constructor; if two roles share a UUID, the later one replaces the earlier.
	 */
	private final Map<String, Role> roleByUUID = new HashMap<String, Role>();
	private final IProject currentProject;
	private final String description;

	public RolesSelectionDialog(Shell parentShell, Set<String> initIds, BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider treeContentProvider, IProject currentProject, IMFElement model) {
		super(parentShell);
		setTitle("Roles Selection");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setHelpAvailable(true);

		// Label text is fixed at construction from the model's label, giving for example "Select
		// roles for 'X':".
		description = new StringBuilder().append("Select roles for '").append(BPMElementLabelProvider.INSTANCE.getText(model)).append("':").toString();

		if(initIds == null)
			initIds = new HashSet<String>();
		// Copied so that later changes to the caller's set do not affect the dialog.
		this.initIds = Collections.unmodifiableSet(new HashSet<String>(initIds));
		this.treeContentProvider = treeContentProvider;

		Set<String> allIdsTemp = new HashSet<String>();
		// Each cached child is cast to Role, so a child of any other type throws
		// ClassCastException here.
		for(Object obj : treeContentProvider.cache.getChildren()) {
			Role role = (Role) obj;
			String uuid = role.getUUID();
			roleByUUID.put(uuid, role);
			allIdsTemp.add(uuid);
		}
		allIds = Collections.unmodifiableSet(allIdsTemp);

		this.currentProject = currentProject;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		//Sets the help
		PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, "com.cyderex.bpm.ui.RolesSelectionDialog");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createSelectionComponent(area);
		return area;
	}
	
	private Composite createSelectionComponent(Composite parent) {
		Composite mainComposite = DialogUtils.createComposite(parent, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		mainComposite.setLayout(layout);

		DialogUtils.createLabel(mainComposite, description, SWT.NONE);
		Composite selComponent = DialogUtils.createComposite(mainComposite, SWT.NONE);
		selComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout mainGridLayout = new GridLayout(2, false);
		mainGridLayout.marginWidth = 0;
		mainGridLayout.marginHeight = 0;
		selComponent.setLayout(mainGridLayout);
		// Adapts the content provider to the factory's interface; a null child array is passed on
		// as null rather than an empty list.
		final StaticCheckboxTreeViewerFactory.IChildrenProvider childrenProvider = new StaticCheckboxTreeViewerFactory.IChildrenProvider() {
			@Override
			public Collection<?> getChildren(Object element) {
				Object[] objs = treeContentProvider.getChildren(element);
				return objs != null ? Arrays.asList(objs) : null;
			}

			@Override
			public Object getRoot() {
				// The tree is rooted at the cache's workspace object, not at a project.
				return treeContentProvider.cache.workspace;
			}
		};
		// Each user check change recomputes the dialog result.
		treeViewer = StaticCheckboxTreeViewerFactory.createCheckboxTreeViewer(selComponent, SWT.SINGLE
				| SWT.BORDER, new ICheckStateListener() {
					@Override
					public void checkStateChanged(CheckStateChangedEvent event) {
						updateResult();
					}
				}, LABEL_PROVIDER, childrenProvider);
		if(!"".equals("2")) {
			// Preselected UUIDs that match no known role are dropped here and are neither expanded
			// nor checked.
			Set<Role> rolesToSelect = new HashSet<Role>();
			for (String uuid : initIds) {
				Role role = roleByUUID.get(uuid);
				if(role != null) {
					rolesToSelect.add(role);
				}
			}
			// When no preselected role matches, the roles under the current project are expanded
			// instead so the user sees a relevant part of the tree.
			if(rolesToSelect.isEmpty()) {
				Object[] currentProjectRoles = treeContentProvider.getChildren(currentProject);
				if(currentProjectRoles != null) {
					for (Object child : currentProjectRoles) {
						rolesToSelect.add((Role) child);
					}
				}
			}
			ensureExpandedNodes(rolesToSelect);
		}
		else {
			treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
			treeViewer.expandAll();
		}

		Tree tree = treeViewer.getTree();
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Size hints of 30 character rows by 60 character columns, converted with the dialog font.
		gd.heightHint = convertHeightInCharsToPixels(30);
		gd.widthHint = convertWidthInCharsToPixels(60);
		tree.setLayoutData(gd);
		tree.setFont(selComponent.getFont());

		Composite rightComponent = DialogUtils.createComposite(selComponent, SWT.NONE);
		rightComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		rightComponent.setLayout(layout);
		Button selectAllButton = DialogUtils.createButton(rightComponent, "Select All");
		gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		selectAllButton.setLayoutData(gd);
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(true);
			}
		});
		Button deselectAllButton = DialogUtils.createButton(rightComponent, " Deselect All ");
		gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		deselectAllButton.setLayoutData(gd);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(false);
			}
		});
		// Checking runs after the tree exists, and updateResult follows so that pressing OK
		// without changes returns the preselected roles that exist in the tree.
		setCheckedNodes(initIds);
		updateResult();
		return mainComposite;
	}
	
	
	/**
	 * Unwraps factory nodes to their model objects and keeps only roles, so checked workspace or
	 * project nodes never reach the result.
	 */
	protected void updateResult() {
		List<String> newResult = new ArrayList<String>();
		for (Object node : treeViewer.getCheckedElements()) {
			if(node instanceof StaticCheckboxTreeViewerFactory.Node) {
				node = ((StaticCheckboxTreeViewerFactory.Node) node).object;
			}
			if(node instanceof Role) {
				newResult.add(((Role) node).getUUID());
			}
		}
		setResult(newResult);
	}
	
	private void setAllChecked(boolean state) {
		// Passing null unchecks everything, because setCheckedNodes then matches no node.
		setCheckedNodes(state ? allIds : null);
	}

	/**
	 * Replaces the check state rather than adding to it: the viewer and each node's own flag are
	 * cleared first, then both are set for the nodes whose role UUID is in ids, keeping the two in
	 * step.
	 */
	private void setCheckedNodes(Set<String> ids) {
		StaticCheckboxTreeViewerFactory.Node rootNode = (StaticCheckboxTreeViewerFactory.Node)treeViewer.getInput();
		Set<StaticCheckboxTreeViewerFactory.Node> nodes = rootNode.getNodes();
		treeViewer.setCheckedElements(ArrayUtils.EMPTY_OBJECT_ARRAY);
		for (StaticCheckboxTreeViewerFactory.Node node : nodes) {
			node.check(false);
		}
		Set<StaticCheckboxTreeViewerFactory.Node> checkedNodes = new HashSet<StaticCheckboxTreeViewerFactory.Node>();
		for (StaticCheckboxTreeViewerFactory.Node node : nodes) {
			Object obj = node.object;
			if(ids != null && (obj instanceof Role) && ids.contains(((Role)obj).getUUID())) {
				checkedNodes.add(node);
			}
		}
		treeViewer.setCheckedElements(checkedNodes.toArray());
		for (StaticCheckboxTreeViewerFactory.Node node : checkedNodes) {
			node.check(true);
		}
	}
	
	/**
	 * For each node holding one of the roles, builds the path from root to node by walking parent
	 * links until null, then reveals it and expands one level.
	 */
	private void ensureExpandedNodes(Collection<Role> roles) {
		StaticCheckboxTreeViewerFactory.Node rootNode = (StaticCheckboxTreeViewerFactory.Node)treeViewer.getInput();
		Set<StaticCheckboxTreeViewerFactory.Node> nodes = rootNode.getNodes();
		for (StaticCheckboxTreeViewerFactory.Node node : nodes) {
			Object obj = node.object;
			if (!roles.contains(obj)) {
				continue;
			}
			List<Object> initialSelectionPath = new ArrayList<Object>();
			StaticCheckboxTreeViewerFactory.Node currentNode = node;
			while (currentNode instanceof StaticCheckboxTreeViewerFactory.Node) {
				// Inserting at index 0 puts the root first, as TreePath requires.
				initialSelectionPath.add(0, currentNode);
				currentNode = currentNode.parent;
			}
			if (initialSelectionPath != null && !initialSelectionPath.isEmpty()) {
				TreePath treePath = new TreePath(initialSelectionPath.toArray());
				ISelection selection = new StructuredSelection(treePath);
				treeViewer.setSelection(selection, true);
				treeViewer.expandToLevel(treePath, 1);
			}
		}
		// Selection was used only to reveal nodes, so it is cleared to leave no row selected.
		treeViewer.setSelection(StructuredSelection.EMPTY);
	}
	
	
	/**
	 * Shared by all instances: roles show their name and the role image, and all other elements
	 * are delegated to the workbench label provider.
	 */
	private static final ILabelProvider LABEL_PROVIDER = new LabelProvider() {
		/** internal label provider used for elements other than roles */
		private final WorkbenchLabelProvider internalLabelProvider = new WorkbenchLabelProvider();

		@Override
		public String getText(Object element) {
			if(element instanceof Role) {
				return ((Role)element).getName();
			}
			return internalLabelProvider.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			if(element instanceof Role) {
				return BPMImages.get(BPMImages.Key.ROLE);
			}
			return internalLabelProvider.getImage(element);
		}
	};	
	
	/**
	 * The result list holds the UUID strings set by updateResult, so each element is cast to
	 * String.
	 */
	private Set<String> getChosenIds() {
	    Set<String> res = new HashSet<String>();
        for (Object r : getResult()) {
            res.add((String) r);
        }
	    return res;
	}
}
