/*
 * Turns a checkbox tree viewer into a multi-column table. `init` creates columns sized in
 * dialog-font character widths. It then installs a content provider that stores, for each element
 * reachable from the root collection through a parent-to-children map, a sorted child array and a
 * parent link. Top-level elements hang under a per-provider `ROOT` object, which becomes the
 * viewer input, so `checkAll` and the input-based expand actions start from there. For trees
 * created with `SWT.CHECK`, a listener checks whole subtrees on check and adjusts gray marks on
 * ancestors on uncheck.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Easy-to-use TreeTableViewer.
 */
public class SimpleTreeTableViewer extends CheckboxTreeViewer
{
  
  /**
   * Creates a {@link SimpleTreeTableViewer} with the given widget properties. 
   */
  public SimpleTreeTableViewer(Composite parent, int style)
  {
    // The style given here decides whether `init` later attaches the check listener, which happens
    // only when `SWT.CHECK` is included.
    super(new Tree(parent, style));
  }
  
  /**
   * Shortcut to initialize a SimpleTreeTableViewer with the following assumptions:<br>
   * <li>one column for each header, <code>20</code> characters wide</li>
   * <li>the elements are sorted case-insensitively by the text of the input <code>elementLabelProvider</code></li>
   * <li>every column shows the text and image of the input <code>elementLabelProvider</code></li>
   * @param header Column headers
   * @param roots Top level elements.
   * @param content The content map. The key is the parent of the elements associated with the key in value
   * @param elementLabelProvider The label provider for the tree and table
   */
  public void init( String[] header, Collection<?> roots, Map<?, ?> content, final AbstractMFElementLabelProvider elementLabelProvider )
  {
    // Generic array creation is unchecked here. Each header becomes a column 20 characters wide,
    // and nothing is auto-expanded.
    Pair<String, Integer>[] columns = new Pair[header.length];
    for (int i=0;i<header.length;i++)
      columns[i] = new Pair<String, Integer>( header[i], 20 );
    init( columns, roots, content, new Comparator<IMFElement>() {
      
      public int compare( IMFElement o1, IMFElement o2 )
      {
        // With no label provider every pair compares equal, so the stable `Collections.sort` in
        // `fill` keeps the collection's own order.
        if (elementLabelProvider == null)
          return 0;
        return String.CASE_INSENSITIVE_ORDER.compare( elementLabelProvider.getText(o1), elementLabelProvider.getText(o2) );
      }
    }, new SimpleTableLabelProvider(elementLabelProvider), false );
  }

  /**
   * Every key of the map becomes a top-level root, including keys that are also children of
   * another key. Such an element is listed both at top level and under its parent, and `getParent`
   * reports whichever parent `fill` visited last.
   */
  public void init( final Pair<String, Integer>[] columns, Map<?, ?> content, Comparator<?> comparator, final ITableLabelProvider tableLabelProvider, boolean expand )
  {
    Collection<?> roots = new HashSet<Object>(content.keySet());
    init(columns, roots, content, comparator, tableLabelProvider, expand);
  }
  
  /**
   * Columns are built before the providers and input are set, so the label provider's column
   * indices match the created columns.
   */
  public void init( final Pair<String, Integer>[] columns, Collection<?> roots, Map<?, ?> content, Comparator<?> comparator, final ITableLabelProvider tableLabelProvider, boolean expand )
  {
    final Tree tree = this.getTree();
    // The GC only measures the dialog font and is disposed at once because it holds a native
    // resource.
    GC gc = new GC(tree);
    gc.setFont( JFaceResources.getDialogFont() );
    FontMetrics fontMetrics = gc.getFontMetrics();
    gc.dispose();
    tree.setLinesVisible(true);
    tree.setHeaderVisible(true);
    String[] propertyNames = new String[columns.length];
    for( int i = 0; i < columns.length; ++i )
    {
      String prop = columns[i].first;
      propertyNames[i] = prop;
      TreeColumn c = new TreeColumn( tree, SWT.LEFT, i );
      c.setText( prop );   
      Integer width = columns[i].second; 
      // A missing width falls back to the header length, so a column headed "Name" gets 4
      // characters.
      if (width==null)
      {   
        width = new Integer(prop.length());
      }
      // The JFace conversion multiplies the character count by the font's average character width;
      // for example, 20 characters at 7 pixels gives 140 pixels.
      c.setWidth( Dialog.convertWidthInCharsToPixels( fontMetrics, width.intValue() ) );       
      tree.showColumn( c );
    }
    // Each map value must be a `Collection`; any other type fails with a `ClassCastException` when
    // `fill` reads it.
    ViewerContentProvider viewerContentProvider = new ViewerContentProvider( roots, (Map)content, comparator);
    this.setLabelProvider(tableLabelProvider);
    this.setContentProvider(viewerContentProvider);
    this.setColumnProperties( propertyNames );
    // Using `ROOT` as input makes `getElements` return the sorted top-level elements.
    this.setInput(viewerContentProvider.ROOT);
    if (expand)
    {
      // Level -1 is `ALL_LEVELS`, so items the viewer creates later open fully too, while
      // `expandAll` opens those already present.
      setAutoExpandLevel(-1);
      this.expandAll();
    }
    if ((tree.getStyle() & SWT.CHECK) != 0)
    {
      CheckStateListener.addListener(this );
    }
  }

  /**
   * Returns null when another content provider is set, for example before `init` has run.
   */
  public final ViewerContentProvider getViewerContentProvider()
  {
    IContentProvider contentProvider = super.getContentProvider();
    if (contentProvider instanceof ViewerContentProvider)
      return (ViewerContentProvider) contentProvider;
    return null;
  }

  /**
   * Requires `init` to have run: otherwise the provider is null, and the loop throws
   * `NullPointerException`.
   */
  public final void checkAll(boolean state)
  {
    ViewerContentProvider viewerContentProvider = getViewerContentProvider();
    Object root = viewerContentProvider.ROOT;
    Object[] roots = viewerContentProvider.getChildren(root);
    for (Object subRoot : roots)
    {
      setSubtreeChecked(subRoot, state);
    }
  }
  
  /**
   * Computes the whole tree once in the constructor. Later changes to the source map or
   * collections are not seen.
   */
  public final static class ViewerContentProvider implements ITreeContentProvider
  {

    public ViewerContentProvider(Collection<?> roots, Map<?, Collection<?>> content, Comparator<?> comparator)
    {
      this.comparator  = comparator;
      this.contentMap = new HashMap<Object, Object[]>();
      this.parentMap = new HashMap<Object, Object>();
      // The map is copied so that adding `ROOT` does not change the caller's map.
      Map<Object, Collection<?>> inputMap = new HashMap<Object, Collection<?>>(content);
      inputMap.put(ROOT, roots);
      fill(ROOT, inputMap);
    }
    
    /**
     * A fresh `Object` equals only itself, so `ROOT` cannot clash with any real element.
     */
    public final Object ROOT = new Object();
    private final Map<Object, Object[]> contentMap; 
    private final Map<Object, Object> parentMap;
    private final Comparator comparator;
    
    /**
     * Recurses once per tree level. A cycle in the map recurses until the stack overflows. Only
     * the stored arrays are sorted; recursion follows the collection's own order.
     */
    private void fill(Object parent, Map<Object, Collection<?>> inputMap)
    {
      Collection<?> children = inputMap.get(parent);
      if (children == null)
        return;
      List<?> list = Lists.newArrayList(children);
      if (comparator != null)
        Collections.sort(list, comparator);
      contentMap.put(parent, list.toArray());
      for (Object child : children)
      {
        parentMap.put(child, parent);
        fill(child, inputMap);
      }
    }
    
    /**
     * Returns null for elements that are not keys, meaning leaves.
     */
    public Object[] getChildren( Object parentElement )
    {
      return contentMap.get(parentElement);
    }

    public Object getParent( Object element )
    {
      return parentMap.get(element);
    }

    /**
     * A null or empty child array both count as no children.
     */
    public boolean hasChildren( Object element )
    {
      Object[] children = getChildren(element);
      if (children==null || children.length==0)
        return false;
      else 
        return true;
    }

    public Object[] getElements( Object inputElement )
    {
      return getChildren(inputElement);
    }

    public void dispose() {}

    public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {}
    
  }
  
  /**
   * Ignores the column index, so every column shows the same text and image. Without a provider it
   * shows empty text and no image.
   */
  private final class SimpleTableLabelProvider extends LabelProvider implements ITableLabelProvider
  {

    private final AbstractMFElementLabelProvider elementLabelProvider;

    public SimpleTableLabelProvider(AbstractMFElementLabelProvider elementLabelProvider)
    {
      this.elementLabelProvider = elementLabelProvider;
    }

    /**
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText( java.lang.Object, int) 
     */
    public String getColumnText( Object element, int columnIndex )
    {
      return this.elementLabelProvider != null ? this.elementLabelProvider.getText(element) : "";
    }

    @Override
    public Image getColumnImage( Object element, int columnIndex )
    {
      return this.elementLabelProvider != null ? this.elementLabelProvider.getImage(element) : null;
    }
  }
  
  private final static class CheckStateListener implements ICheckStateListener
  {
    public final static void addListener(SimpleTreeTableViewer treeViewer)
    {
      CheckStateListener checkStateListener = new CheckStateListener(treeViewer);
      treeViewer.addCheckStateListener(checkStateListener);
    }
    
    private final SimpleTreeTableViewer viewer;
 

    private CheckStateListener( SimpleTreeTableViewer viewer )
    {
      this.viewer = viewer;
    }

    /**
     * Checking checks the element and its whole subtree. Unchecking clears the element's gray
     * mark, then either grays the checked parent chain or removes gray marks from unchecked
     * ancestors. Top-level elements get `ROOT` as their parent, which is never checked or grayed,
     * so nothing above them changes.
     */
    public void checkStateChanged( CheckStateChangedEvent event )
    {
      Object element = event.getElement();
      Object parent = this.getParent(element);
      if (event.getChecked())
      {
        this.viewer.setSubtreeChecked( element, true );
      }
      else if (parent!=null)
      {
        this.viewer.setGrayed( element, false );
        // A parent that is still checked is now only partly selected, so `setParentsGrayed` grays
        // it and its ancestors.
        if (ArrayUtils.contains(this.viewer.getCheckedElements(), parent))
          this.viewer.setParentsGrayed( parent, true );
        else
        {
          // Snapshots of the gray and checked elements let the upward walk test membership in
          // constant time.
          Set<Object> grayedElements = new HashSet<Object>(Arrays.asList(this.viewer.getGrayedElements()));
          Set<Object> checkedElements = new HashSet<Object>(Arrays.asList(this.viewer.getCheckedElements()));
          Set<Object> set = new HashSet<Object>();
          visitParents(parent, set, grayedElements, checkedElements);
          for (Object obj : set)
          {
            this.viewer.setGrayed(obj, false);
          }
        }
      }
    }
    
    /**
     * Walks upward until a checked ancestor or null, collecting grayed ones. Example: A checked, B
     * grayed, C plain, parent of D. Unchecking D starts at C, skips C, collects B, and stops at A,
     * so only B loses its gray mark.
     */
    private void visitParents( Object parent, Set<Object> set, Set<Object> grayedElements, Set<Object> checkedElements )
    {
      if (parent==null)
        return;
      if (!checkedElements.contains(parent))
      {
        if (grayedElements.contains(parent))
          set.add(parent);
        parent = this.getParent(parent);
        visitParents(parent, set, grayedElements, checkedElements);
      }
    }

    /**
     * Assumes the viewer's content provider is a tree content provider; any other type throws
     * `ClassCastException`.
     */
    private ITreeContentProvider getContentProvider()
    {
      return (ITreeContentProvider)this.viewer.getContentProvider();
    }

    private Object getParent( Object element )
    {
      if (element==null)
        return null;
      return this.getContentProvider().getParent(element);
    }
  }

  /**
   * With this variant an empty selection does nothing.
   */
  public static final Action createExpandCollapseAction(AbstractTreeViewer viewer, boolean expand)
  {
    return createExpandCollapseAction(viewer, expand, false);
  }


  public static final Action createExpandCollapseAction(final AbstractTreeViewer viewer, boolean expand, boolean useRootWhenNoSelection)
  {
    return new ExpandCollapseAction(expand, useRootWhenNoSelection)
    {
      @Override
      public AbstractTreeViewer getViewer()
      {
        return viewer;
      }
    };
  }

  /**
   * Three modes: always the whole input, selection only, or selection with the input as fallback
   * when nothing is selected.
   */
  public static abstract class ExpandCollapseAction extends Action
  {
    public static final String EXPAND_ACTION_ID = "MF_EXPAND_ACTION_ID";
    public static final String COLLAPSE_ACTION_ID = "MF_COLLAPSE_ACTION_ID";

    private final boolean expand;
    protected final boolean useRootWhenNoSelection;
    private final boolean useAlwaysRoot;

    /**
     * Sets `useAlwaysRoot`, so `run` ignores the selection and always acts on the input.
     */
    public ExpandCollapseAction(boolean expand)
    {
      this(expand, false, true);
    }

    public ExpandCollapseAction(boolean expand, boolean useRootWhenNoSelection)
    {
      this(expand, useRootWhenNoSelection, false);
    }

    private ExpandCollapseAction(boolean expand, boolean useRootWhenNoSelection, boolean useAlwaysRoot)
    {
      this.expand = expand;
      this.useRootWhenNoSelection = useRootWhenNoSelection;
      this.useAlwaysRoot = useAlwaysRoot;
      if (expand)
      {
        setId(EXPAND_ACTION_ID);
        setText("Expand All");
        setImageDescriptor(MFImages.EXPAND_ALL.getDescriptor());
      }
      else
      {
        setId(COLLAPSE_ACTION_ID);
        setText("Collapse All");
        setImageDescriptor(MFImages.COLLAPSE_ALL.getDescriptor());
      }
    }

    public abstract AbstractTreeViewer getViewer();

    @Override
    public void run()
    {
      if (useAlwaysRoot)
      {
        Object node = getViewer().getInput();
        perform(node);
        return;
      }

      // Assumes the viewer's selection is structured; any other kind throws `ClassCastException`
      // here.
      IStructuredSelection structuredSelection = (IStructuredSelection) getViewer().getSelection();
      if (!structuredSelection.isEmpty())
      {
        for (Object node : structuredSelection.toArray())
        {
          perform(node);
        }
        return;
      }

      if (useRootWhenNoSelection)
      {
        Object node = getViewer().getInput();
        perform(node);
      }
    }

    /**
     * Subclasses can override this to limit how many levels are expanded or collapsed. The default
     * is all levels.
     */
    protected int getLevels() {
      return AbstractTreeViewer.ALL_LEVELS;
    }

    /**
     * A null node, for example a viewer with no input, is ignored. Any throwable is logged so it
     * does not escape the action.
     */
    protected final void perform(Object node)
    {
      try
      {
        if (node == null)
        {
          return;
        }
        if (expand)
        {
          getViewer().expandToLevel(node, getLevels());
        }
        else
        {
          getViewer().collapseToLevel(node, getLevels());
        }

      }
      catch (Throwable ex)
      {
        Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
      }
    }
  }
}
