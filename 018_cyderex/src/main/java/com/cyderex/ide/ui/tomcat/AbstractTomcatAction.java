/*
 * Base for workbench actions that start, stop or restart a Tomcat server. run asks the subclass
 * for a Command, resolves the server home from the RUNTIME_TOMCAT_HOME preference and, if that
 * folder exists, schedules a TomcatRunnerJob. The home is checked on the UI thread. When it is
 * blank, or has no bin entry, a warning dialog explains the problem and links to the runtime
 * preference page, and a path saved there replaces the candidate. A path still invalid after OK
 * brings up an error box.
 */
package com.cyderex.ide.ui.tomcat;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class AbstractTomcatAction extends Action implements
    IWorkbenchWindowActionDelegate {

  /**
   * Resolves to the package name plus the suffix, i.e. com.cyderex.ide.ui.tomcat.TomcatActionSet.
   */
  public static final String ID_ACTION_SET = AbstractTomcatAction.class.getPackage().getName()
      + ".TomcatActionSet";

  AbstractTomcatAction() {
    // Enabled from construction; the empty selectionChanged below never changes this.
    setEnabled(true);
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
  }

  @Override
  public void run(IAction action) {
    TomcatRunnerJob.Command command = getCommand();
    // A null command from a subclass makes the action do nothing.
    if (command != null) {
      File tomcatHome = getTomcatHome(command);
      // getTomcatHome may return null or an unusable folder when the dialog is cancelled or the
      // new path is bad. Only an existing folder is handed on, and the job itself checks again for
      // bin/startup.bat.
      if (tomcatHome != null && tomcatHome.exists()) {
        new TomcatRunnerJob(tomcatHome, command).schedule();
      }
    }
  }

  /**
   * Returns the operation to run; its enum name in lower case also becomes the Ant target in
   * TomcatRunnerJob.
   */
  protected abstract TomcatRunnerJob.Command getCommand();

  /**
   * Returns the preference path when it is valid, otherwise whatever value the dialog ends with.
   * Blocks the caller until the UI thread has closed any dialogs.
   */
  protected File getTomcatHome(final TomcatRunnerJob.Command command) {
    // One-element array, so the anonymous Runnable can write the result back to this method.
    final File[] tomcatHome = new File[1];
    String path = MFUIPlugin.getDefault().getPreferenceStore().getString("RUNTIME_TOMCAT_HOME");
    // A blank preference leaves the slot null, which the dialog reports as "not defined".
    if (!StringUtils.isBlank(path)) {
      tomcatHome[0] = new File(path);
    }
    Display display = PlatformUI.getWorkbench().getDisplay();
    // syncExec because dialogs need the UI thread; it waits for the Runnable, so the value
    // returned below is the final one.
    display.syncExec(new Runnable() {
      @Override
      public void run() {
        if (!isValidTomcatHome(tomcatHome[0])) {
          InvalidTomcatHomeDialog dialog = new InvalidTomcatHomeDialog(
              Workbenches.getActiveShell(), command, tomcatHome[0]);
          // Cancel keeps the invalid value without an error box. OK takes the dialog's value,
          // which changes only if the preference page was saved with a non-blank path.
          if (dialog.open() == Window.OK) {
            tomcatHome[0] = dialog.getTomcatHome();
            if (!isValidTomcatHome(tomcatHome[0])) {
              MessageDialog.openError(Workbenches.getActiveShell(),
                  command.jobLabel + " Problem", "Unable to " + command.name().toLowerCase()
                      + " Apache Tomcat.\n\n" + "Invalid Apache Tomcat home directory:\n"
                      + (tomcatHome[0] != null ? tomcatHome[0].getAbsolutePath() : "null"));
            }
          }
        }
      }
    });
    return tomcatHome[0];
  }

  private boolean isValidTomcatHome(File folder) {
    // Valid means non-null, existing and containing a bin entry; e.g. /opt/tomcat passes only when
    // /opt/tomcat/bin exists.
    if (folder != null && folder.exists() && new File(folder, "bin").exists()) { // bin folder
      return true;
    }
    return false;
  }

  @Override
  public void dispose() {

  }

  @Override
  public void init(IWorkbenchWindow window) {

  }

  /**
   * Warning dialog for a missing or unusable home. It holds the candidate folder and replaces it
   * when the runtime preference page, opened through its link, is saved.
   */
  private static class InvalidTomcatHomeDialog extends IconAndMessageDialog {

    private final TomcatRunnerJob.Command command;
    /**
     * Mutable: the hyperlink listener rewrites it, and getTomcatHome reads it after the dialog
     * closes.
     */
    File tomcatHome;

    public InvalidTomcatHomeDialog(Shell parentShell, TomcatRunnerJob.Command command, File tomcatHome) {
      super(parentShell);
      this.command = command;
      this.tomcatHome = tomcatHome;
    }

    @Override
    protected Image getImage() {
      return getWarningImage();
    }

    @Override
    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      setShellStyle(getShellStyle() | SWT.RESIZE);
      // Title reuses the job label, e.g. "Starting Tomcat Problem".
      shell.setText(command.jobLabel + " Problem");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      // Only the message area is built, and returning parent means no separate dialog-area
      // composite is created.
      createMessageArea(parent);
      return parent;
    }

    @Override
    protected Control createMessageArea(Composite composite) {
      composite = (Composite) super.createMessageArea(composite);

      Composite mainComposite = new Composite(composite, SWT.NONE);
      mainComposite.setFont(mainComposite.getParent().getFont());
      GridLayout gl = new GridLayout();
      gl.horizontalSpacing = 0;
      gl.verticalSpacing = 5;
      gl.marginHeight = 0;
      gl.marginWidth = 0;
      mainComposite.setLayout(gl);

      GridData gd = null;

      gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      gd.widthHint = convertHorizontalDLUsToPixels(300); // hint for word wrap
      gd.heightHint = SWT.DEFAULT;
      mainComposite.setLayoutData(gd);

      Label messageLabel = new Label(mainComposite, getMessageLabelStyle()); // word wrap
      gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
      gd.widthHint = convertHorizontalDLUsToPixels(300); // hint for word wrap
      gd.heightHint = SWT.DEFAULT;
      messageLabel.setLayoutData(gd);
      // Null means the preference was blank; otherwise the path exists as a value but failed
      // isValidTomcatHome.
      if (tomcatHome == null) {
        messageLabel.setText("The Apache Tomcat home directory has not been defined.\n");
      } else {
        messageLabel.setText("Invalid Apache Tomcat home directory:\n"
            + (tomcatHome != null ? tomcatHome.getAbsolutePath() : "null") + "\n");
      }

      // Row of label, link, label reading "Go to the Runtime Preferences to define it.", centred
      // vertically.
      Composite prefComposite = new Composite(mainComposite, SWT.NONE);
      RowLayout layout = new RowLayout(SWT.HORIZONTAL);
      layout.center = true;
      prefComposite.setLayout(layout);

      new Label(prefComposite, getMessageLabelStyle()).setText("Go to the");
      ImageHyperlink hLink = new ImageHyperlink(prefComposite, SWT.NONE);
      hLink.setFont(hLink.getParent().getFont());
      hLink.setUnderlined(true);
      hLink.setForeground(new HyperlinkSettings(prefComposite.getDisplay()).getActiveForeground());
      hLink.setText("Runtime Preferences");
      hLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(
              Workbenches.getActiveShell(),
              "com.cyderex.ide.ui.preferences.RuntimePreferencePage", null, null);
          // A blank saved path, or a cancelled page, leaves the previous value in place.
          if (prefDialog.open() == Window.OK) {
            String path = MFUIPlugin.getDefault().getPreferenceStore()
                .getString("RUNTIME_TOMCAT_HOME");
            if (!StringUtils.isBlank(path)) {
              tomcatHome = new File(path);
            }
          }
        }
      });
      new Label(prefComposite, getMessageLabelStyle()).setText("to define it.");
      return composite;
    }

    public File getTomcatHome() {
      return tomcatHome;
    }
  }

}
