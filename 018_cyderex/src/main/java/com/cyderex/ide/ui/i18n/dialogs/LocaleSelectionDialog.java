/*
 * Lets the user pick one locale from those the JVM reports as available, shown in a four-column
 * table sortable by any column, and flags a pick already in a given set. Selecting a row stores it
 * in the locale field and recomputes the status, which is an error while nothing is picked or the
 * pick already exists; SelectionStatusDialog shows that status above the buttons and disables OK
 * on an error. A double-click on an acceptable row presses OK. On OK the stored locale becomes the
 * dialog's one result, which callers read with getFirstResult.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class LocaleSelectionDialog
  extends SelectionStatusDialog {
  
  public static final IStatus STATUS_NO_SELECTION = new Status(
      IStatus.ERROR, "com.cyderex.ide.ui", 0, "Locale not selected", null); //$NON-NLS-1$ //$NON-NLS-2$
  
  public static final IStatus STATUS_EXISTING_LOCALE = new Status(
      IStatus.ERROR, "com.cyderex.ide.ui", 0, "Locale existing in the project", null); //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * Carries an empty message so the status line shows nothing once the pick is acceptable.
   */
  public static final IStatus STATUS_OK = new Status(
      IStatus.OK, "com.cyderex.ide.ui", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * One comparator per column, each told there are 4 columns so it can break ties on the other
   * three; they hold no per-dialog state, so all dialog instances share them.
   */
  private static final ViewerComparator[] VIEWER_COMPARATORS = new ViewerComparator[] {
    new LocaleViewerComparator(0, 4),
    new LocaleViewerComparator(1, 4),
    new LocaleViewerComparator(2, 4),
    new LocaleViewerComparator(3, 4)
  };

  private TableViewer viewer;
  /**
   * Filled once in the constructor and handed to the ArrayContentProvider; existing locales are
   * still listed and only flagged by the status.
   */
  private List<Locale> input;
  
  /**
   * Null means nothing picked; a non-null value passed to the constructor is preselected in the
   * table.
   */
  private Locale locale;
  
  /**
   * Stays empty when the constructor gets null, so updateStatus can call contains without a null
   * check.
   */
  private Set<Locale> existingLocales = Collections.emptySet();

  public LocaleSelectionDialog(
      Locale locale,
      Set<Locale> existingLocales,
      Shell parent) {
    super(parent);
    setTitle("Locale Selection");
    setShellStyle(getShellStyle() | SWT.RESIZE);
    
    input = new ArrayList<>();
    
    Locale[] locales = Locale.getAvailableLocales();
    for (Locale loc : locales) {
      input.add(loc);
    }
    
    this.locale = locale;
    if (existingLocales != null)
      this.existingLocales = existingLocales;
    setStatusLineAboveButtons(true);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite)super.createDialogArea(parent);
    
    Composite selComponent = createSelectionComponent(area);

    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    selComponent.setLayoutData(gd);
    
    return area;
  }
  
  /**
   * Builds a label spanning both grid columns above the table, wires sorting, selection and
   * double-click, and sets the first status.
   */
  private Composite createSelectionComponent(Composite parent) {
    Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
    
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite.setLayout(layout);
    
    Label label = DialogUtils.createLabel(composite, "Choose the locale:", SWT.NONE);
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.horizontalSpan = 2;
    label.setLayoutData(gd);
    
    //create the locale table
    composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
    
    Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = convertWidthInCharsToPixels(85);
    gd.heightHint = convertHeightInCharsToPixels(25);
    table.setLayoutData(gd);
    TableColumn column = new TableColumn(table, SWT.LEFT, 0);
    column.setText("Language");
    column.setWidth(convertWidthInCharsToPixels(20));
    table.showColumn(column);
    column = new TableColumn(table, SWT.LEFT, 1);
    column.setText("Country");
    column.setWidth(convertWidthInCharsToPixels(25));
    table.showColumn(column);
    column = new TableColumn(table, SWT.LEFT, 2);
    column.setText("ISO Language");
    column.setWidth(convertWidthInCharsToPixels(20));
    table.showColumn(column);
    column = new TableColumn(table, SWT.LEFT, 3);
    column.setText("ISO Country");
    column.setWidth(convertWidthInCharsToPixels(20));
    table.showColumn(column);
    
    //viewer
    viewer = new TableViewer(table);
    viewer.setLabelProvider(new TableLabelProvider());
    viewer.setContentProvider(new ArrayContentProvider());

    // Clicking a header installs that column's comparator; index copies i because the listener
    // needs a final value.
    for (int i = 0; i < 4; i++) {
      final int index = i;
      table.getColumn(i).addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          viewer.setComparator(VIEWER_COMPARATORS[index]);
        };
      });
    }
    
    // Starts sorted by language name.
    viewer.setComparator(VIEWER_COMPARATORS[0]);
    viewer.setInput(input);
    
    // Passing true also scrolls the row into view; the selection listener is added only
    // afterwards, so this does not fire it, and locale already holds the value.
    if (locale != null) {
      viewer.setSelection(new StructuredSelection(locale), true);
    }
    
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        Object sel = selection.getFirstElement();
        if (sel instanceof Locale) {
          locale = (Locale) sel;
          updateStatus();
        }
      }
    });
    
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      
      @Override
      public void doubleClick(DoubleClickEvent event) {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        Object sel = selection.getFirstElement();
        // Checks the OK button rather than the locale so a missing or already existing pick cannot
        // be accepted by double-clicking.
        if (sel instanceof Locale) {
          locale = (Locale) sel;
          if (getOkButton().isEnabled())
            okPressed();
        }
      }
    });
    //help
    PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui" + "."
        + this.getClass().getSimpleName());
    //status
    updateStatus();
    return composite;
  }
  
  /**
   * Chooses the status in this order: no pick, then a pick already in existingLocales, then OK.
   */
  private void updateStatus() {
    if (locale == null) {
      updateStatus(STATUS_NO_SELECTION);
    } else if (existingLocales.contains(locale)) {
      updateStatus(STATUS_EXISTING_LOCALE);
    } else {
      updateStatus(STATUS_OK);
    }
  }
  
  /**
   * Wraps the single picked locale in a one-element array as the selection result.
   */
  protected void computeResult() {
    List<Locale> newElemSels = new ArrayList<Locale>(1);
    newElemSels.add(locale);
    setSelectionResult(newElemSels.toArray());
  }
  
  @Override
  protected void okPressed() {
    // The result is set from the current pick before the superclass closes the dialog with OK.
    computeResult();
    super.okPressed();
  }
  
  private final static class TableLabelProvider
    extends LabelProvider
    implements ITableLabelProvider {

    public TableLabelProvider() {
    }

    /**
     * Columns 0 and 1 show English display names, 2 and 3 the raw ISO codes; any index above 2
     * falls through to the country code. Example: en_GB gives "English", "United Kingdom", "en",
     * "GB".
     */
    public String getColumnText(Object element, int columnIndex) {
      Locale locale = (Locale)element;
      if (columnIndex == 0) {
        return locale.getDisplayLanguage(Locale.ENGLISH);
      } else if (columnIndex == 1) {
        return locale.getDisplayCountry(Locale.ENGLISH);
      } else if (columnIndex == 2) {
        return locale.getLanguage();
      } else {
        return locale.getCountry();
      }
      
    }

    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }
  }
  
  private static final class LocaleViewerComparator extends ViewerComparator {
    
    private int colIndex, colCount;

    private LocaleViewerComparator(int colIndex, int colCount) {
      super();
      this.colIndex = colIndex;
      this.colCount = colCount;
    }

    /**
     * Compares the texts of the sort column case-insensitively; ties are
     * broken by comparing the remaining columns in order.
     * 
     * @param viewer the viewer
     * @param e1 the first element
     * @param e2 the second element
     * @return a negative number, zero or a positive number
     */
    @Override
    @SuppressWarnings("deprecation")
    public int compare(Viewer viewer, Object e1, Object e2) {
      // Reads texts through the viewer's label provider, so it only works on a ContentViewer whose
      // label provider is an ITableLabelProvider.
      ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer)viewer).getLabelProvider();
      // Example: sorting by Language, "en" and "en_GB" both read "English"; the tie moves to
      // column 1, where "en" has an empty country, which sorts before "United Kingdom", so "en"
      // comes first.
      int result = String.CASE_INSENSITIVE_ORDER.compare(
          labelProvider.getColumnText(e1, this.colIndex),
          labelProvider.getColumnText(e2, this.colIndex));
      if (result != 0)
        return result;
      // Skips the sort column already compared; texts equal in all four columns give 0.
      for (int i = 0; i < this.colCount; i++) {
        if (i != this.colIndex) {
          result = String.CASE_INSENSITIVE_ORDER.compare(
              labelProvider.getColumnText(e1, i),
              labelProvider.getColumnText(e2, i));
          if (result != 0)
            return result;
        }
      }
      return 0;
    }
  }
}
