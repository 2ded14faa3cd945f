/*
 * Lets the user choose one element type, from a sorted single-selection table, as the target of a
 * conversion. The constructor sorts the given types by the generic text that the subclass's label
 * provider gives them. Each selection change stores the chosen type in tgType and calls
 * computeResult, which makes it the dialog's one-entry result and enables OK only when a type is
 * chosen. A double-click accepts at once, and getChoosenType reads the result back.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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

/**
 * A dialog prompting the selection of the target type in which to convert an
 * input type
 */
public abstract class ChooseTargetTypeToConvertDialog extends SelectionStatusDialog {

  /**
   * Type chosen so far; it stays null until the user selects a row, which keeps OK disabled.
   */
  private Class<? extends IMFElement> tgType;
  
  private Object[] availableTypes;
  
  private final String subTitle;
  
  /**
   * @param parent the parent shell
   * @param input the types available as conversion targets
   * @param title the message (title) of the dialog 
   * @param subTitle the message (subtitle) of the dialog
   */
  public ChooseTargetTypeToConvertDialog(Shell parent, List<Class<? extends IMFElement>> input, String title, String subTitle) {
    super(parent);
    // The caller's list is copied, so sorting never reorders it.
    input = new ArrayList<Class<? extends IMFElement>>(input);
    Collections.sort(input, new Comparator<Class<? extends IMFElement>>(){
      public int compare(Class<? extends IMFElement> o1, Class<? extends IMFElement> o2) {
        // Types are ordered by String.compareTo on their generic labels, so labels "Queue" and
        // "Filter" put Filter first; the label provider is fetched from the subclass while the
        // constructor still runs.
        return getMFElementLabelProvider().getGenericText(o1).compareTo(getMFElementLabelProvider().getGenericText(o2));
      }} );
    // Fixed content of the table: the content provider below returns this array whatever the
    // viewer input is.
    availableTypes = input.toArray();
    this.subTitle = subTitle;
    setTitle(title);
  }

  /**
   * @see Dialog#createDialogArea(Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    // page group
    Composite area = (Composite) super.createDialogArea(parent);
    GridLayout gl = new GridLayout();
    gl.marginWidth=10;
    gl.marginHeight=10;
    area.setLayout(gl);
    initializeDialogUnits(area);
    initSection(area);
    return area;
  }
  
  private void initSection(Composite comp){
    Label label = new Label(comp, SWT.LEFT);
    label.setFont(comp.getFont());
    label.setText(subTitle);

    Table table = new Table(comp, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    // The table stays disabled while the viewer is wired up and is enabled again once its content
    // is set.
    table.setEnabled(false);
    TableViewer viewer = new TableViewer (table);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.heightHint=350;
    data.widthHint=300;
    table.setLayoutData(data);
    viewer.setLabelProvider(new LabelProvider(){
      public String getText(Object element) {
        return getMFElementLabelProvider().getGenericText(element);
      }
      public Image getImage(Object element) {
        return getMFElementLabelProvider().getGenericImage(element);
      }
    });

    IStructuredContentProvider contentProvider = new IStructuredContentProvider () {
      public void dispose() {}
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
      public Object[] getElements(Object inputElement) {return availableTypes;}
    };
    viewer.setContentProvider(contentProvider);
    // This placeholder input only makes the viewer ask the content provider for its elements.
    viewer.setInput(new Object());
    table.setEnabled(true);
    if (tgType!=null) viewer.setSelection(new StructuredSelection(tgType));
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(final DoubleClickEvent event) {
        okPressed();
      }
    });
    // The listener is added after the initial selection, so computeResult, which needs the OK
    // button, does not run while the dialog area is built before the button bar.
    viewer.addSelectionChangedListener(new ISelectionChangedListener (){
      public void selectionChanged(SelectionChangedEvent event) {
        StructuredSelection sel = (StructuredSelection)event.getSelection();
        tgType = (Class<? extends IMFElement>)sel.getFirstElement();
        computeResult();
      }
    });
    // Each subclass gets its own help context id, built from this prefix and its simple class
    // name.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(comp, "com.cyderex.commons.mf.ui."+getClass().getSimpleName());
  }
  
  /**
   * Gets the Message Flow Label Provider in order to correctly show the model elements
   * @return the label provider 
   */
  protected abstract AbstractMFElementLabelProvider getMFElementLabelProvider();
  
  @Override
  public void create() {
    // computeResult touches the OK button, so it can only run after super.create has built the
    // button bar; OK then starts disabled unless a type is already chosen.
    super.create();
    computeResult();
  }

  protected void computeResult(){
    // The result always has exactly one entry, and that entry is null when nothing is chosen.
    setSelectionResult(new Class<?>[] { tgType });
    getOkButton().setEnabled(tgType!=null);
  }
  
  /**
   * Get the selected type
   * @return the selected type
   */
  public Class<? extends IMFElement> getChoosenType() {
    Object[] res=getResult();
    // A missing or empty result yields null; a null single entry is returned as null too.
    if (res==null || res.length==0) return null;
    // Any failure while reading the entry is turned into a null return.
    try {
      return (Class<? extends IMFElement>)(res[0]);
    } catch (Throwable e) {
      return null;
    }
  }
}
