/*
 * Shows and edits a structural comparison of MF model trees inside a compare editor. The compare
 * manager supplies the structure creator and the sorter. After each diff, postDiffHook prunes
 * unchanged nodes and nodes the user removed, rebuilds the flat list that next/previous navigation
 * walks, and resets undo history. Toolbar filters choose which change directions are visible.
 * copySelectedNodes moves elements between sides, records solved identifier paths, hides the
 * copied nodes and registers one compound operation with UndoManager. Dirty sides are serialized
 * by the subclass through getContents and saved on flush. createToolItems must run before input
 * arrives, because the undo, filter and input handling code dereferences the actions it creates.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.compare.DiffNodeList.PredicateType;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper.ChildrenCreator;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper.MFComparators;
import com.cyderex.commons.mf.ui.compare.MFCompareImages.Key;
import com.cyderex.commons.mf.ui.compare.UndoManager.CompoundOperation;
import com.cyderex.commons.mf.ui.compare.UndoManager.Factory;
import com.cyderex.commons.mf.ui.compare.UndoManager.Operation;
import com.cyderex.commons.mf.ui.compare.UndoManager.SolvedSetChangedOperation;
import com.cyderex.commons.mf.ui.compare.UndoManager.UndoAction;
import com.cyderex.commons.mf.ui.compare.actions.ExportCompareProjectsAction;
import com.cyderex.commons.mf.ui.compare.actions.FilterAction;
import com.cyderex.commons.mf.ui.compare.actions.ImportAction;
import com.cyderex.commons.mf.ui.compare.actions.MFThreeWayCompareAction;
import com.cyderex.commons.mf.ui.compare.actions.PrintOutProjectAction;
import com.cyderex.commons.mf.ui.compare.actions.RemoveFromViewAction;
import com.cyderex.commons.mf.ui.compare.actions.ShowNextChangeAction;
import com.cyderex.commons.mf.ui.compare.comparators.IMFBaseComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFPropertyComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFRootComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ICompareContainer;
import org.eclipse.compare.ICompareNavigator;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.IFlushable;
import org.eclipse.compare.internal.CompareAction;
import org.eclipse.compare.internal.CompareEditorInputNavigator;
import org.eclipse.compare.structuremergeviewer.DiffContainer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.StructureDiffViewer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class MFStructureDiffViewer extends StructureDiffViewer implements IFlushable {

	/**
	 * Pair of callbacks that receive the diffing viewer and the progress monitor of the run.
	 * diff() sends its pre and post notifications through MFComparePlugin on either side of the
	 * base comparison.
	 */
	public interface MFStructureDiffListener {
        public void preDiff(final MFStructureDiffViewer source, IProgressMonitor monitor);
        public void postDiff(final MFStructureDiffViewer source, IProgressMonitor monitor);
	}
	
	/**
	 * One display mode. value selects the direction test, label doubles as the tooltip, and the
	 * icon comes from MFCompareImages for the given key.
	 */
	public static class Filter {
		public enum Values {
			INCOMING, OUTGOING, CHANGING, CONFLICTING
		};

		public final String label, toolTip;
		public final ImageDescriptor newImage;
		public final Values value;

		public Filter(Values value, String label, Key key) {
			this.value = value;
			this.newImage = MFCompareImages.getDescriptor(key, true);
			this.label = label;
			this.toolTip = label;
		}

		/**
		 * Each Filter instance carries its own ViewerFilter bound to its value. Tree elements that
		 * are not DiffNode are always hidden.
		 */
		public final ViewerFilter viewerFilter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof DiffNode) {
					return  canShow((DiffNode) element, value);
				}
				return false;
			}
		};

		/**
		 * Masks the kind with DIRECTION_MASK to get LEFT, RIGHT, CONFLICTING or no direction.
		 * INCOMING hides only outgoing nodes, OUTGOING hides only incoming nodes, CONFLICTING
		 * shows only conflicts, and CHANGING shows everything. Example: kind RIGHT|CHANGE gives
		 * dir RIGHT, so the node is shown under INCOMING and CHANGING and hidden under OUTGOING
		 * and CONFLICTING. A node with no direction bits, as in a two-way compare, passes INCOMING
		 * and OUTGOING.
		 */
		public static boolean canShow(DiffNode e, Values value) {
			int dir = e.getKind() & Differencer.DIRECTION_MASK;
			boolean incoming = dir == Differencer.RIGHT;
			boolean outgoing = dir == Differencer.LEFT;
			boolean conflicting = dir == Differencer.CONFLICTING;
			if (value == Values.INCOMING)
				return !outgoing;
			else if (value == Values.OUTGOING)
				return !incoming;
			else if (value == Values.CONFLICTING)
				return conflicting;
			return true;
		}
	}
	
	/**
	 * Extends CompareAction so it can run that action's enablement check and run(selection) on a
	 * chosen set of resources. It also holds the pane check used by the viewer constructor.
	 */
	private static final class SubCompareHelper extends CompareAction {
		
		public static final void compareEachOther(final CompareResourcesInfo resourcesInfo, final Shell shell) {
			compareEachOther(resourcesInfo, shell, null);
		}

		/**
		 * Defers the work to the UI thread with asyncExec, so the caller returns before any
		 * compare opens. A null resourcesInfo does nothing. The selection is built in the order
		 * left, right, ancestor, and null entries are skipped. A SubCompareHelper runs only if
		 * isEnabled accepts the selection, and an MFThreeWayCompareAction runs only if
		 * setResourcesInfoEnabled accepts it. The action's active part is read from the active
		 * page when the runnable executes.
		 */
		public static final void compareEachOther(final CompareResourcesInfo resourcesInfo, final Shell shell, final CompareAction compareAction) {
			shell.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					if(resourcesInfo == null) {
						return;
					}
					CompareAction fCompareAction = compareAction != null ? compareAction : new SubCompareHelper();
					fCompareAction.setActivePart(null, Workbenches.getActivePage().getActivePart());
					List<IResource> resources = new ArrayList<>();
					if(resourcesInfo.left != null) {
						resources.add(resourcesInfo.left);
					}
					if(resourcesInfo.right != null) {
						resources.add(resourcesInfo.right);
					}
					if(resourcesInfo.ancestor != null) {
						resources.add(resourcesInfo.ancestor);
					}
					ISelection selection = new StructuredSelection(resources);
					if(fCompareAction instanceof SubCompareHelper) {
						if(!((SubCompareHelper) fCompareAction).isEnabled(selection)) {
							return;
						}
					}
					if(fCompareAction instanceof MFThreeWayCompareAction) {
						if(!((MFThreeWayCompareAction) fCompareAction).setResourcesInfoEnabled(selection, resourcesInfo)) {
							return;
						}
					}
					fCompareAction.run(selection);
				}
			});
		}

		/**
		 * Returns true only when the navigator is a CompareEditorInputNavigator whose first pane
		 * is not this viewer's parent. It returns false in every other case: a container whose
		 * class name contains the tested marker, another navigator type, a null or empty pane
		 * list, or any thrown error, which is logged as a warning.
		 */
		private static final boolean computeInvalidPaneFlag(Composite parent, final CompareConfiguration configuration) {
			try {
				ICompareContainer fContainer = configuration.getContainer();
				if(fContainer.getClass().getName().contains(".ibm.")) {
					return false;
				}
				ICompareNavigator compareNavigator = fContainer.getNavigator();
				if(compareNavigator instanceof CompareEditorInputNavigator) {
				    Object[] panes = ((CompareEditorInputNavigator) compareNavigator).getPanes();
				    if(panes != null && panes.length > 0 && panes[0] != parent) {
				    	return true;
				    }
				}
			} catch (Throwable e) {
				Logs.logWarning(e, MFComparePlugin.getDefault().getBundle());
			}
			return false;
		}
	}
	
	/**
	 * Shared modes. createToolItems makes one FilterAction per mode, and setNoFilter activates the
	 * CHANGING mode.
	 */
	private static final Filter INCOMING_FILTER = new Filter(Filter.Values.INCOMING,
			"Incoming Mode", MFCompareImages.Key.FILTER_INCOMING);

	private static final Filter OUTGOING_FILTER = new Filter(Filter.Values.OUTGOING,
			"Outgoing Mode", MFCompareImages.Key.FILTER_OUTGOING);

	private static final Filter CHANGING_FILTER = new Filter(Filter.Values.CHANGING,
			"Incoming/Outgoing Mode", MFCompareImages.Key.FILTER_CHANGING);

	private static final Filter CONFLICTING_FILTER = new Filter(Filter.Values.CONFLICTING,
			"Conflicts Mode", MFCompareImages.Key.FILTER_CONFLICTING);

	/**
	 * Current mode. It is null until the first setFilter, and canShow(DiffNode) dereferences it,
	 * so a filter must be set before nodes are tested.
	 */
	private Filter filter;

	/**
	 * While false, refresh() does nothing. setFilter clears it only around removeFilter, so the
	 * refresh that removal triggers is skipped and only the addFilter refresh happens.
	 */
	private boolean enableRefresh = true;

	private FilterAction showOnlyIncoming;

	private FilterAction showOnlyOutgoing;

	private FilterAction showAll;

	private FilterAction showOnlyConflictings;

	private ShowNextChangeAction showNextChangeAction;

	private ShowNextChangeAction showPreviousChangeAction;

	/**
	 * Identifier paths of nodes the user removed from view. postDiffHook prunes matching nodes
	 * after every diff, so removals persist across a re-diff. preDiffHook does not clear this set;
	 * addToView takes paths back out.
	 */
	private final Set<String> removedIdentifierPathsFromView = new HashSet<>();

	/**
	 * Identifier paths already copied to the other side. fillDiffNodesToCopy skips these nodes
	 * together with their subtrees, and preDiffHook empties the set before every diff.
	 */
	private Set<String> solvedIdentifierPathsFromView = new HashSet<>();

	/**
	 * Flat list of navigable change nodes in displayed order, rebuilt by recomputeShownDiffNodes
	 * and walked by showNextChange.
	 */
	private DiffNodeList shownDiffNodes;

	private UndoManager undoManager;

	// Undo and Redo model (actions)
	private UndoAction undoAction, redoAction;

	private EnableHorizontalScrollingAction enableHorizontalScrollingAction;

	/**
	 * Unsaved-edit flag for the left side. copySelectedNodes sets the flag of the target side, and
	 * saveContent clears it before passing that side's bytes to the content provider.
	 */
	private boolean leftDirty = false;

	private boolean rightDirty = false;

	/**
	 * Single listener that receives "DIRTY_STATE" events whose new value is leftDirty ||
	 * rightDirty.
	 */
	private IPropertyChangeListener dirtyStateListener;
	
	/**
	 * Copied from the toggle in the disable-filter prompt of selectAndOpen. Once it is true, the
	 * prompt is skipped and the filter is dropped immediately.
	 */
	private boolean autoDisableFilterState = false;

	/**
	 * Element id of the root node from the last diff, stored by postDiffHook.
	 */
	private String rootElementId;
	
	private final IMFCompareManager<?> compareManager;

	/**
	 * Fixed at construction. When it is true, the tree is hidden, compareInputChanged is skipped,
	 * and resource inputs are reopened as a separate compare.
	 */
	private final boolean invalidPaneFlag;

	public MFStructureDiffViewer(Composite parent, CompareConfiguration configuration, IMFCompareManager<?> compareManager) {
		super(parent, configuration);

		this.compareManager = compareManager;
		Assert.isNotNull(compareManager);

		// Publishes this viewer in the shared configuration. getMFContentMergeViewer reads the
		// sibling entry "CONTENT_MERGE_VIEWER" the same way, and handleDispose clears both
		// entries.
		configuration.setProperty("STRUCTURE_DIFF_VIEWER", this);

		invalidPaneFlag = SubCompareHelper.computeInvalidPaneFlag(parent, configuration);

		// Tree elements match by identifier path rather than by identity, so a re-diff that builds
		// new DiffNode objects with the same paths keeps the selection and expansion.
		// getIdentifierPath must not return null for the first node, or equals throws.
		setComparer(new IElementComparer() {
			
			@Override
			public boolean equals(final Object a, final Object b) {
				if (a instanceof DiffNode && b instanceof DiffNode) {
					String idPath1 = MFCompareHelper.getIdentifierPath((DiffNode) a);
					String idPath2 = MFCompareHelper.getIdentifierPath((DiffNode) b);
					return idPath1.equals(idPath2);
				} else if(a == null && b == null) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public int hashCode(final Object element) {
				return ObjectUtils.hashCode(element);
			}
		});

		// The model-specific parts, how structures are built and how children are sorted, come
		// from the compare manager.
		this.setStructureCreator(getCompareManager().createStructureCreator(getCompareConfiguration()));
		this.setComparator(getCompareManager().getStructureDiffViewerComparator());

		// The undo manager is created before updateUndoButtons, which reads its state.
		undoManager = new UndoManager(this);

		final Tree tree = getTree();
		// A double click expands and refreshes the item only when exactly one item with data is
		// selected. With zero or several items selected, nothing happens.
		tree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if (tree == null || tree.isDisposed())
					return;
				TreeItem[] items = tree.getSelection();
				if (items != null && items.length == 1 && items[0] != null && items[0].getData() != null) {
					TreeItem item = items[0];
					item.setExpanded(true);
					MFStructureDiffViewer.this.refresh(item.getData());
				}
			}

		});

		// Dereferences undoAction and redoAction, which only createToolItems creates, so the tool
		// items must already exist at this point.
		updateUndoButtons();
		
		this.setContentProvider(new  MFDiffViewerContentProvider(configuration));
		this.setLabelProvider(new  MFDiffViewerLabelProvider(this));
		
		// In a secondary pane the tree is hidden; doInputChanged opens the comparison elsewhere.
		if(isInvalidPaneFlag()) {
	    	tree.setVisible(false);
	    }

	}

	public final boolean isInvalidPaneFlag() {
		return invalidPaneFlag;
	}

	public final IMFCompareManager<?> getCompareManager() {
		return compareManager;
	}

	/**
	 * Writes the dirty, editable sides back through the content provider, then reselects and
	 * reopens the current selection so the content pane reloads. checkFilter is true, so a
	 * selected node hidden by the filter can prompt the user. Any failure during reselection is
	 * logged, not thrown.
	 */
	@Override
	public void flush(IProgressMonitor monitor) {
		saveContent(this.getInput());
		try {
			selectAndOpen(getSelectedDiffNodes().asArray(), true, true);
		} catch (Throwable e) {
			Logs.logError(e, e.getMessage(), MFComparePlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Returns the viewer that the configuration holds under "CONTENT_MERGE_VIEWER", or null when
	 * none is registered.
	 */
	public MFContentMergeViewer getMFContentMergeViewer() {
		return (MFContentMergeViewer) getCompareConfiguration().getProperty("CONTENT_MERGE_VIEWER");
	}

	// Save changes ...

	private void saveContent(Object oldInput) {
		// A side is saved only when it is both editable and dirty. Bytes for both sides are
		// collected before either flag is cleared. If a side had no content and serializes to zero
		// bytes, null is passed instead of an empty array. Each dirty flag is cleared before its
		// save call.
		MFDiffViewerContentProvider content = (MFDiffViewerContentProvider) this.getContentProvider();
		boolean leftEmpty = content.getLeftContent(oldInput) == null;
		boolean rightEmpty = content.getRightContent(oldInput) == null;
		CompareConfiguration fCompareConfiguration = getCompareConfiguration();
		boolean needLeftSave = fCompareConfiguration.isLeftEditable() && leftDirty;
		boolean needRightSave = fCompareConfiguration.isRightEditable() && rightDirty;
		byte[] leftBytes = null, rightBytes = null;
		if (needLeftSave) {
			leftBytes = getContents(true);
			if (leftEmpty && leftBytes != null && leftBytes.length == 0)
				leftBytes = null;
		}
		if (needRightSave) {
			rightBytes = getContents(false);
			if (rightEmpty && rightBytes != null && rightBytes.length == 0)
				rightBytes = null;
		}
		if (needLeftSave) {
			setLeftDirty(false);
			content.saveLeftContent(oldInput, leftBytes);
		}
		if (needRightSave) {
			setRightDirty(false);
			content.saveRightContent(oldInput, rightBytes);
		}
	}

	/**
	 * Follows the root diff node's chosen side to its comparator, its element and that element's
	 * root element; any missing link gives null. The save processor registered for the model id
	 * runs on the root before serialization. An IOException is shown in a dialog and also yields
	 * null.
	 */
	private final byte[] getContents(boolean left) {
		DiffNode mainDiffNode = getMainDiffNode();
		if (mainDiffNode == null) {
			return null;
		}
		ITypedElement typedElem = left ? mainDiffNode.getLeft() : mainDiffNode.getRight(); 
		if (!(typedElem instanceof IMFBaseComparator)) {
			return null;
		}
		IMFBaseComparator baseComparator = (IMFBaseComparator) typedElem;
		IMFElement elem = baseComparator.getElement();
		if (elem == null) {
			return null;
		}
		IMFRootElement rootElement = elem.getRootElement();
		if (rootElement == null) {
			return null;
		}
		IMFSaveProcessor processor = MFRegistry.getSaveProcessor(getCompareManager().getModelId());
		if (processor != null) {
			processor.process(rootElement);
		}
		try {
			return getContents(rootElement);
		} catch (IOException e) {
			ExceptionDialog.openException(
					getControl().getShell(),
					"Save problems",
					"Unable to save the project", e);
			return null;
		}
	}

	/**
	 * Subclasses serialize the whole root element. An IOException is reported by the caller in an
	 * error dialog.
	 */
	protected abstract byte[] getContents(IMFRootElement rootElement) throws IOException;

	private void fireDirtyState(boolean state) {
		if (dirtyStateListener != null) {
			// The old value is always null; listeners get only the combined dirty state of both
			// sides.
			PropertyChangeEvent event = new PropertyChangeEvent(this, "DIRTY_STATE", null, state);
			dirtyStateListener.propertyChange(event);
		}
	}

	/**
	 * Only a real change fires an event; setting the current value again is silent. The event
	 * carries the state of both sides combined.
	 */
	public void setLeftDirty(boolean dirty) {
		if (leftDirty != dirty) {
			leftDirty = dirty;
			fireDirtyState(leftDirty || rightDirty);
		}
	}

	public void setRightDirty(boolean dirty) {
		if (rightDirty != dirty) {
			rightDirty = dirty;
			fireDirtyState(leftDirty || rightDirty);
		}
	}

	// Custom undo :

	public void registerOperation(CompoundOperation op) {
		DiffNodeList selectedNodes = getSelectedDiffNodes();
		op.setRedoSelection(selectedNodes != null ? selectedNodes.asArray() : new DiffNode[0]);
		undoManager.registerOperation(op);
		updateUndoButtons();
	}

	/**
	 * Refreshes the tree after undo or redo because operations change the diff tree directly, then
	 * updates the enablement and tooltips of both buttons.
	 */
	public void undoRedo(boolean undoFlag) {
		if (undoFlag)
			undoManager.undo();
		else
			undoManager.redo();
		this.refresh();
		updateUndoButtons();
	}

	private void updateUndoButtons() {
		UndoManager.State undoState = undoManager.getState();
		undoAction.setEnabled(undoState.canUndo);
		undoAction.setToolTipText(undoState.undoToolTip);
		redoAction.setEnabled(undoState.canRedo);
		redoAction.setToolTipText(undoState.redoToolTip);
	}

	@Override			// Expose to get the bundle used
	public ResourceBundle getBundle() {
		return super.getBundle();
	}

	/**
	 * Rebuilds the navigation list from the root diff node, visiting children in the viewer's
	 * sorted order so that next and previous follow the tree. With an empty result, the next and
	 * previous actions are disabled. It needs a current filter, because the predicate calls
	 * canShow.
	 */
	private void recomputeShownDiffNodes() {
		resetShownDiffNodes();
		ChildrenCreator childrenCreator = new ChildrenCreator() {
			
			@Override
			public Object[] getChildren(Object obj) {
				return getSortedChildren(obj);
			}
		};
		Predicate predicate = new Predicate() { // filter

			@Override
			public boolean evaluate(Object object) {
				if (!(object instanceof DiffNode)) {
					return false;
				}
				DiffNode node = (DiffNode) object;
				if (!MFStructureDiffViewer.this.canShow(node)) {
					return false;
				}
				// Only additions, deletions and property-level changes are navigable. Example:
				// kind RIGHT|ADDITION is 9, and 9 & CHANGE_TYPE_MASK (3) is 1, which is ADDITION,
				// so the node is included. A CHANGE node without a property comparator, such as a
				// container of changes, is skipped.
				int k = node.getKind() & Differencer.CHANGE_TYPE_MASK;
				switch (k) {
					case Differencer.ADDITION:
					case Differencer.DELETION:
						return true;
					case Differencer.CHANGE:
						return MFCompareHelper.isWRPropertyComparator(node);
					default:
				}
				return false;
			}
		};
		// The final false argument is passed to fillDiffNodes unchanged; postDiffHook passes true
		// for its pruning lists.
		MFCompareHelper.fillDiffNodes(shownDiffNodes, this.getMainDiffNode(), predicate, childrenCreator, false);
		boolean enabled = !shownDiffNodes.isEmpty();
		if (showNextChangeAction != null) {
			showNextChangeAction.setEnabled(enabled);
		}
		if (showPreviousChangeAction != null) {
			showPreviousChangeAction.setEnabled(enabled);
		}
		if (MFCompareHelper.DEBUG) {
			System.out.println(shownDiffNodes.toString(new  MFDiffViewerLabelProvider(null)));
		}
	}
	
	/**
	 * Reuses the existing list when there is one, so holders of the reference see it emptied.
	 */
	private void resetShownDiffNodes() {
		if (shownDiffNodes == null) {
			shownDiffNodes = new DiffNodeList();
		} else {
			shownDiffNodes.clear();
		}
	}

	/**
	 * Passing the current filter returns at once, without a recompute. The old viewer filter is
	 * removed with refresh blocked, and adding the new one refreshes once. The navigation list is
	 * then rebuilt, and the tree is expanded when the system property allows it. The finally block
	 * restores refreshing even if a step throws.
	 */
	public final void setFilter(Filter newFilter) {
		try {
			if (this.filter == newFilter) {
				return;
			}
			enableRefresh = false;
			ViewerFilter f = filter != null ? filter.viewerFilter : null;
			if (f != null) {
				removeFilter(f);
			}
			this.filter = newFilter;
			enableRefresh = true;
			f = filter.viewerFilter;
			if (f != null) {
				addFilter(f);
			}
			recomputeShownDiffNodes();
			expandAllAndShowFirstDiff();
		} finally {
			enableRefresh = true;
		}
	}

	public final Filter getFilter() {
		return filter;
	}

	@Override
	public void refresh() {
		// Suppressed only during setFilter.
		if (!enableRefresh) {
			return;
		}
		super.refresh();
	}

	@Override
	protected void createToolItems(ToolBarManager toolbarManager) {
		super.createToolItems(toolbarManager);

		// custom undo :
		undoAction = new UndoAction(true, this);
		redoAction = new UndoAction(false, this);
		// separator
		toolbarManager.add(new Separator());
		toolbarManager.add(undoAction);
		toolbarManager.add(redoAction);
		
		// some actions
		showOnlyIncoming = new FilterAction(INCOMING_FILTER, this);
		showOnlyOutgoing = new FilterAction(OUTGOING_FILTER, this);
		showAll = new FilterAction(CHANGING_FILTER, this);
		showOnlyConflictings = new FilterAction(CONFLICTING_FILTER, this);
		// separator
		toolbarManager.add(new Separator());
		toolbarManager.add(showOnlyIncoming);
		toolbarManager.add(showOnlyOutgoing);
		toolbarManager.add(showAll);
		toolbarManager.add(showOnlyConflictings);
		
		showNextChangeAction = new ShowNextChangeAction(ShowNextChangeAction.Type.NEXT, this);
		showPreviousChangeAction = new ShowNextChangeAction(ShowNextChangeAction.Type.PREVIOUS, this);
		toolbarManager.add(new Separator());
		toolbarManager.add(showNextChangeAction);
		toolbarManager.add(showPreviousChangeAction);
		
		enableHorizontalScrollingAction = new EnableHorizontalScrollingAction();
		toolbarManager.add(new Separator());
		toolbarManager.add(enableHorizontalScrollingAction);
		
		toolbarManager.add(new Separator());
		toolbarManager.add(new ExportCompareProjectsAction(this));
		
		setNoFilter();
	}
	
	/**
	 * Returns true unless the action exists and is unchecked, so before createToolItems it is
	 * true.
	 */
	public boolean isEnableHorizontalScrollingFlag() {
		if(enableHorizontalScrollingAction != null && !enableHorizontalScrollingAction.isChecked()) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the check marks so that only the CHANGING button is checked, then runs that action as
	 * if it had been clicked.
	 */
	private void setNoFilter() {
		showOnlyIncoming.setChecked(false);
		showOnlyOutgoing.setChecked(false);
		showOnlyConflictings.setChecked(false);
		showAll.setChecked(true);
		showAll.run();
	}
	
	/**
	 * Does nothing when no change is navigable. The first selected node, or null, is the starting
	 * point, and DiffNodeList picks the neighbour for the given direction. The target is selected
	 * without scrolling, and the filter is checked first.
	 */
	public void showNextChange(ShowNextChangeAction.Type type) {
		int size = shownDiffNodes.size();
		if (size < 1) {
			return;
		}
		DiffNode currentSelectedDiffNode = null;
		DiffNodeList selectedNodes = getSelectedDiffNodes();
		if (selectedNodes != null && !selectedNodes.isEmpty()) {
			currentSelectedDiffNode = selectedNodes.getFirst();
		}
		DiffNode nextDiffNode = shownDiffNodes.getNextDiffNode(type, currentSelectedDiffNode, getControl().getShell());
		if (nextDiffNode != null) {
			selectAndOpen(new DiffNode[]{nextDiffNode}, true, false);
		}
	}

	/**
	 * Adds entries to the context menu of this viewer. Subclasses may add
	 * entries or remove them.
	 * 
	 * @param manager
	 *            the menu manager to add to
	 */
	@Override
	protected void fillContextMenu(IMenuManager manager) {
		// "Remove from View" is always added. Update is added only when the left side is editable
		// and the active editor's input is a CompareEditorInput. "Override and Update" is added
		// when some selected node has the LEFT bit. CONFLICTING is LEFT|RIGHT (12), so 12 & 4 = 4
		// and conflicts count too, while incoming RIGHT gives 8 & 4 = 0.
		super.fillContextMenu(manager);
		manager.add(new RemoveFromViewAction(this, "Remove from View"));
		CompareConfiguration conf = getCompareConfiguration();
		if (conf != null && getCompareEditorInput() != null && conf.isLeftEditable())  {
			DiffNodeList selectedNodes = getSelectedDiffNodes();
			boolean hasLeftChange = false;
			for (DiffNode node : selectedNodes.asArray()) {
				hasLeftChange = (node.getKind() & Differencer.LEFT) != 0;
				if (hasLeftChange) {
					break;
				}
			}
			manager.add(new ImportAction(this, "Update", false, false));
			if (hasLeftChange) {
				manager.add(new ImportAction(this, "Override and Update", false, true));
			}
		}
		if (MFCompareHelper.DEBUG) {
			manager.add(new PrintOutProjectAction(this, "LEFT", PrintOutProjectAction.LEFT));
			manager.add(new PrintOutProjectAction(this, "ANCESTOR", PrintOutProjectAction.ANCESTOR));
			manager.add(new PrintOutProjectAction(this, "RIGHT", PrintOutProjectAction.RIGHT));
		}
	}

	/**
	 * Final, and skipped entirely in a secondary pane, so such a viewer never builds a diff tree.
	 */
	@Override
	protected final void compareInputChanged(ICompareInput input) {
		if(isInvalidPaneFlag()) {
			return;
		}
		super.compareInputChanged(input);
	}

	@Override
	protected final void inputChanged(Object input, Object oldInput) {
		doInputChanged(input, oldInput);
	}

	protected final void doInputChanged(Object input, Object oldInput) {
		// The parent serves as a fallback source for a side that the input lacks.
		IDiffContainer parent = input instanceof IDiffElement ? ((IDiffElement) input).getParent() : null;
		
		CompareConfiguration conf = getCompareConfiguration();

		CompareResourcesInfo resourcesInfo = null;
		
		// Stores each side's project under "LEFT_PROJECT", "RIGHT_PROJECT" and "ANCESTOR_PROJECT",
		// with null where a side is not resource-backed. resourcesInfo is kept only when both left
		// and right come from an IResourceProvider; the ancestor is optional.
		if (input instanceof ICompareInput) {
			
			resourcesInfo = new CompareResourcesInfo();
			
			ICompareInput i = (ICompareInput) input;
			
			ITypedElement left = i.getLeft();
			IResource leftResource = null;
			if(left instanceof IResourceProvider) {
				leftResource = ((IResourceProvider) left).getResource();
			} else {
				resourcesInfo = null;
			}
			IProject leftProject = leftResource != null ? leftResource.getProject() : null;
			
			ITypedElement right = i.getRight();
			IResource rightResource = null;
			if(right instanceof IResourceProvider) {
				rightResource = ((IResourceProvider) right).getResource();
			} else {
				resourcesInfo = null;
			}
			IProject rightProject = rightResource != null ? rightResource.getProject() : null;
			
			ITypedElement ancestor = i.getAncestor();
			IResource ancestorResource = null;
			if(ancestor instanceof IResourceProvider) {
				ancestorResource = ((IResourceProvider) ancestor).getResource();
			}
			IProject ancestorProject = ancestorResource != null ? ancestorResource.getProject() : null;
			
			conf.setProperty("LEFT_PROJECT", leftProject);
			conf.setProperty("RIGHT_PROJECT", rightProject);
			conf.setProperty("ANCESTOR_PROJECT", ancestorProject);
			
			if(resourcesInfo != null) {
				resourcesInfo.left = leftResource;
				resourcesInfo.right = rightResource;
				resourcesInfo.ancestor = ancestorResource;
			}
		}

		// Base handling runs after the projects are stored, so code that reacts to the new input
		// can already read them.
		super.inputChanged(input, oldInput);
		
		boolean rightEditable = false;
		boolean leftEditable = false;
		boolean editableFlag = true;

		ICompareInput compareInput = input instanceof ICompareInput ? (ICompareInput) input : null;
		if (compareInput != null) {
			// Direction filters are meaningful only with an ancestor, so all four buttons are
			// enabled just for three-way input. The filter buttons must already exist.
			boolean fThreeWay = compareInput.getAncestor() != null;
			showOnlyIncoming.setEnabled(fThreeWay);
			showOnlyOutgoing.setEnabled(fThreeWay);
			showAll.setEnabled(fThreeWay);
			showOnlyConflictings.setEnabled(fThreeWay);
			ITypedElement rightObj = compareInput.getRight();
			if (rightObj == null && parent instanceof ICompareInput) {
				rightObj = ((ICompareInput) parent).getRight();
			}
			if (rightObj instanceof IEditableContent) {
				rightEditable = editableFlag && ((IEditableContent) rightObj).isEditable();
			}
			ITypedElement leftObj = compareInput.getLeft();
			if (leftObj == null && parent instanceof ICompareInput) {
				leftObj = ((ICompareInput) parent).getLeft();
			}
			if (leftObj instanceof IEditableContent) {
				leftEditable = editableFlag && ((IEditableContent) leftObj).isEditable();
			}
		}

		// Editability can only narrow: a side stays editable only if the configuration already
		// allowed it and its element, or the parent's element when the side is null, is
		// IEditableContent reporting editable.
		conf.setRightEditable(conf.isRightEditable() && rightEditable);
		conf.setLeftEditable(conf.isLeftEditable() && leftEditable);
		
		// A secondary pane hands its resources to a separate compare instead of showing them
		// itself.
		if(resourcesInfo != null && isInvalidPaneFlag()) {
			SubCompareHelper.compareEachOther(resourcesInfo, getControl().getShell());
		}
	}

	/**
	 * Never returns null. Tree items whose data is not a DiffNode are skipped, so the list may be
	 * empty.
	 */
	public DiffNodeList getSelectedDiffNodes() {
		// Returns the selected items in the tree
		DiffNodeList selectedNodes = new DiffNodeList();
		for (Item item : getSelection(getTree())) {
			Object data = item.getData();
			if (data instanceof DiffNode) {
				DiffNode node = (DiffNode) data;
				selectedNodes.add(node);
			}
		}
		return selectedNodes;
	}

	/**
	 * When checkFilter is set and any node is hidden by the filter, the user is asked to drop the
	 * filter unless the toggle was saved. Cancel returns false and leaves the selection untouched.
	 * Otherwise it always fires an open event and returns true.
	 */
	public boolean selectAndOpen(DiffNode[] nodes, boolean checkFilter, boolean reveal) {
		if (checkFilter) {
			boolean needNoFilter = false;
			for (int i = 0; !needNoFilter && nodes != null && i < nodes.length; i++) {
				needNoFilter = !canShow(nodes[i]); 
			}
			if (needNoFilter) {
				if (!autoDisableFilterState) {
					MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(getControl().getShell(),
							"Disable Filter", "One or more referenced elements are not visible due the current filter.\n"
									+ "Disable the filter?", "Always disable without prompt", autoDisableFilterState, null, null);
					if (dlg.getReturnCode() != MessageDialog.OK) {
						return false;
					}
					autoDisableFilterState = dlg.getToggleState();
				}
				setNoFilter();
			}
		}
		if (nodes != null && nodes.length > 0) {
			// Clearing first makes selecting the same nodes again count as a change.
			setSelection(StructuredSelection.EMPTY);			// Reset selection
		}
		// Without reveal all nodes are selected. With reveal only the first node is selected and
		// every selected item is scrolled into view.
		if (!reveal) {
			setSelection(new StructuredSelection(nodes));
		} else {
			DiffNode node = nodes != null && nodes.length > 0 ? nodes[0] : null;
			// A node with neither left nor right side is replaced by its topmost DiffNode
			// ancestor, because the loop climbs until the parent is no longer a DiffNode.
			if (node != null && node.getLeft() == null && node.getRight() == null) {
				while (node != null && node.getParent() instanceof DiffNode) {
					node = (DiffNode) node.getParent();
				}
			}
			if (node == null) {
				setSelection(StructuredSelection.EMPTY);
			} else {
				setSelection(new StructuredSelection(node));
			}
			Tree tree = this.getTree();
			if (tree != null) {
				TreeItem[] treeItems = tree.getSelection();
				if (treeItems != null) {
					for (TreeItem item : treeItems) {
						tree.showItem(item);
					}
				}
			}
		}
		openCurrentSelection();
		return true;
	}
	
	private void openCurrentSelection() {
		// Open listeners, such as the content pane, load whatever is now selected.
		this.fireOpen(new OpenEvent(this, getSelection()));
	}
	
	/**
	 * A null or empty ids collection gives an empty list. predicateType limits the search to all
	 * nodes, to nodes missing a left side, or to nodes missing a right side. A node then matches
	 * when its identifier, not its identifier path, is in ids. The whole tree below the root is
	 * searched.
	 */
	public DiffNodeList getDiffNodesById(Collection<String> ids, final PredicateType predicateType ) {
		final DiffNodeList nodes = new DiffNodeList();
		if (ids == null || ids.isEmpty()) {
			return nodes;
		}
		Predicate predicate = new Predicate() {
			
			@Override
			public boolean evaluate(Object object) {
				if (object instanceof DiffNode) {
					DiffNode node = (DiffNode) object;
					if (predicateType == PredicateType.INCLUDE_ALL_NODES ||
							predicateType == PredicateType.INCLUDE_MISSING_LEFT_NODES && node.getLeft() == null ||
							predicateType == PredicateType.INCLUDE_MISSING_RIGHT_NODES && node.getRight() == null) { 
						String id = MFCompareHelper.getIdentifier(node);
						if (id != null && ids != null && ids.contains(id)) {
							return true;
						}
					}
				}
				return false;
			}
		};
		MFCompareHelper.fillDiffNodes(nodes, getMainDiffNode(), predicate, false);
		return nodes;
	}

	/**
	 * The undo selection is taken before removal so undo can restore it. An operation is
	 * registered only when something was detached. The tree and the navigation list are refreshed
	 * either way.
	 */
	public void removeFromView() {
		DiffNodeList selectedNodes = getSelectedDiffNodes();
		final DiffNode[] selectedNodesAsArray = selectedNodes.asArray();
		CompoundOperation compOp = new CompoundOperation();
		compOp.setUndoSelection(selectedNodesAsArray);
		appendRemovingOperation(compOp, selectedNodesAsArray);
		if (compOp != null && !compOp.isEmpty()) {
			registerOperation(compOp);
		}
		refresh();
		recomputeShownDiffNodes();
	}

	private void appendRemovingOperation(CompoundOperation compOp,
			final DiffNode[] selectedNodesAsArray) {
		appendAndExecuteRemovingOperation(compOp, selectedNodesAsArray, false);
	}

	/**
	 * Records each selected node's path in the removed set, then detaches the node from its
	 * parent. A parent left without children is detached from its own parent in turn, climbing
	 * until a parent keeps children or the root diff node is reached, and the root is never
	 * detached. Example: removing C, the only child of B under A, records (B, C) and then (A, B).
	 * When executing is true, the operation's redo runs before it joins compOp.
	 */
	public void appendAndExecuteRemovingOperation(CompoundOperation compOp,
			final DiffNode[] selectedNodesAsArray, boolean executing) {
		for (DiffNode node : selectedNodesAsArray) {
			removedIdentifierPathsFromView.add(MFCompareHelper.getIdentifierPath(node));
		}
		List<DiffElementInfo> infoList = new java.util.ArrayList<>();
		for (DiffNode node : selectedNodesAsArray) {
			IDiffContainer parent = node.getParent();
			while (parent instanceof DiffNode && node != this.getMainDiffNode()) {
				DiffNode parentNode = (DiffNode) parent;
				// The next sibling is kept so addToView can reinsert the child at its old
				// position.
				IDiffElement nextSibling = MFCompareHelper.removeDiffElement(parentNode, node);
				infoList.add(new DiffElementInfo(parentNode, node, nextSibling));
				if (parent.hasChildren()) {
					parent = null;
				} else {
					node = parentNode;
					parent = node.getParent();
				}
			}
		}
		if (!infoList.isEmpty()) {
			Operation op = Factory.getRemoveDiffElementOperation(infoList, this);
			if (op != null) {
				if (executing) {
					op.redo();			
				}
				compOp.add(op);
			}
		}
	}

	/**
	 * Replays the removal records in their stored order and adds each DiffNode child's path to the
	 * removed set, so a later re-diff keeps the nodes hidden.
	 */
	public void removeFromView(List<DiffElementInfo> infoList) {
		for (DiffElementInfo info : infoList) {
			IDiffElement child = info.child;
			if (child instanceof DiffNode) {
				removedIdentifierPathsFromView.add(MFCompareHelper.getIdentifierPath((DiffNode) child));
			}
			MFCompareHelper.removeDiffElement(info.parent, child);
		}
		refresh();
		recomputeShownDiffNodes();
	}

	/**
	 * Walks the records backwards, so ancestors detached last are reattached first. With records
	 * (B, C) and (A, B), B returns to A before C returns to B. Each reinserted path leaves the
	 * removed set.
	 */
	public void addToView(List<DiffElementInfo> infoList) {
		for (int i = infoList.size() - 1; i >= 0; i--) {
			DiffElementInfo info = infoList.get(i);
			IDiffElement child = info.child;
			MFCompareHelper.addDiffElement(info.parent, child, info.nextSibling);
			if (child instanceof DiffNode) {
				removedIdentifierPathsFromView.remove(MFCompareHelper.getIdentifierPath((DiffNode) child));
			}
		}
		refresh();
		recomputeShownDiffNodes();
	}

	/**
	 * Uses the data of the first top-level tree item, which is the root of the current diff. It
	 * returns null when there is no tree or no item.
	 */
	public final DiffNode getMainDiffNode() {
		Tree tree = getTree();
		if (tree == null)
			return null;
		TreeItem[] items = tree.getItems();
		if (items != null && items.length != 0) {
			return (DiffNode) items[0].getData();
		}
		return null;
	}

	/**
	 * Any failure along the chain, for example no active window, page or editor, gives null.
	 */
	private CompareEditorInput getCompareEditorInput() {
		try {
			IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = activeWindow.getActivePage();
			IEditorPart editor = page.getActiveEditor();
			IEditorInput edInput = editor.getEditorInput();
			if (!(edInput instanceof CompareEditorInput)) {
				return null;
			}
			return (CompareEditorInput) edInput;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns silently without a CompareEditorInput, a root node, or anything to copy. The target
	 * is the right side for left-to-right. The root's sides must be IMFBaseComparator objects with
	 * a project and an element, or this throws. Each copied node's path is marked solved, and a
	 * SolvedSetChangedOperation records those marks. The copied nodes are then removed from view
	 * in the same compound operation, so one undo reverts the copy, the marks and the removal
	 * together.
	 */
	public void copySelectedNodes(boolean leftToRight, boolean overriding) {
		CompareEditorInput editorInput = this.getCompareEditorInput();
		if (editorInput == null) {
			return;
		}
		DiffNode mainDiffNode = getMainDiffNode();
		if (mainDiffNode == null) {
			return;
		}
		
		// To obtain project info :
		IMFBaseComparator targetMainComp = (IMFBaseComparator) (leftToRight ? mainDiffNode.getRight() : mainDiffNode.getLeft());
		IProject tgxPrj = targetMainComp.getProject();
		IMFRootElement targetPrj = targetMainComp.getElement().getRootElement();
		
		IMFBaseComparator sourceMainComp = (IMFBaseComparator) (leftToRight ? mainDiffNode.getLeft() : mainDiffNode.getRight());
		IProject srcPrj = sourceMainComp.getProject();
		IMFRootElement sourcePrj = sourceMainComp.getElement().getRootElement();
		
		DiffNodeList nodes = new DiffNodeList();
		
		DiffNodeList selectedNodes = getSelectedDiffNodes();
		final DiffNode[] selectedNodesAsArray = selectedNodes.asArray();
		for (DiffNode node : selectedNodesAsArray) {
			fillDiffNodesToCopy(nodes, node, overriding);
		}
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		
		// Only the target side and the editor become dirty, and only when nodes were found.
		if (!leftToRight) {
			this.setLeftDirty(true);
		} else {
			this.setRightDirty(true);
		}
		editorInput.setDirty(true);
		if (!tgxPrj.equals(srcPrj)) {
			Logs.logWarning("Cannot compare very well diff projects");
		}
		// When the projects differ, a warning is logged and the source project is still used for
		// the import context.
		IProject project = srcPrj;

		CompoundOperation compOp = new CompoundOperation();
		compOp.setUndoSelection(selectedNodesAsArray);
		MFImportContext clipboardContext = getCompareManager().createImportContext(sourcePrj, targetPrj, compOp, project);
		SolvedSetChangedOperation solvedSetChangedOperation = new SolvedSetChangedOperation(this);
		for (DiffNode node : nodes.asArray()) {
			Operation op = copy(node, leftToRight, clipboardContext);
			if (op != null) {
				compOp.add(op);
			}
			String solvedId = MFCompareHelper.getIdentifierPath(node);
			registerSolvedId(solvedId);
			solvedSetChangedOperation.addSolvedId(solvedId);
		}
		if (compOp != null && !solvedSetChangedOperation.isEmpty()) {
			compOp.add(solvedSetChangedOperation);
		}
		appendRemovingOperation(compOp, nodes.asArray());
		if (compOp != null && !compOp.isEmpty()) {
			registerOperation(compOp);
		}
		DiffNodeList newSelectedNodes = getSelectedDiffNodes();
		selectAndOpen(newSelectedNodes.asArray(), false, true);
		refresh();
		recomputeShownDiffNodes();
	}
	
	protected void registerSolvedId(String id) {
		solvedIdentifierPathsFromView.add(id);
	}
	
	protected void unregisterSolvedId(String id) {
		solvedIdentifierPathsFromView.remove(id);
	}
	
	public void registerSolvedIds(Set<String> ids) {
		solvedIdentifierPathsFromView.addAll(ids);
	}
	
	public void unregisterSolvedIds(Set<String> ids) {
		solvedIdentifierPathsFromView.removeAll(ids);
	}

	protected boolean isSolvedId(String id) {
		return solvedIdentifierPathsFromView.contains(id);
	}

	/**
	 * A null node counts as solved, so a missing parent gives the same answer as a solved one.
	 */
	public boolean isSolvedDiffNode(DiffNode diffNode) {
		if (diffNode == null) {
			return true; // normalize same result ignoring root
		}
		String parentIdPath = MFCompareHelper.getIdentifierPath(diffNode);
		return isSolvedId(parentIdPath);
	}

	/**
	 * Always ends with a new empty set.
	 */
	protected void clearSolvedIds() {
		if (solvedIdentifierPathsFromView != null) {
			solvedIdentifierPathsFromView.clear();
			solvedIdentifierPathsFromView = null;
		}
		solvedIdentifierPathsFromView = new HashSet<>();
	}

	private boolean canShow(DiffNode node) {
		// Requires a current filter, which setNoFilter in createToolItems supplies.
		return Filter.canShow(node, this.getFilter().value);
	}

	/**
	 * Depth-first walk. A node hidden by the filter or already solved is skipped together with its
	 * whole subtree. A non-property node first visits its children, then removes itself if a
	 * property child added it, and is considered again so it appears after its descendants. A
	 * property node puts forward its parent DiffNode instead.
	 */
	private void fillDiffNodesToCopy(DiffNodeList nodes, DiffNode parent, boolean overriding) {
		if (!canShow(parent)) {		// filter
			return;
		}
		String parentIdPath = MFCompareHelper.getIdentifierPath(parent);
		if (isSolvedId(parentIdPath)) {
			return;
		}
		boolean isWRPropComp = MFCompareHelper.isWRPropertyComparator(parent);
		DiffNode nodeToAppend = null;
		if (!isWRPropComp) {
			IDiffElement[] children = parent.getChildren();
			int size = children != null ? children.length : 0;
			for (int i = 0; i < size; i++) {
				IDiffElement diffElement = children[i];
				if (diffElement instanceof DiffNode) {
					fillDiffNodesToCopy(nodes, (DiffNode) children[i], overriding);
				}
			}
			if (nodes.contains(parent)) {
				nodes.remove(parent);
			}
			nodeToAppend = parent;
		} else {
			Object parentOfParent = parent.getParent();
			if (parentOfParent instanceof DiffNode) {
				nodeToAppend = (DiffNode) parentOfParent;
			}
		}
		// Nodes without change bits are never taken. Without overriding, nodes with the LEFT bit
		// are skipped. Example: RIGHT|CHANGE is 11, 11 & 3 = 3 and 11 & 4 = 0, so it is taken.
		// CONFLICTING|CHANGE is 15, and 15 & 4 = 4, so it is taken only when overriding.
		if (nodeToAppend != null && (nodeToAppend.getKind() & Differencer.CHANGE_TYPE_MASK) != 0) {
			if (!overriding) {
				if ((nodeToAppend.getKind() & Differencer.LEFT) == 0) {
					nodes.add(nodeToAppend);
				}
			} else {
				nodes.add(nodeToAppend);
			}
		}
	}

	@Override
	protected void preDiffHook(IStructureComparator ancestor, IStructureComparator left, IStructureComparator right) {
		super.preDiffHook(ancestor, left, right);
		undoManager.reset();
		// Clear cache to avoid memory problem (regenerate all)
		MFContentMergeViewer contentMergeViewer = this.getMFContentMergeViewer();
		if (contentMergeViewer != null) {
			contentMergeViewer.clearCompositesCache();
		}
		clearSolvedIds();
		// Propagate the ignore white space flag (false when not set) to the root comparators
		CompareConfiguration compareConfiguration = this.getCompareConfiguration();
		boolean ignoreWhiteSpace = MFCompareHelper.getBoolean(compareConfiguration, CompareConfiguration.IGNORE_WHITESPACE, false);
		if (ancestor instanceof IMFRootComparator) {
			preDiffHook(ancestor, compareConfiguration, ignoreWhiteSpace);
		}
		if (left instanceof IMFRootComparator) {
			preDiffHook(left, compareConfiguration, ignoreWhiteSpace);
		}
		if (right instanceof IMFRootComparator) {
			preDiffHook(right, compareConfiguration, ignoreWhiteSpace);
		}
	}

	/**
	 * Callers guarantee the IMFRootComparator type before the cast.
	 */
	private static final void preDiffHook(IStructureComparator structureComparator, CompareConfiguration compareConfiguration,
			boolean ignoreWhiteSpace) {
		IMFRootComparator rootComparator = (IMFRootComparator) structureComparator;
		rootComparator.setIgnoreWhiteSpace(ignoreWhiteSpace);
	}

	@Override
	protected void preservingSelection(Runnable updateCode) {
		// On failure, log and fall back to an empty selection
		try {
			super.preservingSelection(updateCode);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), MFPlugin.getDefault().getBundle()); 
			setSelection(TreeSelection.EMPTY);
		}
	}
	
	
	/**
	 * The wait cursor is set synchronously on the UI thread, and the shell is kept in a
	 * one-element array so the finally block resets the cursor on that same shell even if the diff
	 * throws. Cursor errors are logged, not propagated. The post notification is skipped when the
	 * base diff throws.
	 */
	@Override
	protected void diff(final IProgressMonitor monitor) {
		final Shell[] _shell = new Shell[1];
		try {						// Show the wait cursor while comparing
	        Display.getDefault().syncExec(new Runnable() {
					
				@Override
				public void run() {
					try {
			    		Control ctrl = getControl();
			    		if(ctrl == null || ctrl.isDisposed()) {
			    			return;
			    		}
						Shell shell = ctrl.getShell();
						_shell[0] = shell;
						if(shell == null || shell.isDisposed()) {
							return;
						}
						Display display = shell.getDisplay();
						Cursor newCursor = display.getSystemCursor(SWT.CURSOR_WAIT);
						shell.setCursor(newCursor);
					} catch (Throwable e) {
						Logs.logError(e, MFComparePlugin.getDefault().getBundle());
					}
				}
				
			});
	    } catch (Throwable e) {
	    	Logs.logError(e, MFComparePlugin.getDefault().getBundle());
	    }
		try {
			MFComparePlugin.getDefault().notifyPreDiff(this, monitor);
			super.diff(monitor);
			MFComparePlugin.getDefault().notifyPostDiff(this, monitor);
		} finally {
			try {
		        Display.getDefault().syncExec(new Runnable() {
						
					@Override
					public void run() {
						try {
				    		Shell shell = _shell[0];
				    		if(shell == null || shell.isDisposed()) {
				    			return;
				    		}
				    		shell.setCursor(null);
						} catch (Throwable e) {
							Logs.logError(e, MFComparePlugin.getDefault().getBundle());
						}
					}
					
				});
		    } catch (Throwable e) {
		    	Logs.logError(e, MFComparePlugin.getDefault().getBundle());
		    }
		}
	}

	@Override
	protected void postDiffHook(Differencer differencer, IDiffContainer root) {
		// Normalizes kinds on the root first. More than one top-level child means the chosen
		// elements do not share an identifier, so every child is removed and a warning is shown.
		super.postDiffHook(differencer, root);

		DiffNode rootDiffNode = (DiffNode) root;
		
		MFCompareHelper.fixKind(rootDiffNode);

		if (rootDiffNode != null && rootDiffNode.hasChildren()) {
			int childCount = rootDiffNode.getChildren().length;
			if (childCount > 1) {
				for (IDiffElement child : new ArrayList<>(Arrays.asList(rootDiffNode.getChildren()))) {
					rootDiffNode.remove(child);
				}
				MessageDialog.openWarning(getControl().getShell(), "Compare Problems", "Cannot perform the compare. "
						+ "The choosen elements have different identifier");
			}
		}
		
		// Remove all nodes at Differencer.NO_CHANGE
		// Remove all nodes at REMOVED_DIFFNODES_FROM_VIEW
		DiffNodeList nodes = new DiffNodeList();
		// Collects unchanged nodes and user-removed nodes, passing true to fillDiffNodes for both
		// lists.
		MFCompareHelper.fillDiffNodes(nodes, rootDiffNode, NO_CHANGE_DIFFNODES, true);
		MFCompareHelper.fillDiffNodes(nodes, rootDiffNode, REMOVED_DIFFNODES_FROM_VIEW, true);
		if (nodes != null && !nodes.isEmpty()) {
			for (DiffNode node : nodes.asArray()) {
				// If a collected node is a root comparator node, the list is replaced by that
				// node's direct DiffNode children, and only those are removed, so the root node
				// itself stays in the tree.
				if (MFCompareHelper.isWRRootComparator(node)) {
					nodes = new DiffNodeList();
					IDiffElement[] children = node.getChildren();
					int size = children != null ? children.length : 0;
					for (int j = 0; j < size; j++) {
						IDiffElement diffElement = children[j];
						if (diffElement instanceof DiffNode) {
							nodes.add((DiffNode) diffElement);
						}
					}
					break;
				}
			}
			MFCompareHelper.removeDiffNodes(nodes);
		}

		// The order matters: the tree is refreshed, the navigation list is rebuilt from it, and
		// the first change is selected from that list.
		refresh();
		recomputeShownDiffNodes();
		
		expandAllAndShowFirstDiff();
		
		undoManager.reset();
		updateUndoButtons();
		
		this.rootElementId = MFCompareHelper.getElementId(rootDiffNode);

		gc();
	}

	/**
	 * Acts only when the system property "enableExpandAllInCompareView" is exactly "true". The
	 * first change is selected only when nothing is selected yet.
	 */
	private void expandAllAndShowFirstDiff() {
		if ("true".equals(System.getProperty("enableExpandAllInCompareView"))) {
			this.expandAll();
			if (getSelection().isEmpty()) {
				showNextChange(ShowNextChangeAction.Type.NEXT);
			}
		}
	}
	
	/**
	 * Never returns null; before any diff it returns the empty string.
	 */
	public String getRootElementId() {
		return StringUtils.defaultString(rootElementId);
	}
	
	/**
	 * Queued on the UI thread with asyncExec; the runnable sleeps two seconds, then runs
	 * finalization twice.
	 */
	private void gc() {
		getControl().getDisplay().asyncExec(new Runnable() {			// Run pending finalizations for the images used
			
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				for (int i = 0; i < 2; i++) {
					System.runFinalization();
				}
			}
		});
	}

	@Override
	protected void handleDispose(final DisposeEvent event) {
		// Clear references 
		dirtyStateListener = null;
		undoManager.dispose();
		undoManager = null;
		resetShownDiffNodes();
		// Clear cache
		MFContentMergeViewer contentMergeViewer = this.getMFContentMergeViewer();
		if (contentMergeViewer != null) {
			contentMergeViewer.clearCompositesCache();
		}
		getCompareConfiguration().setProperty("STRUCTURE_DIFF_VIEWER", null);
		getCompareConfiguration().setProperty("CONTENT_MERGE_VIEWER", null);
		super.handleDispose(event);
	}

	/**
	 * Check-box action whose state is stored in the dialog settings section named after
	 * MFContentMergeComposite. Running it refreshes the content viewer's composites and saves the
	 * new state; errors are logged, not thrown.
	 */
	private class EnableHorizontalScrollingAction extends Action {

		private static final String ENABLE_HORIZONTAL_SCROLLING = "ENABLE_HORIZONTAL_SCROLLING";

		public EnableHorizontalScrollingAction() {
			super("Enable Horizontal Scrolling", Action.AS_CHECK_BOX);
			setImageDescriptor(MFImages.SCROLLED_FORM.getDescriptor());
			setToolTipText(this.getText());
			setEnabled(true);
			updateButton();
		}

		@Override
		public void run() {
			try {
				MFStructureDiffViewer.this.getMFContentMergeViewer().refreshComposites();
				writeSettings(isChecked());
			} catch (Throwable e) {
				Logs.logError(e, "Unable to " + StringUtils.uncapitalize(getText()), MFComparePlugin.getDefault().getBundle());
			}
		}

		void writeSettings(boolean flag) {
			IDialogSettings settings = MFComparePlugin.getDefault().retrieveDialogSettings(
					MFContentMergeComposite.class.getSimpleName());
			settings.put(ENABLE_HORIZONTAL_SCROLLING, flag);
		}

		void updateButton() {
			boolean flag = readFromSettings();
			setChecked(flag);
		}
		
		/**
		 * Without a settings section the box starts checked. With one, only a stored value that
		 * reads false unchecks it.
		 */
		boolean readFromSettings() {
			IDialogSettings settings = MFComparePlugin.getDefault().retrieveDialogSettings(
					MFContentMergeComposite.class.getSimpleName());
			if (settings != null) {
				Boolean b = settings.getBoolean(ENABLE_HORIZONTAL_SCROLLING);
				if (b != null && !b) {
					return false;
				}
			}
			return true;
		}

	}

	private static final Predicate NO_CHANGE_DIFFNODES = new Predicate() {

		@Override
		public boolean evaluate(Object obj) {
			// Matches only a kind exactly equal to NO_CHANGE, so any direction or change bit keeps
			// the node.
			if (obj instanceof DiffNode && ((DiffNode) obj).getKind()==Differencer.NO_CHANGE) {		// Obtain diffNodes to remove and remove it after...
				return true;
			}
			return false;
		}
	};

	/**
	 * An instance field, unlike NO_CHANGE_DIFFNODES, because it reads this viewer's removed set.
	 */
	private final Predicate REMOVED_DIFFNODES_FROM_VIEW = new Predicate() {

		@Override
		public boolean evaluate(Object obj) {
			if(!(obj instanceof DiffNode)) {
				return false;
			}
			String idPath = MFCompareHelper.getIdentifierPath((DiffNode) obj);
			return removedIdentifierPathsFromView.contains(idPath);
		}
	};

	/**
	 * One detach step: the parent, the removed child, and the sibling that followed it, or null,
	 * so the child can be reinserted at the same place.
	 */
	public static class DiffElementInfo {
		final DiffContainer parent;
		final IDiffElement child;
		final IDiffElement nextSibling;

		DiffElementInfo(DiffContainer parent, IDiffElement child, IDiffElement nextSibling) {
			this.parent = parent;
			this.child = child;
			this.nextSibling = nextSibling;
		}
	}
	
	/**
	 * Holds one listener only; a new one replaces the previous.
	 */
	public final void setDirtyStateListener(IPropertyChangeListener dirtyStateListener) {
		this.dirtyStateListener = dirtyStateListener;
	}
	
	public final IPropertyChangeListener getDirtyStateListener() {
		return dirtyStateListener;
	}
	
	/**
	 * Resolves source and target comparators for the direction and copies the properties first. A
	 * missing source with a structural target deletes the target element from its parent. A
	 * missing target with a structural source pastes the element into the target counterpart of
	 * the node's parent. Each model change is made here and recorded as a toggle operation,
	 * followed by an update of the node's side. It returns null when nothing was recorded.
	 */
	private final Operation copy(DiffNode node, boolean leftToRight, ClipboardContext clipboardContext) {
		MFComparators comparators = MFComparators.get(node, leftToRight);
		// Copy element from source to target :
		IMFBaseComparator source = comparators.source;
		IMFBaseComparator target = comparators.target;
		IMFPropertyComparator[] propComparators = MFCompareHelper.getWRPropertyComparators(target, source, null);
		CompoundOperation compOp = new CompoundOperation();
		compOp.setUndoSelection(new DiffNode[]{node});
		Operation op = MFCompareHelper.copyProperties(propComparators[1], propComparators[0]);
		if (op != null) {
			compOp.add(op);
		}
		if (source == null && target instanceof IMFStructureComparator) {
			// Added to delete (L2R) or added to source (R2L) 
			IMFElement elem = target.getElement();
			MFElement parent = (MFElement) elem.getParentElement();
			if (parent != null) {
				parent.removeChild(elem);
				op = Factory.getToggleElementOperation(elem, parent, false);
				if (op != null) {
					compOp.add(op);
					op = MFCompareHelper.updateDiffNodeLAR(node, !leftToRight, null, target.getProject(), this.getCompareManager());
					if (op != null) {
						compOp.add(op);
					}
				}
			}
		} else if (source instanceof IMFStructureComparator && target == null) {
			// Added to delete (R2L) or added to source (L2R) 
			MFElement elem = (MFElement) source.getElement();
			DiffNode parentDiffNode = (DiffNode) node.getParent();
			if(parentDiffNode != null){
				comparators = MFComparators.get(parentDiffNode, leftToRight);
				IMFBaseComparator target2 = comparators.target;
				MFElement parent = (MFElement) target2.getElement();
				// Real copy !!!
				IMFClipboardHandler clipboardHandler = elem.getClipboardHandler();
				Element domElem = elem.getDOMElement();
				// Paste inputs: the name path of the source parent, and the "@id" of the nearest
				// target ancestor-or-self that has an id, or an empty string when none exists.
				String pathToUnit = getNamePath(elem.getParentElement());
				IMFElement ancestor = MFElementHelper.getAncestorOrSelfWithId(parent);
				String ancestorId = ancestor != null ? ancestor.valueOf("@id") : "";
				Pair<IMFElement, IMFElement> pair = clipboardHandler.getElementToPaste(domElem, clipboardContext, pathToUnit, parent, ancestorId, null);
				if (pair != null) {
					((MFElement) pair.second).addChild(pair.first, null);
					op = Factory.getToggleElementOperation(pair.first, (MFElement) pair.second, true);
					if (op != null) {
						compOp.add(op);
						op = MFCompareHelper.updateDiffNodeLAR(node, !leftToRight, pair.first, source.getProject(), this.getCompareManager());
						if (op != null) {
							compOp.add(op);
						}
					}
				}
			}
		}
		return compOp.isEmpty() ? null : compOp;
	} 
	
	/**
	 * Joins qualified local names from the topmost ancestor down to elem with "/". Example: c
	 * under b under a gives "a/b/c". A null element gives "".
	 */
	public String getNamePath(IMFElement elem) {
		if (elem == null) {
			return "";
		}
		StringBuffer namePath = new StringBuffer();
		do {
			if (namePath.length() > 0) {
				namePath.insert(0, '/');
			}
			namePath.insert(0, elem.getQName().getName());
			elem = elem.getParentElement();
			if (elem == null) {
				return namePath.toString();
			}
		} while (elem != null);
		return namePath.toString();
	}
	
	/**
	 * Plain holder for the resources of a compare; any of them may be null.
	 */
	public static final class CompareResourcesInfo {
		public IResource left;
		public IResource right;
		public IResource ancestor;
	}

	/**
	 * Uses the three-way compare action when an ancestor is given; otherwise a new
	 * SubCompareHelper is created when the deferred run executes. The compare opens later on the
	 * UI thread.
	 */
	public static final void compareEachOther(IResource left, IResource right, IResource ancestor,
			Boolean leftEditable, Boolean rightEditable, Shell shell) {
		CompareResourcesInfo resourcesInfo = new CompareResourcesInfo();
		resourcesInfo.left = left;
		resourcesInfo.right = right;
		resourcesInfo.ancestor = ancestor;
	     SubCompareHelper.compareEachOther(resourcesInfo, shell, resourcesInfo.ancestor != null ? new MFThreeWayCompareAction() : null);
	}
	
}
