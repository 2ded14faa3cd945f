/*
 * Shows the matches of a search in a multi-select tree whose labels and content come from one
 * shared AbstractSearchTreeProvider, with context-menu and toolbar actions to step between
 * matches, expand or collapse, remove matches, switch between flat and hierarchical layout, and
 * open matches. createControl must run before setInput, getControl or setFocus, because it creates
 * the viewer they use. When the search result changes, the provider's maps are cleared and the
 * tree and view label are refreshed on the UI thread. When the provider finishes computing, the
 * first found node is revealed. Double-click, Open and Next/Previous all go through jumpToResult,
 * which builds a JumpResultInfo, selects its nodes in the tree, then opens an MFMultiEditor at the
 * marker.
 */
package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.part.Page;

@SuppressWarnings("restriction")
public abstract class AbstractSearchResultPage extends Page implements ISearchResultPage {
    /**
     * Created in createControl and null until then, which is why the listeners and updateViewer
     * return early on null.
     */
    private _TreeViewer viewer;
    private String id;
    /**
     * The result currently shown. setInput moves the result listener onto it.
     */
    private ISearchResult result;
    /**
     * Built once in the constructor and moved from result to result by setInput, so at most one
     * result notifies this page at a time.
     */
    private ISearchResultListener listener;
    /**
     * Set by setViewPart. updateViewer calls its updateLabel, so it must be set before any result
     * change arrives.
     */
    private ISearchResultViewPart part;
    private final AbstractSearchTreeProvider searchTreeProvider;
    /**
     * Both check-box actions are created in createControl and refer to each other through these
     * fields to uncheck the partner, so neither may run before both exist.
     */
    private Action flatView;
    private Action hierarchicalView;
    
    /**
     * Handed to every JumpResultInfo built from a collection of nodes.
     */
    private final String editorId;
    
    
    /**
     * Registers a computing listener on the provider and prepares the result listener. Neither
     * touches the viewer until createControl has assigned it.
     */
    public AbstractSearchResultPage(AbstractSearchTreeProvider searchTreeProvider, String editorId) {
        this.editorId = editorId;
        this.searchTreeProvider = searchTreeProvider;
        
        // The expansion is posted with asyncExec rather than run in place, so the tree is touched
        // on the UI thread after the provider has finished.
        this.searchTreeProvider.addComputingListener(new AbstractSearchTreeProvider.IComputingListener() {
            
            @Override
            public void computingDone() {
                try {
                    if (viewer == null) {
                        return;
                    }
                    // Subclasses can veto the automatic reveal per result. The result may still be
                    // null if no input has been set.
                    if (!enableFirstExpand(result)) {
                        return;
                    }
                    Display display = null;
                    // Getting the display of a disposed widget throws in SWT. Any failure here is
                    // treated as no display, and the reveal is quietly skipped.
                    try {
                        display = viewer.getControl().getDisplay();
                    } catch (Throwable e) {
                        display = null;
                    }
                    
                    try {
                        if (display == null) {
                            return;
                        }
                        display.asyncExec(new Runnable() {
                            
                            @Override
                            public void run() {
                                firstExpand();
                            }
                        });
                    } catch (Throwable exception) {
                        Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                    }
                } catch (Throwable exception) {
                    Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                }
            }
            
            // Scans the provider's objects in list order and stops at the first DefaultSearchNode
            // flagged isFound. Nodes without a tree path are ignored.
            public void firstExpand() {
                try {
                    if (viewer == null) {
                        return;
                    }
                    
                    List<Object> objects = searchTreeProvider.getObjects();
                    Object nodeToSelect = null;
                    for (Object obj : objects) {
                        if (obj instanceof AbstractSearchTreeProvider.DefaultSearchNode) {
                            if (((AbstractSearchTreeProvider.DefaultSearchNode) obj).isFound) {
                                nodeToSelect = obj;
                                break;
                            }
                        }
                    }
                    
                    
                    if (nodeToSelect == null) {
                        return;
                    }
                    
                    TreePath path = searchTreeProvider.getTreePath(nodeToSelect);
                    if (path == null || path.getSegmentCount() == 0) {
                        return;
                    }
                    
                    // Selecting with reveal set to true expands every ancestor of the node. The
                    // empty selection that follows leaves the tree expanded to the first match
                    // with nothing selected.
                    viewer.setSelection(new TreeSelection(new TreePath[] { path }), true);
                    viewer.setSelection(StructuredSelection.EMPTY);
                } catch (Throwable exception) {
                    Logs.logError(exception, MFUIPlugin.getDefault().getBundle());   
                }
            }
        });
        
        // Clearing the provider's maps before the refresh keeps the provider from reusing state
        // built for the previous result. A failure while clearing is logged, and the refresh still
        // runs.
        this.listener = new ISearchResultListener() {
            public void searchResultChanged(SearchResultEvent e) {
                try {
                    searchTreeProvider.clearMaps();
                } catch (Throwable exception) {
                    Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                }
                updateViewer();
            }
        };
    }
    
    
    /**
     * Hook that decides whether the first found node is revealed after each computation. It
     * returns true unless overridden.
     */
    protected boolean enableFirstExpand(ISearchResult searchResult) {
        return true;
    }
    
    protected final String getEditorId() {
        return editorId;
    }
    
    /**
     * Updates the view label and refreshes the tree. On the display thread this happens at once.
     * Otherwise it is posted with asyncExec, and the control is checked again for disposal, since
     * the page may close before the runnable executes.
     */
    private void updateViewer() {
        try {
            if (viewer == null) {
                return;
            }
            Control ctrl = viewer.getControl();
            if (ctrl.getDisplay().getThread() == Thread.currentThread()) {
                part.updateLabel();
                viewer.refresh();
            } else {
                ctrl.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        Control ctrl = viewer.getControl();
                        if (ctrl == null || ctrl.isDisposed())
                            return;
                        part.updateLabel();
                        viewer.refresh();
                    }
                });
            }
        } catch (Throwable exception) {
            Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
        }
    }

    /**
     * Builds the viewer from the shared provider, creates all actions, applies the saved
     * flat/hierarchical preference, and fills the context menu and the toolbar. The toolbar gets
     * expand/collapse-all instead of the selection variants, and has no Open entry.
     */
    public final void createControl(Composite parent) {
        this.viewer = new _TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setLabelProvider(searchTreeProvider.getLabelProvider());
        viewer.setContentProvider(searchTreeProvider.getContentProvider());
        
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                handleDoubleClick();
            }
        });
        
        
        Action nextAction = new NextPreviousAction(this, true, "Show Next Match");

        Action previousAction = new NextPreviousAction(this, false, "Show Previous Match");
        

        // Each ExpandCollapseAction is bound to this page by overriding getViewer. The override
        // reads the field when called, so it sees the viewer assigned above.
        Action expandSelectionAction = new SimpleTreeTableViewer.ExpandCollapseAction(true, true) {
            @Override
            public AbstractTreeViewer getViewer() {
                return viewer;
            }
        };
        
        Action collapseSelectionAction = new SimpleTreeTableViewer.ExpandCollapseAction(false, true) {
            @Override
            public AbstractTreeViewer getViewer() {
                return viewer;
            }
        };
        

        
        Action expandAllAction = new SimpleTreeTableViewer.ExpandCollapseAction(true) {
            @Override
            public AbstractTreeViewer getViewer() {
                return viewer;
            }
        };
        
        Action collapseAllAction = new SimpleTreeTableViewer.ExpandCollapseAction(false) {
            @Override
            public AbstractTreeViewer getViewer() {
                return viewer;
            }
        };

        
        // The false variant removes the selected elements. The true variant removes every object
        // the provider lists.
        Action removeAction = new _RemoveAction(this, "Remove Selected Matches", false);
        
        Action removeAllAction = new _RemoveAction(this, "Remove All Matches", true);
        
        // Flat and hierarchical behave like a radio pair of check boxes. Each needs the other's
        // field to uncheck it.
        this.flatView = new FlatHierarchicalView(this, true, "Flat View");
        this.hierarchicalView = new FlatHierarchicalView(this, false, "Hierarchical View");
        
        Action openSelectedNodesAction = new OpenSelectedNodesAction(this);

        
        
      

        // The preference is pushed into the provider before the label provider is synchronised, so
        // content and labels use the same layout from the first input.
        searchTreeProvider.setFlatPresentation(WRUIStartupPlugin.getDefault().getPreferenceStore().getBoolean("FLAT_SEARCH_VIEW_ENABLE"));
        this.checkLabelProviderFlatAttribute(searchTreeProvider.flatPresentation());
        Tree tree = viewer.getTree();
        MenuManager popupMenuManager = new MenuManager();


        
        popupMenuManager.add(new Separator());
        popupMenuManager.add(nextAction);
        popupMenuManager.add(previousAction);
        
        popupMenuManager.add(new Separator());
        
        popupMenuManager.add(expandSelectionAction);
        popupMenuManager.add(collapseSelectionAction);
        
        
        popupMenuManager.add(new Separator());
        popupMenuManager.add(removeAction);
        popupMenuManager.add(removeAllAction);
        
        popupMenuManager.add(new Separator());
        
        popupMenuManager.add(openSelectedNodesAction);
  
        popupMenuManager.add(new Separator());
        popupMenuManager.add(flatView);
        popupMenuManager.add(hierarchicalView);
        

        // The context menu is attached to the tree control only.
        tree.setMenu(popupMenuManager.createContextMenu(tree));
        
        IToolBarManager tbm = getSite().getActionBars().getToolBarManager();
        // Clears contributions left in the shared toolbar before this page's actions are added to
        // the named groups.
        tbm.removeAll();
        
        tbm.appendToGroup("group.show", nextAction);
        tbm.appendToGroup("group.show", previousAction);
        
        tbm.appendToGroup("group.show", expandAllAction);
        tbm.appendToGroup("group.show", collapseAllAction);
        
        tbm.appendToGroup("group.show", flatView);
        tbm.appendToGroup("group.show", hierarchicalView);
        
        tbm.appendToGroup("group.removeMatches", removeAction);
        tbm.appendToGroup("group.removeMatches", removeAllAction);
        
        // Pushes the new contributions into the toolbar widget.
        tbm.update(false);
    }
    
    /**
     * Only a label provider of the provider's _DecoratingLabelProvider type is adjusted. setFlat
     * is called only when its flag differs from the requested one, so calling this repeatedly has
     * no further effect.
     */
    private void checkLabelProviderFlatAttribute(boolean isFlat) {
        IBaseLabelProvider labelProvider = viewer.getLabelProvider();
        if (labelProvider instanceof AbstractSearchTreeProvider._DecoratingLabelProvider) {
            AbstractSearchTreeProvider._DecoratingLabelProvider dLabelProvider = (AbstractSearchTreeProvider._DecoratingLabelProvider) labelProvider;
            if (dLabelProvider.isFlatSet() != isFlat) {
                ((AbstractSearchTreeProvider._DecoratingLabelProvider) labelProvider).setFlat(isFlat);
            }
        }
    }
    
    /**
     * Requires createControl to have run, since the viewer is null before that.
     */
    public final Control getControl() {
        return viewer.getControl();
    }

    public final void setFocus() {
        viewer.getControl().setFocus();
    }

    public final String getID() {
        return id;
    }

    /**
     * Returns an empty label while no result is set.
     */
    public final String getLabel() {
        if (result == null)
            return "";
        return result.getLabel();
    }

    /**
     * The page keeps no UI state. setInput ignores the uiState argument, and saving or restoring a
     * memento does nothing.
     */
    public final Object getUIState() {
        return null;
    }

    public final void restoreState(IMemento memento) {
    }

    public final void saveState(IMemento memento) {
    }

    public final void setID(String id) {
        this.id = id;
    }

    protected IContentProvider getContentProvider() {
        return viewer.getContentProvider();
    }

    /**
     * Detaches the listener from the old result before attaching it to the new one, so a replaced
     * result stops triggering refreshes. A null result only detaches. The viewer then receives the
     * result as input for the provider's content provider.
     */
    public final void setInput(ISearchResult result, Object uiState) {
        if (this.result != null)
            this.result.removeListener(listener);
        this.result = result;
        if (this.result != null)
            this.result.addListener(listener);
        viewer.setInput(result);
    }

    public final void setViewPart(ISearchResultViewPart part) {
        this.part = part;
    }

    /**
     * Only the first selected element is used. With an empty selection, null reaches
     * doGetSingleJumpResultInfo. Failures are shown to the user in a dialog rather than only
     * logged.
     */
    private void handleDoubleClick() {
        try {
            Object object = null;
            ISelection sel = viewer.getSelection();
            if (sel instanceof IStructuredSelection) {
                object = ((IStructuredSelection) sel).getFirstElement();
            }
            jumpToResult(object);
        } catch (Throwable e) {
            ExceptionDialog.openException(viewer.getTree().getShell(), "Search Problems", "Unable to show search results", e);
        }
    }
    
    /**
     * A null info means there is nothing to open. The matching tree nodes are selected before the
     * editor opens, so the tree already reflects the jump when focus moves.
     */
    protected final void jumpToResult(Object object) throws Exception {
        JumpResultInfo jumpResultInfo = getJumpResultInfo(object);
        if (jumpResultInfo == null) {
            return;
        }
        
        selectOnSearchTree(jumpResultInfo);
        jump(jumpResultInfo);
    }
    
    /**
     * Returns false when there is no file, when the editor cannot be opened, or when there is no
     * marker. The editor stays open in that last case. Display.getCurrent is non-null only on a UI
     * thread, so this must be called from one.
     */
    public static boolean jump(JumpResultInfo jumpResultInfo) {
        IFile file = jumpResultInfo.file;
        if (file == null) {
            return false;
        }
        final MFMultiEditor multiEditor = MFMultiEditor.openMultiEditor(file, jumpResultInfo.editorId);
        
        if (multiEditor == null) {
            return false;
        }
        
        
        final IMarker marker = jumpResultInfo.marker;
        if (marker == null) {
            return false;
        }
        Display.getCurrent().syncExec(new Runnable() {
            public void run() {
                multiEditor.gotoMarker(marker);
            }
        });
        return true;
        
    }

    /**
     * Maps each node to a tree path through the provider, skipping null nodes and nodes without a
     * path. The selection is replaced, with reveal, only when at least one path remains; otherwise
     * the current selection is kept.
     */
    private void selectOnSearchTree(JumpResultInfo jumpResultInfo) {
        final Collection<Object> nodesToSelect = jumpResultInfo.nodesToSelect;
        if (nodesToSelect != null && !nodesToSelect.isEmpty()) {
            List<TreePath> treePaths = new ArrayList<TreePath>();
            for (Object nodeToSelect : nodesToSelect) {
                if (nodeToSelect == null) {
                    continue;
                }
                TreePath path = searchTreeProvider.getTreePath(nodeToSelect);
                
                if (path != null && path.getSegmentCount() > 0) {
                    treePaths.add(path);
                }
            }
            if (!treePaths.isEmpty()) {
                this.viewer.setSelection(new TreeSelection(treePaths.toArray(new TreePath[0])), true);
            }
        } else {
            return;
        }
    }
    
    /**
     * A collection, such as the selection list from the Open action, is merged by
     * getJumpResultInfoFromCollection. A single DefaultSearchNode is unwrapped to its
     * searchResultElement. Any other object is passed to the subclass unchanged.
     */
    protected final JumpResultInfo getJumpResultInfo(Object object) throws Exception {
        if (object instanceof Collection<?>) {
            Collection<?> coll = (Collection<?>) object;
            return getJumpResultInfoFromCollection(coll);
        } 
            
        if (object instanceof AbstractSearchTreeProvider.DefaultSearchNode) {
            object = ((AbstractSearchTreeProvider.DefaultSearchNode) object).searchResultElement;
        }
        
        return doGetSingleJumpResultInfo(object);
    }
    
    /**
     * Subclasses turn one result element, or null, into a JumpResultInfo. Returning null makes
     * jumpToResult do nothing.
     */
    protected abstract JumpResultInfo doGetSingleJumpResultInfo(Object object) throws Exception;
    
    
    /**
     * Merges many nodes into one jump. Every found node at or below the given elements is
     * collected, and only elements sharing the first examined element's graph editor path and
     * input path are kept. The first examined element fixes those paths even if it is then skipped
     * for a blank location. A null path is replaced by the next element's path.
     */
    protected final JumpResultInfo getJumpResultInfoFromCollection(Collection<?> coll) throws Exception {
        IMarker marker = null;
        IFile file = null;
        String graphEditorPath = null;
        String graphEditorInputPath = null;
        List<String> locationsList = new ArrayList<String>();
        // Node set and location list grow together, one entry for each accepted element.
        Collection<Object> nodesToSelect = new HashSet<Object>();
        
        // A set, so a found node reached through both a selected ancestor and its own selection is
        // counted once.
        Collection<Object> resultNodes = new HashSet<Object>();
        
        for (Object obj : coll) {
            fillResultSearchNodes(resultNodes, obj);
        }
        
        
        for (Object resultNode : resultNodes) {
            Object obj = resultNode;
            
            if (obj instanceof AbstractSearchTreeProvider.DefaultSearchNode) {
                obj = ((AbstractSearchTreeProvider.DefaultSearchNode) obj).searchResultElement;
            }
            
            
            // Elements that do not implement ISearchResultElement are ignored.
            if (!(obj instanceof ISearchResultElement)) {
                continue;
            }
            
            ISearchResultElement resultElement = (ISearchResultElement) obj;
            
            String currentGraphEditorPath = resultElement.getGraphEditorPath();
            String currentGraphEditorInputPath = resultElement.getGraphEditorInputPath();
            
            if (graphEditorPath == null) {
                graphEditorPath = currentGraphEditorPath;
            } else {
                if (!graphEditorPath.equals(currentGraphEditorPath)) {
                    continue;
                } 
            }
            
            if (graphEditorInputPath == null) {
                graphEditorInputPath = currentGraphEditorInputPath;
            } else {
                if (!graphEditorInputPath.equals(currentGraphEditorInputPath)) {
                    continue;
                } 
            }
            
            
            
            String location = resultElement.getLocation();
            if (StringUtils.isBlank(location)) {
                // skip nodes without a location
                continue;
            }
            
            nodesToSelect.add(resultNode);
            locationsList.add(location);
            
            // getMarker is asked for each accepted element until it returns a non-null marker.
            // Each call also replaces the file, so the file comes from the last element queried.
            if (marker == null) {
                UnmodifiablePair<IMarker, IFile> pair = getMarker(resultElement);
                file = pair.second;
                marker = pair.first;
            }
        }
        
        
        // Without a file there is nothing to open, whether or not nodes matched.
        if (file == null) {
            return null;
        }
       
        // Locations are kept in node order, joined with a dollar sign; for example, "a" and "b"
        // give "a$b".
        String locations = StringUtils.join(locationsList, "$");

        // The joined locations and both paths are stored on the marker for the editor's gotoMarker
        // to read. A CoreException from setAttribute propagates to the caller.
        if (marker != null && graphEditorPath != null) {
            marker.setAttribute("LOCATIONS", locations);
            marker.setAttribute("GRAPHEDITOR_PATH", graphEditorPath);
            marker.setAttribute("GRAPHEDITOR_INPUT_PATH", graphEditorInputPath);
        }
        return new JumpResultInfo(marker, file, getEditorId(), nodesToSelect);
    }


    /**
     * Depth-first walk over the provider's children. The node itself is added when it is found,
     * then each child is visited. For example, selecting parent P with found children C1 and C2
     * collects {C1, C2}, and P is added only if P itself is flagged.
     */
    private void fillResultSearchNodes(Collection<Object> resultNodes, Object obj) {
        if (obj instanceof AbstractSearchTreeProvider.DefaultSearchNode) {
            if (((AbstractSearchTreeProvider.DefaultSearchNode) obj).isFound) {
                resultNodes.add(obj);
            }
        }
        
        
        Object[] children = searchTreeProvider.getChildren(obj);
        if (children == null || children.length == 0) {
            return;
        }
        for (Object child : children) {
            fillResultSearchNodes(resultNodes, child);
        }
    }


    /**
     * Returns the marker as first and its file as second. The pair itself must not be null, since
     * its second element is read directly.
     */
    protected abstract UnmodifiablePair<IMarker, IFile> getMarker(ISearchResultElement resultElement) throws CoreException;

    /**
     * Immutable description of one jump: what to open, with which editor, where to go and which
     * tree nodes to select. selectOnSearchTree accepts a null or empty node collection.
     */
    public static final class JumpResultInfo {
        public final IMarker marker;
        public final IFile file;
        public final String editorId;
        public final Collection<Object> nodesToSelect;
        /**
         * Caches the text built by toString on first use.
         */
        private String asString;
        
        public JumpResultInfo(IMarker marker, IFile file, String editorId,
                Collection<Object> nodesToSelect) {
            super();
            this.marker = marker;
            this.file = file;
            this.editorId = editorId;
            this.nodesToSelect = nodesToSelect;
        }
        
        private String computeAsString() {
            return getClass().getSimpleName() + " Opening " + file + " using '" + editorId + "' and selecting the folliwing nodes:\n" + nodesToSelect;           
        }
        
        
        /**
         * Builds the description once and reuses it. The fallback to Object.toString applies only
         * if the computed text were null.
         */
        public final String toString() {
            if (asString == null) {
                asString = computeAsString();
            }
            
            if (asString == null) {
                asString = super.toString();
            }
            
            return asString;
        }
        
    }
    

    /**
     * Plain TreeViewer subtype used as the page's viewer field type.
     */
    private static final class _TreeViewer extends TreeViewer {
        public _TreeViewer(Composite parent, int style) {
            super(parent, style);
        }
    }

    
    /**
     * Removes matches from the provider's view. The id and icon come from the all flag, so the two
     * instances can be told apart in menus and toolbars.
     */
    private static final class _RemoveAction extends Action {
        public final static String REMOVE_ACTION_ID = AbstractSearchResultPage.class.getName() + "$REMOVE_ACTION_ID";
        public final static String REMOVE_ALL_ACTION_ID = AbstractSearchResultPage.class.getName() + "$REMOVE_ALL_ACTION_ID";
        
        private final boolean all;
        private final AbstractSearchResultPage searchResultPage;
        
        public _RemoveAction(AbstractSearchResultPage searchResultPage, String label, boolean all) {
            this.searchResultPage = searchResultPage;
            this.all = all;
            
            setId(all ? REMOVE_ALL_ACTION_ID : REMOVE_ACTION_ID);
            setText(label);
            setImageDescriptor(all ? MFImages.REMOVE_ALL.getDescriptor() : MFImages.REMOVE.getDescriptor());
        }
        
        
        /**
         * The selection is cast to IStructuredSelection, which TreeViewer selections are. The all
         * variant copies the provider's objects into a new set before passing them on. The tree is
         * refreshed only when the provider reports that something was removed.
         */
        public void run() {
            try {
                IStructuredSelection selection = ((IStructuredSelection) searchResultPage.viewer.getSelection());

                Object toRemove = null;
                if (all) {
                    toRemove = new HashSet<Object>(searchResultPage.searchTreeProvider.getObjects());
                } else {
                    toRemove = selection.toList();
                }
                boolean removed = searchResultPage.searchTreeProvider.removeFromwView(toRemove);
                if (removed) {
                    searchResultPage.updateViewer();
                }
            } catch (Throwable exception) {
                Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
            }
        }
        
    }
    
    
    /**
     * One of a pair of check-box actions that switch the provider between flat and hierarchical
     * presentation and persist the choice in the FLAT_SEARCH_VIEW_ENABLE preference.
     */
    private static final class FlatHierarchicalView extends Action {
        public static final String FLAT_VIEW_ID = "MF_FLAT_VIEW_ACTION_ID";
        public static final String HYERARCHICAL_VIEW_ID = "MF_HIERARCHICAL_VIEW_ACTION_ID";
        
        private final boolean flat;
        private final AbstractSearchResultPage searchResultPage;
        
        private FlatHierarchicalView(AbstractSearchResultPage searchResultPage, boolean flat, String label) {
            super(label, AS_CHECK_BOX);
            this.searchResultPage = searchResultPage;
            this.flat = flat;
            // Checked exactly when the preference equals this action's mode. With the preference
            // true, the flat action gets !(true ^ true) = true and the hierarchical one !(true ^
            // false) = false.
            setChecked(!(WRUIStartupPlugin.getDefault().getPreferenceStore().getBoolean("FLAT_SEARCH_VIEW_ENABLE") ^ this.flat));
            
            if (flat) {
                setId(FLAT_VIEW_ID);
                setText(label);
                setImageDescriptor(MFImages.FLAT_MODE.getDescriptor());
            } else {
                setId(HYERARCHICAL_VIEW_ID);
                setText(label);
                setImageDescriptor(MFImages.TREE_MODE.getDescriptor());
            }
        }
        
        
        /**
         * Unchecks the partner action only when both are checked, so at most one stays checked
         * after a run.
         */
        private void updateButton() {
            if (flat) {
                if (searchResultPage.hierarchicalView.isChecked() && isChecked()) {
                    searchResultPage.hierarchicalView.setChecked(false);
                }
            } else {
                if (searchResultPage.flatView.isChecked() && isChecked()) {
                    searchResultPage.flatView.setChecked(false);
                }
            }
        }
        
        
        /**
         * A JFace check box flips its state before run is called, so forcing checked keeps a click
         * on the active mode from leaving both unchecked. The preference and label flag are always
         * updated; the content provider is touched only when its mode actually differs.
         */
        public void run() {
            setChecked(true);
            updateButton();
            
            WRUIStartupPlugin.getDefault().getPreferenceStore().setValue("FLAT_SEARCH_VIEW_ENABLE", flat);
            IBaseLabelProvider labelProvider = searchResultPage.viewer.getLabelProvider();
            
            
            if (labelProvider instanceof AbstractSearchTreeProvider._DecoratingLabelProvider) {
                ((AbstractSearchTreeProvider._DecoratingLabelProvider) labelProvider).setFlat(flat);
            }
            
            // The cast relies on the viewer's content provider being the
            // AbstractSearchTreeProvider itself.
            if (((AbstractSearchTreeProvider) searchResultPage.viewer.getContentProvider()).flatPresentation() == flat) {
                return;
            }
            
            ((AbstractSearchTreeProvider) searchResultPage.viewer.getContentProvider()).setFlatPresentation(flat);
            // Setting the same input again makes the viewer rebuild the whole tree with the new
            // presentation.
            searchResultPage.viewer.setInput(searchResultPage.viewer.getInput());
        }
        
    }
    
    private static final class NextPreviousAction extends Action {
        public final static String NEXT_ACTION_ID = "MF_NEXT_ACTION_ID";
        public final static String PREVIOUS_ACTION_ID = "MF_PREVIOUS_ACTION_ID";
        private final boolean next;
        
        private final AbstractSearchResultPage searchResultPage;
        
        private NextPreviousAction(AbstractSearchResultPage searchResultPage, boolean next, String label) {
            this.searchResultPage = searchResultPage;
            this.next = next;
            
            if (next) {
                setId(NEXT_ACTION_ID);
                setText(label);
                setImageDescriptor(MFImages.GOTO_NEXT.getDescriptor());
            } else {
                setId(PREVIOUS_ACTION_ID);
                setText(label);
                setImageDescriptor(MFImages.GOTO_PREVIOUS.getDescriptor());
            }
        }
        
        
        /**
         * Selects and reveals the chosen node, then jumps to it. The path's last segment is the
         * node itself.
         */
        public void run() {
            try {
                IStructuredSelection selection = ((IStructuredSelection) searchResultPage.viewer.getSelection());
                List<Object> objects = searchResultPage.searchTreeProvider.getObjects();
                
                Object nodeToSelect = getNodeToSelect(selection, objects, next);
                if (nodeToSelect == null) {
                    return;
                }
                TreePath path = searchResultPage.searchTreeProvider.getTreePath(nodeToSelect);
                if (path == null || path.getSegmentCount() == 0) {
                    return;
                }
                searchResultPage.viewer.setSelection(new TreeSelection(new TreePath[] { path }), true);
                
                searchResultPage.jumpToResult(path.getLastSegment());
            } catch (Throwable exception) {
                Logs.logError(exception, MFUIPlugin.getDefault().getBundle());                
            }
        }
        
        
        
        /**
         * Returns null for an empty list. An empty selection is treated as if the first object
         * were selected. Next starts from the highest selected index and previous from the lowest.
         * The walk wraps around the list and returns the first found DefaultSearchNode, or null
         * after a full lap with none.
         */
        private static final Object getNodeToSelect(IStructuredSelection selection, List<Object> objects, boolean next) {
            IStructuredSelection safeSelection = selection;
            if (objects.size() == 0) {
                return null;
            }
            if (safeSelection == null || safeSelection.isEmpty()) {
                safeSelection = new StructuredSelection(objects.get(0));
            }
            
            
            // Starts above any valid index, so the first selected element always lowers it.
            int minIndex = objects.size()+1;
            int maxIndex = -1;
            
            Iterator<?> i = safeSelection.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                int indexObj = objects.indexOf(obj);
                
                minIndex = Math.min(minIndex, indexObj);
                maxIndex = Math.max(maxIndex, indexObj);
            }
            
            
            
            int index = next ? maxIndex : minIndex;
            
            Object node = objects.get(index);
            // indexOf maps the chosen object to its first occurrence, so with duplicates the walk
            // starts from the earliest copy.
            index = objects.indexOf(node);
            if (index < 0) {
                return null;
            }
            
            int startingIndex = index;
            
            // walk cyclically from the selection to the next found node
            for (;;) {
                // With objects [A, B*, C, D*] (* found) and C selected, next visits index 3 and
                // returns D, while previous visits index 1 and returns B.
                if (next) {
                    index++;
                    if (index >= objects.size()) {
                        index = 0;
                    }
                } else {
                    index--;
                    if (index < 0) {
                        index = objects.size()-1;
                    }
                }
                
                Object obj = objects.get(index);
                
                if (obj instanceof AbstractSearchTreeProvider.DefaultSearchNode) {
                    if (((AbstractSearchTreeProvider.DefaultSearchNode) obj).isFound) {
                        return obj;
                    }
                }
                
                // The start element is checked before this stop, so when C is selected and is the
                // only found node, next visits 3, 0, 1 and then returns C at index 2.
                if (startingIndex == index) {
                    return null;
                }
            }
        }
        
    }
    
    
    /**
     * Opens all selected nodes at once by passing the whole selection list to jumpToResult, which
     * merges them through getJumpResultInfoFromCollection.
     */
    private static final class OpenSelectedNodesAction extends Action {
        private static final String OPEN_SELECTED_NODES_ID = "OPEN_SELECTED_NODES_ID";
        private final AbstractSearchResultPage searchResultPage;
        
        public OpenSelectedNodesAction(AbstractSearchResultPage searchResultPage) {
            this.searchResultPage = searchResultPage;
            
            setId(OPEN_SELECTED_NODES_ID);
            setText("Open");
        }
        
        public void run() {
            try {
                // Casts to StructuredSelection, the concrete class of a tree selection. An empty
                // selection does nothing, and failures are reported in a dialog on the active
                // shell.
                StructuredSelection selection = ((StructuredSelection) searchResultPage.viewer.getSelection());
                List<?> nodes = selection.toList();
                
                if (nodes == null || nodes.isEmpty()) {
                    return;
                }
                
                searchResultPage.jumpToResult(nodes);
            } catch (Throwable e) {
                ExceptionDialog.openException(Workbenches.getActiveShell(), "Search Problems", "Unable to show search results", e);
            }
        }
    }
}
