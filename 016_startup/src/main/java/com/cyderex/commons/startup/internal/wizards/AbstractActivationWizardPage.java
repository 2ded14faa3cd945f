package com.cyderex.commons.startup.internal.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.WRUIStartupImages;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.commons.startup.internal.server.IServerHandler;
import com.cyderex.commons.startup.internal.server.IServerResponse;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * The Class AbstractActivationWizardPage.
 */
public abstract class AbstractActivationWizardPage extends SelectionWizard.Page {

  /** The Constant SERVER_HANDLER. */
  private static final String SERVER_HANDLER = "SERVER_HANDLER";

  /** The Constant CONFIGURATION. */
  public static final String CONFIGURATION = "CONFIGURATION";

  /**
   * Map shared by the wizard pages; the server handler and configuration live here under
   * SERVER_HANDLER and CONFIGURATION. Only the three-argument constructor sets it; with the
   * one-argument one, getValue and setValue throw NullPointerException.
   */
  private Map<String, Object> wizardContext;

  /** The activation description. */
  private String activationDescription;

  /**
   * Instantiates a new activation wizard page.
   * @param newTitle the new title
   * @param description the description
   * @param wizardContext the wizard context
   */
  protected AbstractActivationWizardPage(
      String newTitle, final String description, Map<String, Object> wizardContext) {
    super(newTitle);
    // The title is the page name passed to super.
    setTitle(getName());
    setImageDescriptor(WRUIStartupImages
        .getDescriptor(WRUIStartupImages.Key.LICENSE_WIZBAN));
    setDescription(description);
    setWizardContext(wizardContext);
  }

  /**
   * Instantiates a new activation wizard page.
   * 
   * @param pageName
   *          the page name
   */
  public AbstractActivationWizardPage(final String pageName) {
    super(pageName);
    setPageComplete(false);
  }

  /**
   * Help context id is "com.cyderex.ide.ui." plus the concrete subclass name, e.g.
   * "com.cyderex.ide.ui.ApprovalLicenseWizardPage".
   */
  protected void initHelp(Control ctrl) {
      PlatformUI
          .getWorkbench()
          .getHelpSystem()
          .setHelp(ctrl, new StringBuilder("com.cyderex.ide.ui.")
                  .append(this.getClass().getSimpleName()).toString());
  }

  @Override
  protected void setControl(Control newControl) {
      super.setControl(newControl);
      // Help is attached to the shell, so it covers the whole dialog; newControl must not be null.
      initHelp(newControl.getShell());
  }

  private final void setWizardContext(Map<String, Object> wizardContext) {
    this.wizardContext = wizardContext;
  }

  public final Object getValue(String key) {
    return wizardContext.get(key);
  }

  /**
   * Stores a value in the wizard context.
   * 
   * @param key
   *          the key
   * @param value
   *          the value
   */
  public final void setValue(String key, Object value) {
    wizardContext.put(key, value);
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.startup.commons.wizards.SelectionWizard.Page#updateResult()
   */
  @Override
  protected final boolean updateResult() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.startup.commons.wizards.SelectionWizard.Page#hasChanged(java.lang.String)
   */
  @Override
  public boolean hasChanged(String value) {
    return true;
  }

  /**
   * Sets the server handler.
   * 
   * @param serverHandler
   *          the new server handler
   * @return the i server handler
   */
  protected final IServerHandler<?, ?> setServerHandler(IServerHandler<?, ?> serverHandler) {
    setValue(SERVER_HANDLER, serverHandler);
    return serverHandler;
  }

  /**
   * Gets the server handler.
   * 
   * @return the server handler
   */
  public final IServerHandler<?, ?> getServerHandler() {
    // Returns null when no handler is stored; a non-handler value under this key throws
    // ClassCastException.
    return (IServerHandler<?, ?>) getValue(SERVER_HANDLER);
  }

  /**
   * Gets the configuration.
   * 
   * @return the configuration
   */
  public final Configuration getConfiguration() {
    return (Configuration) getValue(CONFIGURATION);
  }

  /**
   * Gets the activation description.
   * 
   * @return the activation description
   */
  protected String getActivationDescription() {
    return activationDescription;
  }

  /**
   * Sets the activation description.
   * 
   * @param activationDescription
   *          the new activation description
   */
  protected void setActivationDescription(String activationDescription) {
    this.activationDescription = activationDescription;
  }

  /**
   * About to back pressed.
   * 
   * @return true, if successful
   */
  @Override
  public boolean aboutToBackPressed() {
    super.aboutToBackPressed();
    resetMessage();

    return true;
  }

  /**
   * Reset message.
   */
  protected void resetMessage() {
    setErrorMessage(null);
    // A null or empty activation description becomes "", then trimmed.
    String descr = StringUtils.defaultIfEmpty(getActivationDescription(), "").trim();
    setDescription(descr);
  }

  /**
   * Connect.
   * 
   * @param serverHandler
   *          the server handler
   * @param datas
   *          the datas
   * @return true, if successful
   */
  protected final boolean connect(final IServerHandler<?, ?> serverHandler, final Object[] datas) {
    final Configuration conf = getConfiguration();
    final IServerResponse[] serverResponses = new IServerResponse[1];
    try {
      // Not forked, so the request runs in the calling UI thread and serverResponses[0] is already
      // set when run returns; not cancelable. The one-element array lets the anonymous runnable
      // hand back its result.
      getContainer().run(false, false, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) {
          monitor.beginTask("Connecting...", IProgressMonitor.UNKNOWN);
          try {
            serverResponses[0] = serverHandler.sendRequest(conf, datas);
          } finally {
            monitor.done();
          }
        }
      });

      // A missing response counts as failure.
      boolean ok = serverResponses[0] != null ? serverResponses[0].isOk() : false;
      if (ok)
      {
        return true;
      }

      if (serverResponses[0] != null)
      {
        // A non-ok response is thrown so the catch below logs it like any other failure.
        throw new RuntimeException(serverResponses[0].getErrorMessage());
      }
    } catch (Exception e) {
      Logs.logError(e, "Unable to perform activation", WRUIStartupPlugin.getDefault().getBundle());
    }

    // Reached for every failure; serverResponses[0] may still be null here if no response arrived.
    setErrorMessage(WR8CRMServerHandler.getErrorConnectingMessage(serverResponses[0], false));
    return false;
  }
}
