/*
 * Combo box cell editor with two additions. A provider can rebuild the item list from the cell's
 * element on each viewer activation. An option can open the drop-down list right after activation.
 * The double-click timeout is zero.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Function;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;

public class MFComboBoxCellEditor extends ComboBoxCellEditor {

  private boolean              automaticShowDropDown;
  /**
   * While null, the current items are kept on activation.
   */
  private Function<Object, String[]> dynamicItemsProvider;

  public MFComboBoxCellEditor(Composite parent, String[] items, int style) {
    this(parent, items, style, false);
  }

  public MFComboBoxCellEditor(Composite parent, String[] items, int style, boolean automaticShowDropDown) {
    super(parent, items, style);
    setAutomaticShowDropDown(automaticShowDropDown);
  }

  public final void setDynamicItemsProvider(Function<Object, String[]> dynamicItemsProvider) {
    this.dynamicItemsProvider = dynamicItemsProvider;
  }

  @Override
  public final void activate(ColumnViewerEditorActivationEvent activationEvent) {
    try {
      if (dynamicItemsProvider != null) {
        // The event source is cast to ViewerCell; if the cast or the provider throws, the error is
        // logged and the items become empty, so activation still goes ahead.
        Object element = ((ViewerCell) activationEvent.getSource()).getElement();
        setItems(dynamicItemsProvider.apply(element));
      }
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
      setItems(new String[0]);
    }
    super.activate(activationEvent);
  }

  @Override
  protected int getDoubleClickTimeout() {
    return 0;
  }

  protected CCombo getComboBox() {
    return (CCombo) getControl();
  }

  protected final void setAutomaticShowDropDown(boolean automaticShowDropDown) {
    this.automaticShowDropDown = automaticShowDropDown;
  }

  @Override
  public void activate() {
    super.activate();
    if (!automaticShowDropDown) {
      return;
    }
    // Deferred with asyncExec so the list opens after activation has shown the combo.
    getComboBox().getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        getComboBox().setListVisible(true);
      }
    });
  }
}
