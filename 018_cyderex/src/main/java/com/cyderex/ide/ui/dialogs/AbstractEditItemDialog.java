/*
 * Base for resizable status dialogs that edit an item: it keeps an opaque manager object and the
 * title, and leaves widget reset and the validity check to subclasses.
 */
package com.cyderex.ide.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public abstract class AbstractEditItemDialog extends SelectionStatusDialog {
  protected final Object manager;
  
  public AbstractEditItemDialog(Shell parent, Object manager, String title) {
    super(parent);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    setTitle(title);
    this.manager = manager;
  }

  public abstract void resetWidgets();
  
  public abstract boolean isValid();
  
}
