/*
 * A tree selection dialog in which the user picks elements by ticking checkboxes instead of
 * selecting rows. It plugs into the base class hooks: buildTreeViewer creates the checkbox viewer,
 * initTreeViewer applies the initial checks and expansion, and validateStatus and computeResult
 * read the checked elements instead of the selection. createSelectionButtons adds Select All and
 * Deselect All buttons. Every change in check state, whether made by the user or by those buttons,
 * calls updateOKStatus so the OK state stays current.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class MFCheckTreeSelectionDialog extends MFTreeSelectionDialog {

  public MFCheckTreeSelectionDialog(Shell parent,
      IBaseLabelProvider treeLabelProvider,
      ITreeContentProvider treeContentProvider) {
    super(parent, treeLabelProvider, treeContentProvider);
  }

  @Override
  protected void initTreeViewer() {
    // Initial element selections are shown as checked elements, not as selected rows, and saved
    // expansion is restored only if some was set.
    CheckboxTreeViewer checkboxTreeViewer = (CheckboxTreeViewer)getTreeViewer();
    checkboxTreeViewer.setCheckedElements(this.getInitialElementSelections().toArray());
    if (getExpandedElements() != null)
      checkboxTreeViewer.setExpandedElements(getExpandedElements());
  }

  @Override
  protected TreeViewer buildTreeViewer(Composite parent) {
    CheckboxTreeViewer checkboxTreeViewer = null;
    // In container mode, ContainerCheckedTreeViewer ties the check state of parents to their
    // children; otherwise each element is checked on its own.
    if (isContainerMode())
      checkboxTreeViewer = new ContainerCheckedTreeViewer(parent, SWT.BORDER);
    else
      checkboxTreeViewer = new CheckboxTreeViewer(parent, SWT.BORDER);
    // Each check toggle runs validation again, so OK tracks the checked set.
    checkboxTreeViewer.addCheckStateListener(new ICheckStateListener() {
      public void checkStateChanged(CheckStateChangedEvent event) {
        updateOKStatus();
      }
    });

    return checkboxTreeViewer;
  }


  @Override
  @SuppressWarnings("unchecked")
  protected IStatus validateStatus(IStatus status,
      ISelectionStatusValidator selectionStatusValidator, String emptyListMessage) {
    CheckboxTreeViewer checkboxTreeViewer = (CheckboxTreeViewer)getTreeViewer();
    // When the tree has content and a validator is given, the validator sees the checked elements;
    // otherwise the base class decides, using the empty-list message.
    if(!treeIsEmpty() && selectionStatusValidator != null) {
      status = selectionStatusValidator.validate(checkboxTreeViewer.getCheckedElements());
      updateStatus(status);
      return status;      
    }
    return super.validateStatus(status, selectionStatusValidator, emptyListMessage);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void computeResult() {
    // The result is a modifiable list of the checked elements, or an empty list if no viewer was
    // built.
    final List result= getTreeViewer() != null ? new ArrayList(Arrays.asList(((CheckboxTreeViewer)getTreeViewer()).getCheckedElements())) : new ArrayList();
    setResult(result);
  }

  @Override
  protected Composite createSelectionButtons(Composite composite) {
    Composite buttonComposite = new Composite(composite, SWT.RIGHT);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    buttonComposite.setLayout(layout);
    buttonComposite.setFont(composite.getFont());
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
    data.grabExcessHorizontalSpace = true;
    composite.setData(data);

    Button selectButton = createButton(buttonComposite, IDialogConstants.SELECT_ALL_ID, "Select &All", false); //$NON-NLS-1$
    selectButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e) {
        selecteButtonPressed();
      }
    });

    Button deselectButton = createButton(buttonComposite, IDialogConstants.DESELECT_ALL_ID, "&Deselect All", false); //$NON-NLS-1$
    deselectButton.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(SelectionEvent e) {
        deselecteButtonPressed();
      }
    });

    return buttonComposite;
  }

  private void selecteButtonPressed() {
    CheckboxTreeViewer checkboxTreeViewer = ((CheckboxTreeViewer)getTreeViewer());
    ITreeContentProvider treeContentProvider = (ITreeContentProvider)checkboxTreeViewer.getContentProvider();
    Object treeInput = checkboxTreeViewer.getInput();
    Object[] viewerElements = treeContentProvider.getElements(treeInput);
    // Outside container mode, each top-level element from the content provider is checked together
    // with its whole subtree; in container mode those top-level elements go straight to
    // setCheckedElements.
    if (!isContainerMode())
      for (int i= 0; i < viewerElements.length; i++)
        checkboxTreeViewer.setSubtreeChecked(viewerElements[i], true);
    else
      checkboxTreeViewer.setCheckedElements(viewerElements);
    updateOKStatus();
  }

  private void deselecteButtonPressed() {
    CheckboxTreeViewer checkboxTreeViewer = ((CheckboxTreeViewer)getTreeViewer());
    // Passing an empty array clears every check in the tree.
    checkboxTreeViewer.setCheckedElements(new Object[]{});
    updateOKStatus();
  }
}
