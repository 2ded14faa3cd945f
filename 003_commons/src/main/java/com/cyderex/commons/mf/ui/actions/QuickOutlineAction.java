/*
 * Shows a popup over the graph editor that lists the editor input's element tree, with a filter
 * field, and jumps the multi editor to the element the user picks. run() finds the enclosing
 * CTabFolder and creates a tool shell. fillShell fills that shell with a filter text, a tree
 * backed by a _TreeContentProvider, a _PatternFilter and a _TreeListener. The content provider
 * builds parent and child maps once from the tree node configs. Each filter edit starts a worker
 * thread that waits 100 ms, and only the newest edit re-filters the tree on the UI thread.
 * install() puts a MOD1+O key listener on a control and all its current descendants; each press
 * builds and runs a new action.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.contributors.IMFMultiEditorContributor;
import com.cyderex.commons.mf.ui.contributors.IMFQuickOutlineContributor;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandlerWithCustomQuickOutline;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.ui.actions.EditorPartAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

public final class QuickOutlineAction extends EditorPartAction {
  /**
   * Supplies the tree node config for an element's public type, so a selection handler can replace
   * the editor's own config map when it builds the outline.
   */
  public static interface IMFTreeNodeConfigProvider {
    IMFTreeNodeConfig<? extends IMFElement> get(Class<? extends IMFElement> publicType, MFGraphEditor graphEditor);
  }

  /**
   * Looks up the editor's config map by the exact public type; a missing entry gives null, which
   * computeChildren treats as a leaf.
   */
  private static final IMFTreeNodeConfigProvider DEFAULT_TREE_NODE_CONFIG_PROVIDER = new IMFTreeNodeConfigProvider() {
    @Override
    @SuppressWarnings("unchecked")
    public IMFTreeNodeConfig<? extends IMFElement> get(Class<? extends IMFElement> publicType, MFGraphEditor graphEditor) {
      final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> treeNodeConfigsMap = graphEditor
          .getTreeNodeConfigs();
      return treeNodeConfigsMap.get(publicType);
    }
  };

  /**
   * Null when the one-argument constructor is used; it is only read to pick the tree node config
   * provider.
   */
  private final IMFSelectionHandlerWithCustomQuickOutline fSelectionHandler;
  
  public QuickOutlineAction(final IEditorPart editor) {
    this(editor, null);
  }

  public QuickOutlineAction(final IEditorPart editor, final IMFSelectionHandlerWithCustomQuickOutline selectionHandler) {
    super(editor);
    // Enablement is fixed to true here and calculateEnabled also returns true, so the action can
    // always run.
    setLazyEnablementCalculation(false);
    setEnabled(true);
    this.fSelectionHandler = selectionHandler;
  }

  /**
   * Falls back to the default provider both when no handler was given and when the handler returns
   * null.
   */
  private IMFTreeNodeConfigProvider getTreeNodeConfigProvider() {
    final IMFTreeNodeConfigProvider treeNodeConfigProvider = fSelectionHandler != null ? fSelectionHandler.getQuickOutlineTreeNodeConfigProvider() : null;
    if (treeNodeConfigProvider == null) {
      return DEFAULT_TREE_NODE_CONFIG_PROVIDER;
    } else {
      return treeNodeConfigProvider;
    }
  }

  @Override
  protected boolean calculateEnabled() {
    // No checks here: the action is always enabled
    return true;
  }

  @Override
  protected void init() {
    // The id is the fully qualified class name, and the one label text also serves as description
    // and tooltip.
    setId(QuickOutlineAction.class.getName());
    setText("Quick Outline");
    setDescription(getText());
    setToolTipText(getText());
  }

  @Override
  public void run() {
    try {
      // The editor part must be an MFGraphEditor; any other type throws here, and the catch at the
      // end logs it, so no popup appears.
      final MFGraphEditor graphEditor = (MFGraphEditor) getEditorPart();

      // find the editor control
      Control editorControl = null;
      Control ctrl = graphEditor.getGraphicalViewer().getControl();
      // Walks up from the graphical viewer's control to the nearest CTabFolder ancestor; its
      // bounds are used below to center the popup.
      while (editorControl == null) {
        if (ctrl instanceof CTabFolder) {
          editorControl = ctrl;
          break;
        }
        ctrl = ctrl.getParent();
      }
      Preconditions.checkState(editorControl != null, "Editor control not found");

      final Display display = Displays.getDisplay();
      // The popup is a tool shell owned by the active shell; it stays on top and can be resized.
      final Shell shell = new Shell(display.getActiveShell(), SWT.NO_FOCUS | SWT.ON_TOP | SWT.RESIZE | SWT.TOOL);
      // Closing on deactivation dismisses the popup as soon as focus moves elsewhere; each run
      // builds a new shell.
      shell.addListener(SWT.Deactivate, new Listener() {
        @Override
        public void handleEvent(Event event) {
          shell.close();
        }
      });
      shell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
      GridLayoutFactory.swtDefaults().margins(0, 0).spacing(2, 2).applyTo(shell);
      fillShell(shell, graphEditor, getTreeNodeConfigProvider());
      // pack() lays out the children, then the fixed 340x300 size overrides the packed size.
      shell.pack();
      final Point size = new Point(340, 300);
      shell.setSize(size);
      final Rectangle editorBounds = editorControl.getBounds();
      final Point editorLocation = editorControl.toDisplay(editorBounds.x, editorBounds.y);
      // Centers the popup on the tab folder. Example: folder at display x=100 with width 1000
      // gives x = 100 + (1000-340)/2 = 430. A folder narrower than 340 gives a negative offset, so
      // the popup sticks out on both sides.
      shell.setLocation(editorLocation.x + (editorBounds.width - size.x) / 2, editorLocation.y
          + (editorBounds.height - size.y) / 2);
      shell.setVisible(true);
      // Activating the shell makes the later Deactivate event fire, and that event closes the
      // popup.
      shell.setActive();
    } catch (final Throwable exception) {
      // Any failure while building the popup is logged and not rethrown, so the key handler that
      // called run is not disturbed.
      Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
    }
  }

  /**
   * Keeps an element when its label or final id fully matches the case-insensitive pattern, or
   * when a descendant matches. It also records the first match met during a refresh so that match
   * can be selected.
   */
  static final class _PatternFilter extends ViewerFilter {
    private _PatternFilter() {
    }

    /**
     * Cleared on every setRegex and filled during the select calls of the next refresh;
     * selectFirstMatch must therefore run after that refresh.
     */
    private IMFElement firstMatch = null;
    /**
     * If compiling the pattern throws, this stays false and select hides every element until a
     * later pattern compiles.
     */
    private boolean enabled = true;
    /**
     * Null until the first setRegex; until then every IMFElement passes.
     */
    private Pattern fPattern;

    public void setRegex(final String regex) {
      try {
        firstMatch = null;
        enabled = false;
        // select uses matches(), which must cover the whole string, so the caller appends ".*"
        // after each token.
        fPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        enabled = true;
      } catch (final Throwable exception) {
        Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
      }
    }

    public void selectFirstMatch(TreeViewer treeViewer) {
      if (firstMatch == null) {
        return;
      }
      treeViewer.setSelection(new StructuredSelection(firstMatch));
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
      // Anything that is not an IMFElement is always rejected.
      if (enabled && (element instanceof IMFElement)) {
        if (fPattern == null) {
          return true;
        }
        final IMFElement model = (IMFElement) element;
        final TreeViewer treeViewer = (TreeViewer) viewer;
        final ILabelProvider labelProvider = (ILabelProvider) treeViewer.getLabelProvider();
        final String text = labelProvider.getText(model);
        final String idd = model.getFinalId();
        // The trailing empty string is skipped by the isNullOrEmpty check, so in effect only the
        // label and the final id are tested.
        for (String str : new String[] { text, idd, "" }) {
          if (!Strings.isNullOrEmpty(str) && fPattern.matcher(str).matches()) {
            if (firstMatch == null) {
              firstMatch = model;
            }
            return true;
          }
        }
        // A non-matching element stays visible only if some descendant passes. Matches found
        // during this look-ahead can also become firstMatch, so firstMatch may be a deeper
        // element.
        return hasUnfilteredChild(treeViewer, element);
      }
      return false;
    }

    /**
     * Calls select recursively through the content provider, so each subtree is scanned again for
     * every ancestor being filtered.
     */
    private boolean hasUnfilteredChild(final TreeViewer treeViewer, final Object element) {
      final ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer.getContentProvider();
      Object[] children = contentProvider.getChildren(element);
      for (int i = 0; i < children.length; i++) {
        if (select(treeViewer, element, children[i])) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Builds the whole tree eagerly in its constructor, and the viewer then only reads the maps.
   * inputChanged does nothing, so model changes after construction are not shown.
   */
  private static final class _TreeContentProvider implements ITreeContentProvider {
    private final IMFTreeNodeConfigProvider fTreeNodeConfigProvider;
    /**
     * Keyed by IMFElement equality. An element that appears under two parents keeps only the last
     * parent in parentMap.
     */
    private final Map<IMFElement, IMFElement[]> childrenMap = Maps.newHashMap();
    private final Map<IMFElement, IMFElement> parentMap = Maps.newHashMap();
    /**
     * Only contributors whose model id equals the root's model id are kept; with none, no child is
     * pruned.
     */
    private final Set<IMFQuickOutlineContributor> contributors = Sets.newHashSet();
    private final MFGraphEditor fGraphEditor;

    public _TreeContentProvider(final IMFTreeNodeConfigProvider treeNodeConfigProvider, final IMFElement root,
        final MFGraphEditor graphEditor) {
      this.fGraphEditor = Preconditions.checkNotNull(graphEditor);
      this.fTreeNodeConfigProvider = Preconditions.checkNotNull(treeNodeConfigProvider);
      final String modelId = root.getModelId();
      for (final IMFQuickOutlineContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFQuickOutlineContributor.class)) {
        // The root's model id must be non-null, because equals is called on it.
        if (modelId.equals(contributor.getModelId())) {
          contributors.add(contributor);
        }
      }
      fillMaps(root);
    }

    @SuppressWarnings("unchecked")
    private final IMFElement[] computeChildren(final IMFElement input) {
      // Configs are looked up by the element's public type and cast without a check to a config
      // for any IMFElement.
      final IMFTreeNodeConfig<IMFElement> treeNodeConfig = (IMFTreeNodeConfig<IMFElement>) fTreeNodeConfigProvider.get(input.getPublicType(), fGraphEditor);
      // With no config, a null list or an empty list, the element becomes a leaf.
      final List<?> children = treeNodeConfig != null ? treeNodeConfig.getModelChildren(input) : null;
      if ((children == null) || children.isEmpty()) {
        return new IMFElement[0];
      } else {
        // Pruning removes items through the list's iterator, so getModelChildren must return a
        // modifiable list, and pruning may leave it empty.
        removeUselessChildren(children);
        if ((children == null) || children.isEmpty()) {
          return new IMFElement[0];
        }
        final IMFElement[] result = new IMFElement[children.size()];
        int i = 0;
        for (Object obj : children) {
          // Every remaining child must be an IMFElement, or this cast throws.
          result[i] = (IMFElement) obj;
          i++;
        }
        return result;
      }
    }

    /**
     * Keeps only the children that at least one matching contributor reports as relevant; with no
     * contributors every child stays.
     */
    private void removeUselessChildren(final List<?> children) {
      if ((children == null) || children.isEmpty()) {
        return;
      }
      if (contributors.isEmpty()) {
        return;
      }
      for (final Iterator<?> i = children.iterator(); i.hasNext();) {
        final Object obj = i.next();
        if (!isRelevant(obj)) {
          i.remove();
        }
      }
    }

    private boolean isRelevant(final Object obj) {
      for (IMFQuickOutlineContributor contributor : contributors) {
        if (contributor.isRelevant(obj)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /**
     * Fills both maps depth first, so the recursion depth equals the tree depth; the child
     * relation must be acyclic or the recursion never ends.
     */
    private void fillMaps(final IMFElement element) {
      IMFElement[] children = computeChildren(element);
      if (children == null) {
        children = new IMFElement[0];
      }
      childrenMap.put(element, children);
      for (IMFElement child : children) {
        parentMap.put(child, element);
        fillMaps(child);
      }
    }

    @Override
    public Object[] getElements(Object inputElement) {
      // For the input element this returns its children, so the root itself is not shown. Elements
      // missing from the map give null.
      return childrenMap.get(inputElement);
    }

    @Override
    public boolean hasChildren(Object element) {
      // Uses the same precomputed map, so it agrees with getChildren.
      final Object[] children = getChildren(element);
      if ((children != null) && (children.length > 0)) {
        return true;
      }
      return false;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
      return getElements(parentElement);
    }

    @Override
    public Object getParent(Object element) {
      return parentMap.get(element);
    }
  }

  /**
   * Handles hover highlighting with edge scrolling, closing on Esc, and navigation on default
   * selection or on a left click over the highlighted item. Subclasses supply the navigation in
   * selectElement.
   */
  static abstract class _TreeListener extends MouseAdapter implements SelectionListener, MouseMoveListener,
      KeyListener {
    private final TreeViewer fTreeViewer;

    // this is the tree item that last was high lighted
    TreeItem fLastItem = null;

    public _TreeListener(final TreeViewer treeViewer) {
      this.fTreeViewer = treeViewer;
    }

    @Override
    public void mouseMove(final MouseEvent e) {
      final Tree tree = fTreeViewer.getTree();
      if (!tree.equals(e.getSource())) {
        return;
      }
      Object o = tree.getItem(new Point(e.x, e.y));
      // XOR means the cursor changes only when the pointer moves between an item and empty space:
      // a hand cursor over items, the default cursor elsewhere.
      if (fLastItem == null ^ o == null) {
        tree.setCursor(o == null ? null : tree.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
      }
      if (o instanceof TreeItem) {
        Rectangle clientArea = tree.getClientArea();
        // Moving onto a new item selects it, so hovering alone changes the tree selection.
        if (!o.equals(fLastItem)) {
          fLastItem = (TreeItem) o;
          tree.setSelection(new TreeItem[] { fLastItem });
        } else if (e.y - clientArea.y < tree.getItemHeight() / 4) {
          // Scroll up
          Point p = tree.toDisplay(e.x, e.y);
          // Reached only while the pointer stays on the highlighted item within a quarter of an
          // item height of the top edge (5 px for 20 px rows). The viewer scrolls up and the item
          // it returns becomes highlighted.
          Item item = fTreeViewer.scrollUp(p.x, p.y);
          if (item instanceof TreeItem) {
            fLastItem = (TreeItem) item;
            tree.setSelection(new TreeItem[] { fLastItem });
          }
        } else if (clientArea.y + clientArea.height - e.y < tree.getItemHeight() / 4) {
          // Scroll down
          Point p = tree.toDisplay(e.x, e.y);
          // Same as the upward case, for the bottom edge of the client area.
          Item item = fTreeViewer.scrollDown(p.x, p.y);
          if (item instanceof TreeItem) {
            fLastItem = (TreeItem) item;
            tree.setSelection(new TreeItem[] { fLastItem });
          }
        }
      } else if (o == null) {
        // Leaving the items resets the tracked item, so entering an item again restores the hand
        // cursor.
        fLastItem = null;
      }
    }

    @Override
    public void keyPressed(final KeyEvent e) {
      if (e.character == SWT.ESC) {
        // Close the quick outline if the user presses the ESC key.
        fTreeViewer.getControl().getShell().close();
      }
    }

    @Override
    public void keyReleased(final KeyEvent e) {
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
      // Default selection, such as Enter or a double click, navigates to the selected element.
      gotoSelectedElement();
    }

    @Override
    public void mouseUp(MouseEvent e) {
      final Tree tree = fTreeViewer.getTree();
      if (!tree.equals(e.getSource())) {
        return;
      }
      // Navigates only on a left-button release over the currently selected item; hovering already
      // selected it, so a single click is enough.
      if (tree.getSelectionCount() < 1) {
        return;
      }
      if (e.button != 1) {
        return;
      }
      Object o = tree.getItem(new Point(e.x, e.y));
      TreeItem selection = tree.getSelection()[0];
      if (!selection.equals(o)) {
        return;
      }
      gotoSelectedElement();
    }

    private void gotoSelectedElement() {
      // Only IMFElement selections navigate; the first element of the viewer's structured
      // selection is used.
      final Object selectedObject = ((StructuredSelection) fTreeViewer.getSelection()).getFirstElement();
      if (selectedObject instanceof IMFElement) {
        selectElement((IMFElement) selectedObject);
      }
    }

    protected abstract void selectElement(IMFElement element);
  }

  /**
   * Lays out the filter text, a separator and the tree in a single-column grid, then wires the
   * label provider, content provider, filter and listeners. The filter text receives focus at the
   * end.
   */
  private static void fillShell(final Shell shell, final MFGraphEditor graphEditor,
      final IMFTreeNodeConfigProvider treeNodeConfigProvider) {

    // Text widget
    final Text fFilterText = new Text(shell, SWT.SINGLE);
    fFilterText.setBackground(shell.getBackground());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(SWT.DEFAULT, 18).indent(0, 3)
        .applyTo(fFilterText);

    // Horizontal line
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
        .applyTo(new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL));

    // Tree
    final TreeViewer fTreeViewer = new TreeViewer(shell, SWT.NONE);
    final Tree tree = fTreeViewer.getTree();
    tree.setBackground(shell.getBackground());
    GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
    final _PatternFilter patternFilter = new _PatternFilter();
    // Added before the input is set; because the pattern is still null, the first display shows
    // every element.
    fTreeViewer.addFilter(patternFilter);

    // Labels
    final IMFElement graphEditorElement = graphEditor.getGraphEditorElement();
    final String graphEditorPath = graphEditorElement.getXPath();
    final IMFElement graphEditorInputElement = graphEditor.getGraphEditorInputElement();
    Preconditions
        .checkState(!(graphEditorElement == null || graphEditorInputElement == null), "Input not found");
    // The base label provider comes from the registry entry for the graph editor element's model
    // id.
    final ILabelProvider baseLabelProvider = MFUIRegistry.getElementLabelProvider(graphEditorElement.getModelId())
        .getLabelProvider();
    fTreeViewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        String txt = baseLabelProvider.getText(element);
        if (element instanceof IMFElement) {
          final String finalId = ((IMFElement) element).getFinalId();
          if (!Strings.isNullOrEmpty(finalId)) {
            // Appends the final id, for example "Task   [t1]"; the filter tests this full label,
            // so typing the id also matches.
            txt = txt + "   [" + finalId + "]";
          }
        }
        return txt;
      }

      @Override
      public Image getImage(final Object element) {
        return baseLabelProvider.getImage(element);
      }
    });
    // The content provider builds its maps here, before setInput, from the graph editor's input
    // element.
    fTreeViewer.setContentProvider(new _TreeContentProvider(treeNodeConfigProvider, graphEditorInputElement, graphEditor));
    fTreeViewer.setInput(graphEditorInputElement);
    // Preselects the elements that are currently selected in the graphical viewer.
    final List<IMFElement> currentSelection = SelectionHelper.getModelElements(graphEditor.getGraphicalViewer()
        .getSelection(), false);
    fTreeViewer.setSelection(new StructuredSelection(currentSelection));

    // Element listener
    final _TreeListener treeListener = new _TreeListener(fTreeViewer) {
      @Override
      protected void selectElement(final IMFElement element) {
        // Computed before the try so that both error handlers can include the path in their log
        // message.
        final String locations = element != null ? element.getXPath() : null;
        try {
          if (element == null) {
            return;
          }
          final MFMultiEditor multiEditor = graphEditor.getMultiEditor();
          final IEditorInput editorInput = multiEditor.getEditorInput();
          // Only file-based editor inputs are navigated; other inputs return quietly without
          // closing the popup.
          if (!(editorInput instanceof IFileEditorInput)) {
            return;
          }
          final IFile file = ((IFileEditorInput) editorInput).getFile();
          final String editorId = multiEditor.getClass().getName();
          IMFMultiEditorContributor currentContributor = null;
          // The first contributor that claims the multi editor's class name computes both paths;
          // otherwise the outline's input element path and the graph editor element path are used.
          for (final IMFMultiEditorContributor contributor : MFUIPlugin
              .getMFUIContributorsByType(IMFMultiEditorContributor.class)) {
            if (contributor.contributeTo(editorId)) {
              currentContributor = contributor;
              break;
            }
          }
          final String graphEditorInputPath;
          final String graphEditorPath2;
          if (currentContributor == null) {
            graphEditorInputPath = graphEditorInputElement.getXPath();
            graphEditorPath2 = graphEditorPath;
          } else {
            graphEditorInputPath = currentContributor.computeGraphEditorInputPath(element);
            graphEditorPath2 = currentContributor.computeGraphEditorPath(element);
          }
          final Display display = tree.getDisplay();
          // The navigation is queued on the UI thread and runs after the shell.close() call below
          // has closed the popup.
          display.asyncExec(new Runnable() {
            @Override
            public void run() {
              try {
                MFMultiEditor.gotoOpeningEditor(file, editorId, locations, graphEditorPath2, graphEditorInputPath, true);
              } catch (final Throwable exception) {
                Logs.logError(exception, "Cannot select " + locations, MFUIPlugin.getDefault().getBundle());
              }
            }
          });
          shell.close();
        } catch (final Throwable exception) {
          Logs.logError(exception, "Cannot select " + locations, MFUIPlugin.getDefault().getBundle());
        }
      }
    };
    // One listener instance handles key, selection, mouse-move and mouse events on the tree.
    tree.addKeyListener(treeListener);
    tree.addSelectionListener(treeListener);
    tree.addMouseMoveListener(treeListener);
    tree.addMouseListener(treeListener);

    // Text listener
    fFilterText.addKeyListener(new KeyListener() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Enter in the filter field navigates to the tree's current selection, often the first
        // match. Both arrow keys only move focus to the tree.
        if (e.keyCode == SWT.CR) {
          treeListener.gotoSelectedElement();
        }
        if (e.keyCode == SWT.ARROW_DOWN) {
          fTreeViewer.getTree().setFocus();
        }
        if (e.keyCode == SWT.ARROW_UP) {
          fTreeViewer.getTree().setFocus();
        }
        if (e.character == SWT.ESC) {
          // Close the quick outline if the user presses the ESC key.
          shell.close();
        }
      }

      @Override
      public void keyReleased(KeyEvent e) {
      }
    });
    // Set before the modify listener is added, so no filter pass runs when the popup opens.
    fFilterText.setText("");
    fFilterText.addModifyListener(new ModifyListener() {
      // Holds the millisecond timestamp of the latest edit; the UI thread and the worker threads
      // both read and write it.
      long lastThreadId = 0;

      @Override
      public void modifyText(final ModifyEvent e) {
        try {
          // Debounce: each edit starts a thread that sleeps 100 ms and continues only if no later
          // edit has replaced the timestamp. Two edits in the same millisecond share a stamp, so
          // both continue.
          final long threadId = System.currentTimeMillis();
          lastThreadId = threadId;
          final Throwable[] exceptions = new Throwable[1];
          // Refresh the filter only if no further change arrived within 100 ms
          final Runnable runnable = new Runnable() {
            @Override
            public void run() {
              try {
                Thread.sleep(100);
                if (threadId != lastThreadId) {
                  return;
                }
                final Display display = Displays.getDisplay();
                display.asyncExec(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      final String regex = fFilterText.getText();
                      final StringBuilder sb = new StringBuilder();
                      // Turns "*" into a wildcard and quotes everything else literally. Example:
                      // "ab*cd" becomes \Qab\E.*\Qcd\E.*, which matches labels starting with "ab"
                      // that contain "cd" later.
                      for (String token : Splitter.on("*").split(regex)) {
                        sb.append(Pattern.quote(token));
                        sb.append(".*");
                      }
                      patternFilter.setRegex(sb.toString());
                      // Redraw is off during refresh and expandAll; selectFirstMatch must follow
                      // refresh, because the filter records its first match during that refresh.
                      fTreeViewer.getControl().setRedraw(false);
                      fTreeViewer.refresh();
                      fTreeViewer.expandAll();
                      patternFilter.selectFirstMatch(fTreeViewer);
                      fTreeViewer.getControl().setRedraw(true);
                    } catch (Throwable exception) {
                      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                    }
                  }
                });
              } catch (final Throwable exception) {
                exceptions[0] = exception;
              }
            }
          };
          new Thread(runnable).start();
          if (exceptions[0] != null) {
            throw exceptions[0];
          }
        } catch (final Throwable exception) {
          Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
        }
      }
    });
    fFilterText.setFocus();
  }

  /**
   * The listener goes only on controls that exist now; children created later do not get it.
   */
  public static final void install(final Control ctrl, final MFGraphEditor graphEditor,
      final IMFSelectionHandlerWithCustomQuickOutline selectionHandler) {
    Preconditions.checkNotNull(graphEditor);
    final KeyListener listener = new KeyListener() {
      @Override
      public void keyPressed(final KeyEvent e) {
        try {
          // stateMask must equal MOD1 exactly, so the shortcut does not fire when other modifiers
          // are also held.
          if (e.keyCode == 'o' && e.stateMask == SWT.MOD1) {// CTRL+o
            Preconditions.checkNotNull(graphEditor);
            // Each key press builds a new action for the graph editor, which opens a new popup.
            final QuickOutlineAction action = new QuickOutlineAction(graphEditor, selectionHandler);
            action.run();
          }
        } catch (final Throwable exception) {
          Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
        }
      }

      @Override
      public void keyReleased(final KeyEvent e) {
      }
    };
    installControlKeyListener(ctrl, listener);
  }

  /**
   * Adds the same listener to the control and then to every descendant, depth first.
   */
  private static void installControlKeyListener(final Control ctrl, final KeyListener listener) {
    ctrl.addKeyListener(listener);
    if (ctrl instanceof Composite) {
      for (Control child : ((Composite) ctrl).getChildren()) {
        installControlKeyListener(child, listener);
      }
    }
  }
}
