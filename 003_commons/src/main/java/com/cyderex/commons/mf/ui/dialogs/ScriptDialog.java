/*
 * A resizable dialog for editing a script text in a viewer supplied by the overridable
 * getScriptViewer factory. OK copies the viewer's text into script, while Cancel sets it to null.
 * Any key press in the viewer marks the text as changed, and closing the dialog in any other way
 * while it is marked asks whether to save. Subclasses can supply proposal and classpath providers,
 * which the default viewer uses in place of its own when they are not null.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ScriptDialog extends TrayDialog {

  private String title;


  private String message;

  /**
   * Holds the initial text before the dialog opens and the result afterwards; it is null after
   * Cancel and keeps its earlier value when the user declines to save.
   */
  private String script = "";

  private AbstractScriptViewer scriptViewer;
  
  private String helpContextId;

  private boolean valueChanged = false;

  public ScriptDialog(Shell parentShell, String dialogTitle,
      String dialogMessage, String initialScript) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    this.title = dialogTitle;
    this.message = dialogMessage;
    this.script = StringUtils.defaultString(initialScript);
  }

  protected void buttonPressed(int buttonId) {
    // Clearing the flag first stops the close triggered by this button from asking the save
    // question.
    valueChanged = false;
    if (buttonId == IDialogConstants.OK_ID) {
      script = scriptViewer.getScript();
    } else {
      script = null;
    }
    super.buttonPressed(buttonId);
  }

  /**
   * super.open blocks by default until the dialog closes, so the viewer is disposed only after the
   * dialog is gone.
   */
  public int open() {
    int result = super.open();
    scriptViewer.dispose();
    return result;
  }

  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    // The help id is applied while the shell is configured, so setHelpContextId must be called
    // before open.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
    if (title != null)
      shell.setText(title);
  }

  public boolean close() {
    if (valueChanged) {
      String[] buttonLabels = new String[] { IDialogConstants.YES_LABEL,
          IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
      MessageDialog dialog = new MessageDialog(getShell(), "Save script", null,
          "The script has been modified. Save changes ?",
          MessageDialog.QUESTION, buttonLabels, 0);
      // Yes (0) saves through the OK path, which stores the viewer text and clears the flag, so
      // the close it triggers does not prompt again. No (1) closes without reading the viewer.
      // Cancel, or dismissing the question, returns false and keeps the dialog open.
      int returnValue = dialog.open();
      if (returnValue == 0) {
        buttonPressed(IDialogConstants.OK_ID);
        return super.close();
      } else if (returnValue == 1) {
        return super.close();
      }
      return false;
    }
    return super.close();
  }

  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
        true);
    createButton(parent, IDialogConstants.CANCEL_ID,
        IDialogConstants.CANCEL_LABEL, false);
    // Runs after createDialogArea has built the viewer, so scriptViewer is set by this point; the
    // initial text is loaded here.
    scriptViewer.setFocus();
    if (script != null) {
      scriptViewer.setScript(script);
    }
  }

  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);

    if (message != null) {
      Label label = new Label(composite, SWT.WRAP);
      label.setText(message);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.widthHint = convertHorizontalDLUsToPixels(300);
      label.setLayoutData(data);
      label.setFont(parent.getFont());
    }

    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = convertHeightInCharsToPixels(30);
    gd.widthHint = convertWidthInCharsToPixels(120);

    scriptViewer = getScriptViewer();
    Composite scriptComp = scriptViewer.createControl(composite, SWT.BORDER);
    scriptComp.setLayoutData(gd);

    applyDialogFont(composite);

    // Any key press counts as a change, even one that leaves the text the same.
    KeyAdapter keyAdapter = new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent e) {
        valueChanged = true;
      }
    };
    scriptViewer.addKeyListener(keyAdapter);

    return composite;
  }

  public String getScript() {
    return script;
  }

  public void setHelpContextId(String helpContextId) {
    this.helpContextId = helpContextId;
  }

  protected IScriptProposalProvider getProposalProvider() {
    return null;
  }

  protected IClasspathInfo getClasspathInfo() {
    return null;
  }

  /**
   * Factory for the editor; the default viewer asks this dialog's hooks first and falls back to
   * its own provider when a hook returns null, which the base hooks always do.
   */
  protected AbstractScriptViewer getScriptViewer() {
    return new ScriptViewer(true) {
      protected IScriptProposalProvider getProposalProvider() {
        IScriptProposalProvider proposalProvider = ScriptDialog.this
            .getProposalProvider();
        return proposalProvider != null ? proposalProvider : super
            .getProposalProvider();
      }

      protected IClasspathInfo getClasspathInfo() {
        IClasspathInfo classpathInfo = ScriptDialog.this.getClasspathInfo();
        return classpathInfo != null ? classpathInfo : super.getClasspathInfo();
      }
    };
  }

}
