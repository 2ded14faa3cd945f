/*
 * A resizable selection dialog that shows a flat list of elements in a filterable tree with one or
 * more columns and returns the selected elements. Callers set the description, label provider,
 * columns, headers, comparators and help id before open(), because createSelectionComponent reads
 * those fields only when it builds the widgets. The viewer field is assigned there, and getViewer,
 * getInputElements and computeResult depend on it. Subclasses can supply their own buttons through
 * the protected constructor, add side controls through addExtraButtons and change the
 * single-column width. The static open helper builds, configures and opens a dialog, then returns
 * the first selected element, or null when the dialog is not closed with OK.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ListSelectionDialog extends SelectionStatusDialog {

  private IBaseLabelProvider labelProvider;
  private final List elems;
  private boolean singleSelection;
  private boolean enableDoubleClick;
  private TreeViewer viewer;
  private String description;
  private int colCount;
  private String[] headers;
  private ViewerComparator[] comparators;
  private String helpContextId;
  private Pair<Integer, String>[] buttonsInfo;
  private int defaultButton;
  private boolean enableComparator= true;

  //
  // ui construction
  //
  public ListSelectionDialog(Shell parent, List elems,
      boolean singleSelection) {
    // The selection flag also serves as the double-click flag, so single-selection dialogs close
    // on double-click and multi-selection ones do not; null buttons with default -1 keep the
    // standard button bar.
    this(parent, elems, singleSelection, singleSelection, null, -1);
  }

  public void setEnableComparator(boolean enableComparator) {
    this.enableComparator = enableComparator;
  }

  protected ListSelectionDialog(Shell parent, List elems,
      boolean singleSelection, boolean enableDoubleClick,
      Pair<Integer, String>[] btns, int defaultBtn) {
    super(parent);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    this.elems = elems;
    // The list itself may be null, but a non-null list must not contain null elements, or
    // Assert.isNotNull throws.
    if (elems != null) {
      for (Object obj : elems) {
        Assert.isNotNull(obj);
      }
    }
    this.singleSelection = singleSelection;
    this.enableDoubleClick = enableDoubleClick;
    setDescription("Choose an element:");
    colCount = 1;
    this.buttonsInfo = btns;
    this.defaultButton = defaultBtn;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setLabelProvider(IBaseLabelProvider labelProvider) {
    this.labelProvider = labelProvider;
  }

  public void setColumnCount(int colCount) {
    this.colCount = colCount;
  }

  public void setColumnHeaders(String[] headers) {
    this.headers = headers;
  }

  public void setComparators(ViewerComparator[] comparators) {
    this.comparators = comparators;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets .Shell)
   */
  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    // The help button appears only if a help context id was set before the shell is configured.
    if (helpContextId == null) {
      setHelpAvailable(false);
    } else {
      setHelpAvailable(true);
      PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
    }
  }

  @Override
  protected Control createDialogArea(Composite parent) {

    Composite area = (Composite) super.createDialogArea(parent);
    Composite selComponent = createSelectionComponent(area);
    GridData gd = new GridData(GridData.FILL_BOTH);
    selComponent.setLayoutData(gd);
    return area;
  }

  private Composite createSelectionComponent(Composite parent) {

    Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    selComponent.setLayout(layout);

    // A null description becomes an empty label, and a height hint of 1 keeps an empty description
    // from leaving a blank row.
    Label label = DialogUtils.createLabel(selComponent, StringUtils.defaultString(description),SWT.NONE);
    GridData gd= new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan=2;
    if (StringUtils.isEmpty(description))
      gd.heightHint=1;
    label.setLayoutData(gd);
    int style = (singleSelection ? SWT.SINGLE : SWT.MULTI) | SWT.BORDER
        | SWT.HORIZONTAL | SWT.VERTICAL;
    PatternFilter filter = new PatternFilter();
    final FilteredTree filteredTree = new FilteredTree(selComponent, style,
        filter, true);
    int preferredSingleColumnCharsWidth= getPreferredSingleColumnWidth();
    // With one column the width comes from getPreferredSingleColumnWidth (65 chars by default);
    // with several, each column after the first gets 25 chars.
    int colWidth = colCount == 1 ? convertWidthInCharsToPixels(preferredSingleColumnCharsWidth) :convertWidthInCharsToPixels(25);
    for (int i = 0; i < colCount; i++) {
      TreeColumn col = new TreeColumn(filteredTree.getViewer().getTree(),
          SWT.NONE);
      col.setResizable(true);
      // The first column is 5 chars narrower than the preferred width in single-column mode (60
      // chars by default) and 40 chars wide otherwise; with 3 columns that gives 40, 25 and 25
      // chars.
      if (i == 0)
        if (colCount == 1)
          col.setWidth(convertWidthInCharsToPixels(preferredSingleColumnCharsWidth-5));
        else
          col.setWidth(convertWidthInCharsToPixels(40));
      else
        col.setWidth(colWidth);
      // If there are fewer headers than columns, the remaining columns have no title.
      if (headers != null && i < headers.length)
        col.setText(headers[i]);
    }
    filteredTree.setFont(JFaceResources.getDialogFont());
    // Extra buttons take the second grid column; without them the tree spans both columns.
    boolean addedExtraButtons = addExtraButtons(selComponent);
    gd = new GridData(GridData.FILL_BOTH);
    // The width hint uses the 25-char colWidth for every column plus 15 chars, e.g. 3 columns give
    // 25*3+15 = 90 chars in pixels; one column gives just the preferred width.
    int enlargement = colCount == 1 ? 0 : convertWidthInCharsToPixels(15);
    gd.widthHint = colWidth * colCount + enlargement;
    gd.heightHint = convertHeightInCharsToPixels(20);
    if (!addedExtraButtons)
      gd.horizontalSpan = 2;
    filteredTree.setLayoutData(gd);
    viewer= filteredTree.getViewer();
    
    if (labelProvider != null)
      viewer.setLabelProvider(labelProvider);
    viewer.setContentProvider(new ListSelectionContentProvider());
    
    // With several columns and a comparator array, the first comparator sorts at first and
    // clicking header i switches to comparators[i]; columns with no matching comparator do not
    // react. Otherwise labels are sorted case-insensitively.
    if (enableComparator) {
      if (colCount != 1 && comparators != null) {
        if (comparators != null)
          viewer.setComparator(comparators[0]);
        for (int i = 0; i < colCount; i++) {

          // The listener captures a final copy of the loop index, so each header keeps its own
          // comparator.
          final int index = i;
          if (comparators != null && i < comparators.length) {
            viewer.getTree().getColumn(i).addSelectionListener(
                new SelectionAdapter() {
                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    viewer.setComparator(comparators[index]);
                  }
                });
          }
        }
      } else
        viewer.setComparator(new ViewerComparator(
            String.CASE_INSENSITIVE_ORDER));
    }
    viewer.setInput(elems);
    // Initial selections set through setInitialElementSelections are applied after the input, and
    // the first of them is scrolled into view.
    if (getInitialElementSelections().size() > 0) {
      List<?> selection = getInitialElementSelections();
      viewer.setSelection(new StructuredSelection(selection));
      if(selection.get(0)!=null)
        viewer.reveal(selection.get(0));
    }
    // A double-click acts like OK, which also computes the result from the current selection.
    if (enableDoubleClick)
      viewer.addDoubleClickListener(new IDoubleClickListener() {

        public void doubleClick(DoubleClickEvent event) {
          okPressed();

        }
      });
    return selComponent;
  }
  
  protected int getPreferredSingleColumnWidth() {
    return 65;
  }

  protected boolean addExtraButtons(Composite selComponent) {
    return false;
  }
  
  /**
   * A null list is replaced by an empty one; before the dialog area exists the call does nothing
   * and the constructor's elements stay in use.
   */
  protected void setInputElements(List newElems) {
    if (newElems == null){
      newElems = Collections.EMPTY_LIST;
    }
    if (viewer != null)
      viewer.setInput(newElems);
  }

  /**
   * Gives a read-only view of the viewer's current input, so the viewer must already have been
   * created.
   */
  protected List getInputElements() {
    return Collections.unmodifiableList( (List) viewer.getInput() );
  }
  
  @Override
  protected final void createButtonsForButtonBar(Composite parent) {
    // Each custom pair is (button id, label); the button whose id equals defaultButton becomes the
    // default button.
    if (buttonsInfo == null || buttonsInfo.length == 0)
      super.createButtonsForButtonBar(parent);
    else {
      for (Pair<Integer, String> pair : buttonsInfo) {
        int btnId = pair.first;
        String btnLabel = pair.second;
        createButton(parent, btnId, btnLabel, btnId == defaultButton);
      }
    }
  }
  
  protected final TreeViewer getViewer() {
    return viewer;
  }

  /**
   * The result holds every selected element, in the order the structured selection returns them.
   */
  protected void computeResult() {
    setSelectionResult(((IStructuredSelection) viewer.getSelection()).toArray());
  }

  public void setHelpContextId(String helpContextId) {
    this.helpContextId = helpContextId;
  }
  
  //
  // statics
  //
  public static Object open(Shell shell, List elems, boolean singleSelection,
      IBaseLabelProvider labelProvider, final String title,
      String description, List initialSelection, String helpId) {
    // The dialog uses its public constructor, so a single-selection dialog also closes on
    // double-click.
    ListSelectionDialog selDialog = new ListSelectionDialog(shell, elems,
        singleSelection);
    selDialog.setHelpContextId(helpId);
    selDialog.setLabelProvider(labelProvider);
    selDialog.setTitle(title);
    selDialog.setDescription(description);
    if (initialSelection != null)
      selDialog.setInitialElementSelections(initialSelection);

    if (selDialog.open() == Window.OK) {
      return selDialog.getFirstResult();
    }
    return null;
  }
}
