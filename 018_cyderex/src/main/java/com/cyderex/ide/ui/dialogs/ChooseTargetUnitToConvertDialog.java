/*
 * Lets the user pick one target type from a given array of unit or sub-unit types, shown in a
 * single-select table with icons. Selecting a row stores it in tgType and recomputes the
 * one-element result, which also enables OK only while a type is chosen; double-clicking a row
 * confirms at once. getChoosenType reads the choice back after the dialog closes.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ChooseTargetUnitToConvertDialog extends SelectionStatusDialog {
  /**
   * Current choice; null until a row is selected, which keeps OK disabled.
   */
  private IUnitPropertyHolder tgType;
  private Object[] units;
  private final String subTitle;
  
  public ChooseTargetUnitToConvertDialog(Shell shell, Object[] units,
      String title, String subTitle) {
    super(shell);
    this.units = units;
    this.subTitle = subTitle;
    setTitle(title);
  }
  
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    GridLayout gl = new GridLayout();
    gl.marginWidth = 10;
    gl.marginHeight = 10;
    area.setLayout(gl);
    initializeDialogUnits(area);
    initUnitSection(area);
    return area;
  }
  
  private void initUnitSection(Composite comp) {
    Label unitLabel = new Label(comp, SWT.LEFT);
    unitLabel.setFont(comp.getFont());
    unitLabel.setText(subTitle);
    Table unitTable = new Table(comp, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
    // The table stays disabled while the viewer is configured and filled, and is enabled once its
    // rows are in place.
    unitTable.setEnabled(false);
    TableViewer unitViewer = new TableViewer(unitTable);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.heightHint = 350;
    data.widthHint = 300;
    unitTable.setLayoutData(data);
    unitViewer.setLabelProvider(new TableLabelProvider());
    IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
      public void dispose() {}
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
      public Object[] getElements(Object inputElement) {
        return units;
      }        
    };
    unitViewer.setContentProvider(contentProvider);
    // The input is a placeholder: the content provider ignores it and always returns the units
    // array given to the constructor.
    unitViewer.setInput(new Object());
    unitTable.setEnabled(true);
    // Restores an earlier choice when tgType already holds one.
    if (tgType != null) {
      unitViewer.setSelection(new StructuredSelection(tgType));
    }
    // Double-clicking a row confirms the dialog through okPressed.
    unitViewer.addDoubleClickListener(new IDoubleClickListener() {
      @SuppressWarnings("synthetic-access")
      public void doubleClick(DoubleClickEvent event) {
        okPressed();
      }
    });
    unitViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @SuppressWarnings("synthetic-access")
      public void selectionChanged(SelectionChangedEvent event) {
        StructuredSelection sel = (StructuredSelection) event.getSelection();
        // An empty selection yields null, which disables OK again; the cast needs every shown
        // element to be an IUnitPropertyHolder.
        IUnitPropertyHolder type = (IUnitPropertyHolder) sel.getFirstElement();
        tgType = type;
        computeResult();
      }
    });
    // The help context id is the fixed prefix plus this class's simple name.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(
        comp,
        "com.cyderex.ide.ui."+getClass().getSimpleName());

  }
  
  @Override
  public void create() {
    // computeResult runs after super.create because it uses the OK button, which exists only once
    // the button bar has been built.
    super.create();
    computeResult();
  }
  
  protected void computeResult() {
    // The result is always a one-element array, possibly holding null.
    setSelectionResult(new IUnitPropertyHolder[] { tgType });
    getOkButton().setEnabled(tgType != null);
  }

  public IUnitPropertyHolder getChoosenType() {
    // Returns null when there is no result, when it is empty, or when its first entry is not an
    // IUnitPropertyHolder, including the null entry stored when nothing was chosen.
    Object[] res = getResult();
    if (res == null || res.length == 0)
      return null;
    
    Object res0 = res[0];
    if (res0 instanceof IUnitPropertyHolder)
      return (IUnitPropertyHolder) res0;
    
    return null;
  }
  
  /**
   * Supplies only icons; row text comes from LabelProvider's default, the element's toString.
   */
  private static class TableLabelProvider extends LabelProvider {
    public TableLabelProvider() {
    }
    
    /**
     * Unit types use getIcon16, sub-unit types getIcon; a missing icon or any other element falls
     * back to the shared no-icon image.
     */
    public Image getImage(Object element) {
      if (element instanceof IUnitType) {
        Image image = ((IUnitType)element).getIcon16();
        if (image != null)
          return image;
      }
      else if (element instanceof ISubUnitType) {
        Image image = ((ISubUnitType)element).getIcon();
        if (image != null)
          return image;
      }
      return UnitsImages.get(UnitsImages.Key.NO_ICON);
    }
  };
}
