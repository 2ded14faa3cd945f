package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * A selection dialog that presents a list of checkable elements to the user.
 * Displays a description and the elements, together with buttons to check or
 * uncheck all of them and, optionally, to reorder them.
 * <p>
 * Clients may subclass this class.
 * </p>
 */
public class CheckedListSelectionDialog<E> extends SelectionStatusDialog {

  /**
   * the viewer
   */
  private CheckboxTableViewer viewer;
  /**
   * the labelProvider
   */
  private IBaseLabelProvider labelProvider;
  /**
   * the elems
   */
  private List<E> elems;
  
  private Class<E> elementType;
  
  private String description;
  private String helpContextId;
  private final int widthChars;
  protected final boolean enableSorting;

  private Button upButton;

  private Button downButton;

  /**
   * Creates a checked list selection dialog.
   * 
   * @param parent the window parent of this dialog
   * @param elems the elems
   * @param width the width of the elements list component in character
   *          units
   * @param enableSorting {@code true} if the elements in the dialog can be
   *          sorted; {@code false} otherwise
   */
  public CheckedListSelectionDialog(Shell parent, List<E> elems,
      int width, boolean enableSorting) {
    super(parent);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    this.elems = (elems);
    // The default text is shown only if setDescription is not called before the dialog area is
    // built.
    description = ("Choose an element:");
    widthChars = (width);
    this.enableSorting = enableSorting;
  }

  /**
   * A null list is shown as an empty table. Before the viewer exists this call has no effect,
   * because the viewer is filled from the constructor's list when the dialog area is built.
   */
  protected final void setInputElements(List<E> newElems){
  	if(newElems==null)
  		newElems=Collections.emptyList();
    if(viewer!=null) viewer.setInput(newElems);
  }
  
  /**
   * Requires the viewer to exist, so call it only after the dialog area has been created. Callers
   * get a read-only view.
   */
  protected final List<E> getInputElements(){
    return Collections.unmodifiableList(viewer_getInput());
  }

  /**
   * Returns the viewer input.
   * 
   * @return the viewer input (using checked type)
   */
  @SuppressWarnings("unchecked")
  private final List<E> viewer_getInput() {
    List<E> list = (List<E>) viewer.getInput();
    checkListType(list);
    return list;
  }
  
  /**
   * Returns the viewer selection.
   * 
   * @return the viewer selection (using checked type)
   */
  @SuppressWarnings("unchecked")
  private final List<E> viewer_getSelection() {
    List<E> list = (List<E>)((IStructuredSelection)viewer.getSelection()).toList();
    checkListType(list);
    return list;
  }

  protected final List<E> getCheckedElements(){
  	final Object[] checkedElements = viewer.getCheckedElements();
  	// When nothing is checked, the empty immutable list is returned and the type check is skipped.
  	if(checkedElements==null || checkedElements.length==0) return Collections.emptyList();
  	final List<E> list = new ArrayList<E>();
  	for (Object e : checkedElements){
  	  @SuppressWarnings("unchecked")
  	  final E element=(E)e;
  	  list.add(element);
    }
    checkListType(list);
    return Collections.unmodifiableList(list);
  }
  
  protected final void setCheckedElements(List<E> newCheckedElements){
    viewer.setCheckedElements(newCheckedElements.toArray());
  }
  
  public final void setDescription(String description){
    this.description = description;
  }
  
  public final String getDescription(){
    return this.description;
  }
  
  /**
   * Set the Base Label Provider
   * @param labelProvider the labelProvider to set
   */
  public void setLabelProvider(IBaseLabelProvider labelProvider) {
    this.labelProvider = labelProvider;
  }
  
  /**
   * @see org.eclipse.jface.window.Window#configureShell(Shell)
   */
  @Override
  protected final void configureShell(Shell shell) {
    super.configureShell(shell);
      // The help context is read here, so setHelpContextId must be called before the shell is
      // created.
      PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
  }

  /**
   * @see Dialog#createDialogArea(Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    // page group
    final Composite area = (Composite) super.createDialogArea(parent);
    final Composite selComponent = createSelectionComponent(area);
    GridData gd = new GridData(GridData.FILL_BOTH);
    selComponent.setLayoutData(gd);
    return area;
  }

  /**
   * Fills the composite with specific content.
   * <p>
   * May be overwritten in subclasses
   * </p>
   * 
   * @param parent the parent of the new composite
   */
  protected void fillHeaderComposite(Composite parent) {
    GridLayout gl = new GridLayout();
    gl.numColumns=2;
    gl.marginWidth=0;
    gl.marginHeight=0;
    parent.setLayout(gl);
    // The description is read once, when the header is built. Later calls to setDescription do not
    // change the label.
    final Label label = DialogUtils.createLabel(parent, description, SWT.NONE);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan=2;
    label.setLayoutData(gd);
  }
  
  /**
   * Adds specific buttons to the button composite.
   * Can be overwritten in subclasses.
   * @param parent the parent composite of the buttons
   */
  protected void addExtraButtons(Composite parent){
    
  }
  
  /**
   * Computes the style to use by the viewer.
   * Can be overwritten in subclasses.
   * @return the style to use
   */
  protected int computeTableStyle(){
    return SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
  }

  private Composite createSelectionComponent(Composite parent) {
    Composite selComponent= DialogUtils.createComposite(parent, SWT.NONE);
    GridLayout layout= new GridLayout();
    layout.numColumns = 2;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    selComponent.setLayout(layout);
    
    Composite comp = DialogUtils.createComposite(selComponent, SWT.NONE);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan=2;
    comp.setLayoutData(gd);
    fillHeaderComposite(comp);
    
    final Table table = DialogUtils.createTable(selComponent, SWT.CHECK | SWT.BORDER | computeTableStyle());
    table.setFont(JFaceResources.getDialogFont());
    gd = new GridData(GridData.FILL_BOTH);
    gd.grabExcessHorizontalSpace=true;
    // Width follows the requested character count. Height is fixed at 20 rows of the dialog font.
    gd.widthHint= convertWidthInCharsToPixels(widthChars);
    gd.heightHint= convertHeightInCharsToPixels(20);
    table.setLayoutData(gd);
    
    // create the listViewer
    viewer = new CheckboxTableViewer(table){
      /*
       * Refreshes the viewer whenever its input changes.
       */
      @Override
      protected void inputChanged(Object input, Object oldInput) {
        // Any exception from the refresh after an input change is logged, not thrown, so a failing
        // label provider cannot abort setInput.
        super.inputChanged(input, oldInput);
        try{
          refresh();
        }catch(Exception exception){
          Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
        }
      }
    };
    viewer.setLabelProvider(labelProvider);
    viewer.setContentProvider(new ArrayContentProvider());
    setInputElements(elems);

    // The initial selections of the dialog become checked states, not the highlighted selection.
    if (!getInitialElementSelections().isEmpty())
        viewer.setCheckedElements(getInitialElementSelections().toArray());

    Composite buttonComposite= DialogUtils.createComposite(selComponent, SWT.NONE);
    gd = new GridData(GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL);
    buttonComposite.setLayoutData(gd);
    layout= new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    buttonComposite.setLayout(layout);
    
    if(enableSorting){
      //Sorting buttons enabled
      //up button
      upButton= DialogUtils.createButton(buttonComposite, "Up");
      gd= new GridData(GridData.FILL_HORIZONTAL);
      gd.verticalAlignment=SWT.BEGINNING;
      upButton.setLayoutData(gd);
      upButton.setEnabled(false);
      //down button
      downButton= DialogUtils.createButton(buttonComposite, "Down");
      gd= new GridData(GridData.FILL_HORIZONTAL);
      gd.verticalAlignment=SWT.BEGINNING;
      downButton.setLayoutData(gd);
      downButton.setEnabled(false);
  
      //Add listeners to the move buttons
      DialogUtils.LoopFire.addListener(upButton,  new DialogUtils.LoopFire() {
        public void run() {
      //move the selected elements
      List<E> elems = viewer_getInput();
      List<E> newElems=new ArrayList<E>(elems);
      // Membership is tested by equals/hashCode, so elements that are equal to a selected one also
      // count as selected.
      Set<E> selection = new HashSet<E>(viewer_getSelection());      
      int i, n = table.getItemCount();
      // Walks forward and swaps each selected element with the one before it, so a block of
      // adjacent selected elements moves up together. For example, [a,b,c,d] with {b,c} selected
      // becomes [b,a,c,d], then [b,c,a,d]. The Up button is disabled while the first row is
      // selected, so index 0 is never pushed out. The loop bound comes from the table and assumes
      // one row per input element.
      for (i=1; i<n; i++) {                
        E elem = newElems.get(i);
        if (selection.contains(elem)) {
          E elem2 = newElems.get(i-1);
          newElems.set(i-1,elem);
          newElems.set(i, elem2);
        }
      }
      // Moves create a new list instead of changing the old one. The new input triggers the
      // refresh in inputChanged.
      setInputElements(newElems);
      updateMoveButtons(upButton,downButton, table);
        }
      });
      DialogUtils.LoopFire.addListener(downButton,  new DialogUtils.LoopFire() {
         public void run() {
      //move the selected elements
      List<E> elems = viewer_getInput();
      List<E> newElems=new ArrayList<E>(elems);
      Set<E> selection = new HashSet<E>(viewer_getSelection());      
      int i, n = table.getItemCount();                
      // Mirror of the Up loop. It visits indexes n-2 down to 0 and swaps each selected element
      // with the one after it. For example, [a,b,c,d] with {b,c} selected becomes [a,b,d,c], then
      // [a,d,b,c].
      for (i=1; i<n; i++) {          
        E elem = newElems.get(n-i-1);
        if (selection.contains(elem)) {
          E elem2 = newElems.get(n-i);
          newElems.set(n-i,elem);
          newElems.set(n-i-1, elem2);
        }
      }
      setInputElements(newElems);
     updateMoveButtons(upButton,downButton, table);
         }
      });
      
      Composite spacerComposite= DialogUtils.createComposite(buttonComposite, SWT.NONE);
      gd = new GridData();
      gd.horizontalAlignment= GridData.FILL;
      gd.heightHint= 10;
      spacerComposite.setLayoutData(gd);
    }
    

    Button selectAllButton= DialogUtils.createButton(buttonComposite, "Select All");
    gd= new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment=SWT.BEGINNING;
    selectAllButton.setLayoutData(gd);
    selectAllButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        setAllChecked(viewer, true);
      }
    });

    Button deselectAllButton= DialogUtils.createButton(buttonComposite, " Deselect All ");
    gd= new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment=SWT.BEGINNING;
    deselectAllButton.setLayoutData(gd);
    deselectAllButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        setAllChecked(viewer, false);
      }
    });
    
    Composite spacerComposite= DialogUtils.createComposite(buttonComposite, SWT.NONE);
    gd = new GridData();
    gd.horizontalAlignment= GridData.FILL;
    gd.heightHint= 10;
    spacerComposite.setLayoutData(gd);
    
    addExtraButtons(buttonComposite);//Add extra buttons to the dialog
    
    if(enableSorting){
      //Enable Drag of elements 
      StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE, new StructuredViewerDNDManager.DefaultListener (){
          @Override
          public void drop(Widget targetWidget, ISelection selection,
              StructuredViewer viewer) {
            super.drop(targetWidget, selection, viewer);
            // A drag-and-drop move changes which rows are first and last, so the move buttons are
            // recomputed.
            updateMoveButtons(upButton,downButton, table);
          }
      });
      viewer.addSelectionChangedListener(new ISelectionChangedListener(){
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
         updateMoveButtons(upButton,downButton, table);
        }
      });
    }
    //When an item is checked then its selected
    viewer.addCheckStateListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        // Checking a row also selects it. When sorting is enabled, that selection then updates the
        // move buttons.
        Object obj = event.getElement();
        if (obj!=null) 
        viewer.setSelection(new StructuredSelection(obj));
      }
    });    
    
    return selComponent;
  }
  
  
  /**
   * Sets all the checked state for the viewer.
   * <p>May be overwritten in subclasses</p>
   * @param viewer the viewer to inspect
   * @param state the state to set
   */
  protected void setAllChecked(CheckboxTableViewer viewer, boolean state) {
    viewer.setAllChecked(state);
    // Refreshes after the bulk change so labels that depend on the check state are redrawn.
    viewer.refresh();
  }

  /**
   * Updates the state of the move buttons
   * @param upButton the up button
   * @param downButton the down button
   * @param table the table
   */
  private final void updateMoveButtons(Button upButton,Button downButton, Table table){
   IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
   // Up is disabled when the first row is selected, Down when the last row is selected, and both
   // are disabled when nothing is selected. A non-empty selection implies at least one row, so
   // index itemCount-1 is never negative here.
   if (selection.size()>0) {
     upButton.setEnabled(!selection.toList().contains(viewer.getElementAt(0)));
     downButton.setEnabled(!selection.toList().contains(viewer.getElementAt(table.getItemCount()-1)));
   }else {
     upButton.setEnabled(false); downButton.setEnabled(false);
   }
  }

  /*
   * Overrides method from SelectionStatusDialog
   */
  /**
   * @see org.eclipse.ui.dialogs.SelectionStatusDialog#computeResult()
   */
  protected final void computeResult() {
      // The result is the checked elements, not the highlighted selection.
      setSelectionResult(viewer.getCheckedElements());
  }

  /**
   * @param context The helpContextId to set.
   */
  public final void setHelpContextId(String context) {
    this.helpContextId = context;
  }
  
  /**
   * Gets the label provider of this dialog.
   * @return the label provider
   */
  public final IBaseLabelProvider getLabelProvider() {
    return labelProvider;
  }

  /**
   * Gets the viewer of this dialog.
   * @return the viewer of this dialog
   */
  public final CheckboxTableViewer getViewer(){
    return viewer;
  }

  /**
   * Sets the type of the elements contained in the dialog 
   * @param elementType the type to set
   */
  public final void setElementType(Class<E> elementType){
    this.elementType = elementType;
  }
  
  private final void checkListType(List<E> list) {
    // The check is skipped for a null or empty list and whenever no element type has been set.
    if(list!=null && !list.isEmpty() && elementType != null){
      for (E e : list)
        WRUIStartupPlugin.typeCheck(e, elementType);
    }
  }
  
  /**
   * Creates a checked list selection dialog with a default width.
   * 
   * @param parent the window parent of this dialog
   * @param elems the elems
   * @param enableSorting {@code true} if the elements in the dialog can be
   *          sorted; {@code false} otherwise
   */
  public CheckedListSelectionDialog(Shell parent, List<E> elems, boolean enableSorting) {
    // Uses a default list width of 40 characters.
    this(parent, elems, 40, enableSorting);
  }
}
