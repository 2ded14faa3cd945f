/*
 * A dialog that lets the user put a list of IMFElement objects into a new order, and returns the
 * whole list in that order rather than a subset. Up and Down buttons, drag and drop, and an
 * optional alphabetic-sort button each rearrange the list shown in a tree viewer. The moves and
 * the sort never edit the list in place: they build a reordered copy and set it as the viewer's
 * input, so the viewer input is the current order. updateMoveButtons runs after every change and
 * every selection change to keep Up and Down in step with the selection, and computeResult hands
 * the viewer input back as the dialog result.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class OrderSelectionDialog extends SelectionStatusDialog {

  private String description;

  private TreeViewer viewer;

  /**
   * Initial order handed to the viewer as its first input; the moves and the sort in this class
   * work on copies, so later orders live only in the viewer input.
   */
  private List<IMFElement> elements;

  private final boolean enableAlphabeticOrderButton;

  private Button upButton;

  private Button downButton;

  private Button alphabeticOrderButton;

  private final IMFElementLabelProvider elementLabelProvider;

  private String helpId;

  public OrderSelectionDialog(String title, Shell parent,
      List<IMFElement> elements, boolean enableAlphabeticOrderButton,
      IMFElementLabelProvider elementLabelProvider) {
    super(parent);
    setTitle(title);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    this.elements = elements;
    this.description = "Choose an element:";
    this.enableAlphabeticOrderButton = enableAlphabeticOrderButton;
    this.elementLabelProvider = elementLabelProvider;
  }

  /**
   * A blank or null id hides the help button; the id is read when the selection area is built, so
   * it must be set before the dialog is opened.
   */
  public void setHelpId(String helpId) {
    this.helpId = helpId;
    setHelpAvailable(StringUtils.isNotBlank(helpId));
  }

  /**
   * @param description The description to set.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  protected Control createDialogArea(Composite parent) {

    Composite area = (Composite) super.createDialogArea(parent);

    Composite selComponent = createSelectionComponent(area);
    GridData gd = new GridData(GridData.FILL_BOTH);
    selComponent.setLayoutData(gd);
    return area;
  }

  /**
   * Builds a two-column grid: a header row spanning both columns, then the tree on the left and
   * the button column on the right.
   */
  private Composite createSelectionComponent(Composite parent) {
    Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    selComponent.setLayout(layout);
    Composite comp = DialogUtils.createComposite(selComponent, SWT.NONE);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    comp.setLayoutData(gd);
    fillHeaderComposite(comp);
    PatternFilter filter = new PatternFilter();
    final FilteredTree filteredTree = new FilteredTree(selComponent, SWT.MULTI
        | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, filter, true) {

      @Override
      protected void createControl(Composite parent, int treeStyle) {
        // Hides the filter text field, so the FilteredTree is used only as a multi-select tree.
        showFilterControls = false;
        super.createControl(parent, treeStyle);
      }
    };

    filteredTree.setFont(JFaceResources.getDialogFont());

    gd = new GridData(GridData.FILL_BOTH);
    gd.grabExcessHorizontalSpace = true;

    // Initial size hints of 40 characters wide and 20 lines high; the dialog is resizable, so
    // these only set the starting size.
    gd.widthHint = convertWidthInCharsToPixels(40);
    gd.heightHint = convertHeightInCharsToPixels(20);

    filteredTree.setLayoutData(gd);

    viewer = filteredTree.getViewer();

    viewer.setLabelProvider(new DecoratingTreeLabelProvider(
        new TreeLabelProvider(elementLabelProvider)));
    viewer.setContentProvider(new ListSelectionContentProvider());
    viewer.setInput(elements);
    final Tree tree = viewer.getTree();

    Composite buttonComposite = DialogUtils.createComposite(selComponent,
        SWT.NONE);
    gd = new GridData(GridData.FILL_VERTICAL);
    buttonComposite.setLayoutData(gd);

    layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    buttonComposite.setLayout(layout);

    // Up and Down start disabled because nothing is selected yet; updateMoveButtons enables them
    // later.
    upButton = DialogUtils.createButton(buttonComposite, " Up ");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    upButton.setLayoutData(gd);
    upButton.setEnabled(false);

    downButton = DialogUtils.createButton(buttonComposite, " Down ");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    downButton.setLayoutData(gd);
    downButton.setEnabled(false);

    DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
      public void run() {
        List elems = (List) viewer.getInput();
        List newElems = new ArrayList(elems);
        Set selection = new HashSet(((IStructuredSelection) viewer
            .getSelection()).toList());
        // Each selected element swaps with its neighbour above, scanning top to bottom so a
        // selected block moves up together: for [A,B,C] with B and C selected, i=1 gives [B,A,C]
        // and i=2 gives [B,C,A].
        int n = viewer.getTree().getItemCount();
        for (int i = 1; i < n; i++) {
          Object elem = newElems.get(i);
          if (selection.contains(elem)) {
            Object other = newElems.get(i - 1);
            newElems.set(i - 1, elem);
            newElems.set(i, other);
          }
        }
        viewer.setInput(newElems);
        updateMoveButtons(upButton, downButton, tree);
      }
    });

    DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
      public void run() {
        List elems = (List) viewer.getInput();
        List newElems = new ArrayList(elems);
        Set selection = new HashSet(((IStructuredSelection) viewer
            .getSelection()).toList());
        // Scans bottom to top, swapping each selected element with its neighbour below, so a
        // selected block moves down together: for [A,B,C] with A and B selected, i=1 gives [A,C,B]
        // and i=2 gives [C,A,B].
        int n = tree.getItemCount();
        for (int i = 1; i < n; i++) {
          Object elem = newElems.get(n - i - 1);
          if (selection.contains(elem)) {
            Object other = newElems.get(n - i);
            newElems.set(n - i, elem);
            newElems.set(n - i - 1, other);
          }
        }
        viewer.setInput(newElems);
        updateMoveButtons(upButton, downButton, tree);
      }
    });

    StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE,
        new StructuredViewerDNDManager.DefaultListener() {
          public void drop(Widget targetWidget, ISelection selection,
              StructuredViewer viewer) {
            super.drop(targetWidget, selection, viewer);
            // After the default drop handling reorders the items, the buttons are refreshed so
            // they match the new first and last positions.
            updateMoveButtons(upButton, downButton, tree);
          }
        });

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        updateMoveButtons(upButton, downButton, tree);

      }
    });

    // Without an explicit id, the default is the package prefix plus the runtime class name, e.g.
    // "com.cyderex.commons.mf.ui.OrderSelectionDialog". Subclasses therefore get their own id.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(
        selComponent,
        StringUtils.defaultIfEmpty(helpId, "com.cyderex.commons.mf.ui."
            + getClass().getSimpleName()));
    return selComponent;
  }

  /**
   * Protected so subclasses can supply their own header; without the sort button the description
   * label spans both grid columns.
   */
  protected void fillHeaderComposite(Composite parent) {
    GridLayout gl = new GridLayout();
    gl.numColumns = 2;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    parent.setLayout(gl);

    if (!enableAlphabeticOrderButton) {
      Label label = DialogUtils.createLabel(parent, description, SWT.NONE);
      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.horizontalSpan = 2;
      label.setLayoutData(gd);
      return;
    }

    Label label = DialogUtils.createLabel(parent, description, SWT.NONE);
    label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    alphabeticOrderButton = DialogUtils.createButton(parent, "");
    alphabeticOrderButton.setToolTipText("Alphabetic Order");
    alphabeticOrderButton.setImage(MFImages.ALPHABETIC_SORT.get());
    GridData gd = new GridData();
    alphabeticOrderButton.setLayoutData(gd);
    // Enabled only when there is at least one element to sort; this state is set once, when the
    // header is built.
    alphabeticOrderButton.setEnabled(elements != null && !elements.isEmpty());
    alphabeticOrderButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        List elems = (List) viewer.getInput();
        List newElems = new ArrayList(elems);
        // Sorts a copy of the current order by plain label text, ignoring case; the decoration is
        // not part of the key, and Collections.sort is stable, so equal labels keep their relative
        // order.
        Collections.sort(newElems, new Comparator() {

          public int compare(Object o1, Object o2) {
            TreeLabelProvider treeLabelProvider = ((DecoratingTreeLabelProvider) viewer
                .getLabelProvider()).getStyledStringProvider();
            String s1 = treeLabelProvider.getText(o1);
            String s2 = treeLabelProvider.getText(o2);
            return s1.compareToIgnoreCase(s2);
          }
        });
        viewer.setInput(newElems);
        updateMoveButtons(upButton, downButton, viewer.getTree());
      }
    });
  }

  /**
   * Up is disabled when the top item is selected and Down when the bottom item is selected,
   * because those items cannot move further; for three items with only the first selected, Up is
   * off and Down is on. An empty selection disables both.
   */
  private void updateMoveButtons(Button upButton, Button downButton, Tree tree) {
    IStructuredSelection selection = (IStructuredSelection) viewer
        .getSelection();
    // A non-empty selection implies the tree has at least one item, so getItem(0) and the last
    // index are valid here.
    if (selection.size() > 0) {
      // the selection holds elements, so compare against the items' data
      upButton.setEnabled(!selection.toList().contains(tree.getItem(0).getData()));
      downButton.setEnabled(!selection.toList().contains(
          tree.getItem(tree.getItemCount() - 1).getData()));
    } else {
      upButton.setEnabled(false);
      downButton.setEnabled(false);
    }
  }

  /**
   * Returns every element in its displayed order, not only the selected ones.
   */
  protected void computeResult() {
    List newList = (List) viewer.getInput();
    setSelectionResult(newList.toArray());
  }

  /**
   * Implements ILabelProvider so code that reads labels as plain strings gets the decorated text;
   * decoration comes from the element label provider's decorate method, not from a JFace
   * decorator, which is why both the decorator and the context are null.
   */
  private static final class DecoratingTreeLabelProvider extends
      DecoratingStyledCellLabelProvider implements ILabelProvider {

    public DecoratingTreeLabelProvider(TreeLabelProvider labelProvider) {
      super(labelProvider, null, null);
    }

    /**
     * The cast holds because the constructor only accepts a TreeLabelProvider.
     */
    @Override
    public TreeLabelProvider getStyledStringProvider() {
      return (TreeLabelProvider) super.getStyledStringProvider();
    }

    @Override
    public String getText(Object element) {
      return getStyledText(element).toString();
    }

    @Override
    protected StyledString getStyledText(Object element) {
      StyledString styledString = super.getStyledText(element);
      getStyledStringProvider().decorate(styledString, element);
      return styledString;
    }
  }

  /**
   * Adapts IMFElementLabelProvider to the styled-label interface; getStyledText returns
   * undecorated text, and the decorating wrapper adds the styles afterwards.
   */
  private static final class TreeLabelProvider extends LabelProvider implements
      DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    private final IMFElementLabelProvider elementLabelProvider;

    public TreeLabelProvider(IMFElementLabelProvider elementLabelProvider) {
      this.elementLabelProvider = elementLabelProvider;
    }

    public Image getImage(Object element) {
      return elementLabelProvider.getImage(element);
    }

    public String getText(Object element) {
      return elementLabelProvider.getText(element);
    }

    void decorate(StyledString styledString, Object element) {
      this.elementLabelProvider.decorate(styledString, element);
    }

    public StyledString getStyledText(Object element) {
      return new StyledString(getText(element));
    }
  }
}
