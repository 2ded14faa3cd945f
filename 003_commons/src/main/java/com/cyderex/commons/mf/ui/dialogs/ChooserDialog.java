/*
 * Asks the user to pick one of several text options with radio buttons, shown under a question
 * message with OK and Cancel. The constructor takes the option texts and the index to preselect.
 * createCustomArea builds one radio per text and records the clicked index in selection, which
 * getSelection returns.
 */
package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChooserDialog extends MessageDialog {

  private final String[] msgs;

  private final int preselection;

  private int selection;

  public ChooserDialog(Shell parentShell, String dialogTitle,
      Image dialogTitleImage, String dialogMessage, String[] msgs,
      int preselection) {
    // OK, at index 0 of the button labels, is the default button.
    super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, MessageDialog.QUESTION, 
        new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
    this.msgs = msgs;
    this.preselection = preselection;
    this.selection = preselection;
    // Fails on a null or empty option array, or on a preselection outside 0 to length-1; for three
    // options, only 0, 1 and 2 pass.
    Assert.isTrue(msgs != null && msgs.length > 0 && preselection >= 0 && preselection < msgs.length);
  }

  protected Control createCustomArea(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    for (int i = 0; i < msgs.length; i++) {
        final int btnIndex = i;
        final String msg = msgs[i];
        final Button btn = new Button(composite, SWT.RADIO);
        btn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // SWT also notifies the radio that loses its check, so only the newly checked
                // button updates the index.
                if (btn.getSelection())
                    pickSelection(btnIndex);
            }
        });
        btn.setText(msg);
        btn.setFont(parent.getFont());
        btn.setSelection(i == preselection);
    }
    // The index is reset to the preselection each time the area is built.
    pickSelection(preselection);
    return composite;
}

  private void pickSelection(int i) {
    selection = i;    
  }
  
  /**
   * The index is returned whichever button closed the dialog; OK or Cancel shows only in the
   * dialog's return code.
   */
  public int getSelection() {
    return selection;
  }

}
