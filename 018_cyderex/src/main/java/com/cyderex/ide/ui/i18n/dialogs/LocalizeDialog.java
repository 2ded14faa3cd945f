/*
 * Opens a resizable dialog titled "Localize" whose body is a LocalizeComposite built for the given
 * I18NInfo and optional start element, which are the only two values the dialog keeps.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.I18NInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LocalizeDialog
  extends TitleAreaDialog {
  
  private IWebMLElement startElem;
  
  private I18NInfo i18n;
  
  public LocalizeDialog(I18NInfo i18n, IWebMLElement startElem, Shell shell) {
    super(shell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    this.startElem = startElem;
    this.i18n = i18n;
  }
  
  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Localize");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);
    
    setTitleImage(WebMLImages.get(WebMLImages.Key.LOCALE_WIZBAN));
    setTitle("Localized Messages and Patterns");
    setMessage("Define localized messages and define pattern types.");
    
    // Computes font metrics for this dialog's unit conversions before the composite lays out its
    // children.
    initializeDialogUnits(composite);
    new LocalizeComposite(composite, i18n, startElem);
    // Applied after the composite is built so each child control gets the dialog font.
    Dialog.applyDialogFont(composite);
    // The help context id is the plugin id plus the simple class name, giving
    // "com.cyderex.ide.ui.LocalizeDialog".
    PlatformUI.getWorkbench().getHelpSystem()
    .setHelp(composite, "com.cyderex.ide.ui" + "."
        + this.getClass().getSimpleName());
    return composite;
  }
}
