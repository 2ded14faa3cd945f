/*
 * Shows two read-only license texts, each with its own Accept checkbox, and marks the page
 * complete only when both boxes are checked. The text files are picked by the configured license
 * type each time the page becomes visible. activate places the master server handler in the shared
 * wizard context and then either switches to online mode (manual) or sends an Activation request
 * (automatic) before starting the engine. If the wizard closes without Finish, the working mode is
 * reset.
 */
package com.cyderex.commons.startup.internal.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.server.IServerHandler;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;
import com.cyderex.services.licensing.client.LicenseType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page showing the license texts, each of which must be accepted before activation.
 */
final class ApprovalLicenseWizardPage extends AbstractActivationWizardPage {
  /**
   * Checked for null in the constructor; queried in activate for the handler that is stored and
   * passed to the engine.
   */
  private final IMasterServerHandlerProvider fMasterServerHandlerProvider;
  private Text firstLicenseText;
  private Button firstAcceptButton;
  private Text secondLicenseText;
  private Button secondAcceptButton;
  /**
   * Set only in finishPressed; wizardClosed reads it to tell Finish from any other way of closing.
   */
  private boolean success;

  protected ApprovalLicenseWizardPage(Map<String, Object> wizardContext,
      IMasterServerHandlerProvider masterServerHandlerProvider) {
    super("License", "License must be reviewed and accepted before the software can be activated.",
        wizardContext);
    fMasterServerHandlerProvider = Preconditions.checkNotNull(masterServerHandlerProvider);
  }

  /**
   * Both checkboxes share this listener, and a default selection is sent to the same status
   * update.
   */
  private final SelectionListener fSelectionListener = new SelectionListener() {

    @Override
    public void widgetSelected(SelectionEvent e) {
      ApprovalLicenseWizardPage.this.updateStatus();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
      this.widgetSelected(e);
    }
  };

  private void updateStatus() {
    try {
      // If a checkbox has not been created yet, the resulting exception is logged, not thrown, and
      // completeness is left unchanged.
      setPageComplete(firstAcceptButton.getSelection() && secondAcceptButton.getSelection());
    } catch (Exception exception) {
      Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
    }
  }

  @Override
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);

    Composite mainPanel = new Composite(parent, SWT.NONE);
    mainPanel.setFont(mainPanel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
        .applyTo(mainPanel);
    GridLayoutFactory.swtDefaults().spacing(0, 0).applyTo(mainPanel);

    firstLicenseText = createText(mainPanel);
    // The first text takes all spare height. The second has a fixed 60-pixel height hint and a
    // 12-pixel top indent.
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
        .hint(-1, -1).applyTo(firstLicenseText);

    firstAcceptButton = createButton(mainPanel, fSelectionListener);

    secondLicenseText = createText(mainPanel);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
        .hint(-1, 60).indent(0, 12).applyTo(secondLicenseText);

    secondAcceptButton = createButton(mainPanel, fSelectionListener);

    // Starts incomplete so the wizard cannot finish until both licenses are accepted.
    setPageComplete(false);
    setErrorMessage(null);
    setMessage(null);
    // The superclass override also attaches the help context to the panel's shell.
    setControl(mainPanel);
  }

  private static Button createButton(Composite mainPanel,
      SelectionListener selectionListener) {
    Button btn = new Button(mainPanel, SWT.CHECK);
    btn.setText("Accept");
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
        .indent(0, 2).applyTo(btn);
    btn.addSelectionListener(selectionListener);
    return btn;
  }

  private static Text createText(Composite mainPanel) {
    Text text = new Text(mainPanel, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
    text.setEditable(false);
    // A read-only Text would otherwise look greyed out; white keeps the license readable.
    text.setBackground(Displays.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    return text;
  }

  @Override
  public void finishPressed() {
    super.finishPressed();
    success = true;
  }

  @Override
  public void wizardClosed() {
    super.wizardClosed();
    // Cancel or any close without Finish puts the working mode back through PropertyHelper.
    if (success == false) {
      PropertyHelper.INSTANCE.resetWorkingMode();
    }
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      // The texts are reloaded on every show, so a license type changed on an earlier page is
      // reflected here.
      LicenseType licenseType = getConfiguration().getLicenseType();
      String fileName1 = null;
      String fileName2 = null;
      if (LicenseType.COMMERCIAL == licenseType) {
        fileName1 = "license_commercial.1.txt";
        fileName2 = "license_commercial.2.txt";
      } else if (LicenseType.ACADEMIC == licenseType) {
        fileName1 = "license_academic.1.txt";
        fileName2 = "license_academic.2.txt";
      } else {
        // Any other type, including null, stops the page from showing.
        throw new RuntimeException("Invalid license type " + licenseType);
      }

      String txt1 = read(fileName1);
      String txt2 = read(fileName2);
      firstLicenseText.setText(txt1);
      secondLicenseText.setText(txt2);
    }
    super.setVisible(visible);
  }

  private static String read(String fileName) {
    try {
      // Looks in the "licenses" folder under the plugin bundle's directory.
      File dir = new File(Bundles.getDirectory(WRUIStartupPlugin.getDefault().getBundle()), "licenses");
      return FileUtils.readFileToString(new File(dir, fileName));
    } catch (IOException e) {
      e.printStackTrace();
      Logs.logWarning(e, WRUIStartupPlugin.getDefault().getBundle());
      // On a read failure the stack trace is returned and shown in place of the license text, so
      // the page still opens.
      return Throwables.getStackTraceAsString(e);
    }
  }

  /**
   * Activate.
   * @param manualActivation  manual activation or automatic activation
   *
   * @return true, if successful
   */
  public boolean activate(boolean manualActivation) {
    // The provider must return a WR8CRMServerHandler; any other handler type fails with
    // ClassCastException here.
    WR8CRMServerHandler masterServerHandler = (WR8CRMServerHandler) fMasterServerHandlerProvider.getMasterServerHandler();
    Preconditions.checkNotNull(masterServerHandler);
    
    // A handler already stored in the context by an earlier page is kept. The engine below still
    // gets the master handler.
    if (getServerHandler() == null) {
      setServerHandler(masterServerHandler);
    }

    // Manual activation makes no server call here; it only switches to OnlineServer when the
    // configuration needs the internet. Automatic activation sends the Activation request, and a
    // failure returns false before the engine starts.
    if (manualActivation)
    {
      if (getConfiguration().requireInternetConnection()) {
        getConfiguration().applyWorkingMode(PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.OnlineServer));
      }
    }
    else if (!connect())
    {
      return false;
    }

    Engine.startWorking(getConfiguration(), masterServerHandler);

    return true;
  }

  /**
   * Connect.
   * 
   * @return true, if successful
   */
  private final boolean connect() {
    // Clears any earlier error and restores the page description before the new attempt.
    resetMessage();

    final IServerHandler<?, ?> serverHandler = getServerHandler();

    final Object[] data = DATA;
    return connect(serverHandler, data);
  }


  /**
   * One shared array holding only the Activation request, used for every automatic connect.
   */
  private static final Object[] DATA = new Object[]{WR8CRMServerHandler.Request.Activation};

  /**
   * Provides the master server handler used for activation.
   */
  public interface IMasterServerHandlerProvider {
    IServerHandler<?, ?> getMasterServerHandler();
  }
}
