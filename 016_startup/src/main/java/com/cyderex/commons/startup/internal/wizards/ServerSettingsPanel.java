/*
 * Form for the optional local license server URL and the proxy settings, kept in step with the
 * WR8CRMServerHandler held in the wizard page's context. reFillForm copies the handler's values
 * into the widgets, and fillServerHandler writes the widgets back; both do nothing when the
 * context holds no handler. The checkbox listeners enable or disable the dependent fields. The URL
 * field drives a ready flag and asks the wizard container to refresh its buttons.
 */
package com.cyderex.commons.startup.internal.wizards;

import com.google.common.base.Strings;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The Class ServerSettingsPanel.
 */
final class ServerSettingsPanel extends Composite {

  /** The local server url flag. */
  private final boolean fLocalServerUrlFlag;

  /** The use proxy btn. */
  private Button useProxyBtn;

  /** The local server url text. */
  private Text localServerUrlText;

  /** The proxy ip text. */
  private Text proxyIPText;

  /** The proxy port text. */
  private Text proxyPortText;

  /** The use proxy auth btn. */
  private Button useProxyAuthBtn;

  /** The proxy auth user text. */
  private Text proxyAuthUserText;

  /** The proxy auth psw text. */
  private Text proxyAuthPswText;

  /** The wizard page. */
  private AbstractActivationWizardPage wizardPage;

  /** The is ready. */
  private boolean fIsReady;

  /**
   * Instantiates a new server settings panel.
   * 
   * @param parent
   *          the parent
   * @param wizardPage
   *          the wizard page
   * @param localServerUrlFlag
   *          the local server url flag
   */
  public ServerSettingsPanel(Composite parent, AbstractActivationWizardPage wizardPage,
      boolean localServerUrlFlag) {
    // Zero spacing and margins let the panel fill the page edge to edge.
    super(parent, SWT.NONE);
    setFont(parent.getFont());
    // Must be set before initComponents, which reads it to decide whether the URL field exists.
    fLocalServerUrlFlag = localServerUrlFlag;
    this.wizardPage = wizardPage;
    GridLayout gdLayout = new GridLayout();
    gdLayout.horizontalSpacing = 0;
    gdLayout.verticalSpacing = 0;
    gdLayout.marginHeight = 0;
    gdLayout.marginWidth = 0;
    setLayout(gdLayout);
    setLayoutData(new GridData(GridData.FILL_BOTH));
    initComponents(this);
  }

  /**
   * Inits the components.
   * 
   * @param parent
   *          the parent
   */
  private void initComponents(Composite parent) {
    // Two-column grid; the spacer and the proxy warning label each span both columns.
    Group group = DialogUtils.createGroup(parent, "Server", 0);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL_BOTH));

    if (fLocalServerUrlFlag) {
      localServerUrlText = DialogUtils.createStringField(group, "URL:");
      // Empty label spanning both columns, used only as 12 pixels of vertical space under the URL
      // field.
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
          .span(2, 1).hint(-1, 12).applyTo(new Label(group, SWT.NONE));

      // Every edit of the URL recomputes readiness and refreshes the wizard buttons.
      localServerUrlText.addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          updateIsReadyState();
        }
      });
    }

    Label proxyWarningLabel = new Label(group, SWT.NONE);
    proxyWarningLabel.setText("If you are behind a firewall or use a proxy to access web pages, check your proxy settings below.");
    proxyWarningLabel.setFont(parent.getFont());
    proxyWarningLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));

    useProxyBtn = DialogUtils.createCheckBoxField(group, "Use Proxy:");

    proxyIPText = DialogUtils.createStringField(group, "Proxy Address:");

    proxyPortText = DialogUtils.createStringField(group, "Proxy Port:");

    useProxyAuthBtn = DialogUtils.createCheckBoxField(group, "Use Proxy Authentication:");

    proxyAuthUserText = DialogUtils.createStringField(group, "Authentication Username:");

    proxyAuthPswText = DialogUtils.createStringField(group, "Authentication Password:");
    // Masks the typed password with asterisks.
    proxyAuthPswText.setEchoChar('*');

    // Both checkboxes re-run the same enable logic, since the auth fields depend on both.
    useProxyBtn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateProxyFieldStatus();
      }
    });

    useProxyAuthBtn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateProxyFieldStatus();
      }
    });
  }

  /**
   * Update is ready state.
   */
  private void updateIsReadyState() {
    // Ready unless a URL field exists and is empty: with the field, "" gives false and any text
    // gives true; without it, always true.
    fIsReady = true;
    if (localServerUrlText != null) {
      if (Strings.isNullOrEmpty(localServerUrlText.getText())) {
        fIsReady = false;
      }
    }
    // Requires the page to be attached to a wizard with a container.
    wizardPage.getWizard().getContainer().updateButtons();
  }

  /**
   * Update proxy field status.
   */
  private void updateProxyFieldStatus() {
    proxyIPText.setEnabled(useProxyBtn.getSelection());
    proxyPortText.setEnabled(useProxyBtn.getSelection());
    // The auth checkbox must get its enabled state first, because the two lines below read
    // isEnabled.
    useProxyAuthBtn.setEnabled(useProxyBtn.getSelection());
    // E.g. auth checked but proxy unchecked: the auth box is disabled, so the username and
    // password fields are disabled too.
    proxyAuthUserText.setEnabled(useProxyAuthBtn.getSelection() && useProxyAuthBtn.isEnabled());
    proxyAuthPswText.setEnabled(useProxyAuthBtn.getSelection() && useProxyAuthBtn.isEnabled());

    updateIsReadyState();
  }

  /**
   * Fill server handler.
   */
  public void fillServerHandler() {
    WR8CRMServerHandler serverHandler = (WR8CRMServerHandler) wizardPage.getServerHandler();
    // No handler in the context means nothing is copied.
    if (serverHandler == null) {
      return;
    }

    if (localServerUrlText != null) {
      serverHandler.setLocalLicenseServerURL(localServerUrlText.getText());
    } else {
      // Without a URL field the handler's local server URL is cleared to empty text.
      serverHandler.setLocalLicenseServerURL("");
    }
    
    serverHandler.setUseProxy(useProxyBtn.getSelection());
    serverHandler.setProxyIP(proxyIPText.getText());

    try {
      // Text that is not an integer, such as "" or "80a", leaves the handler's existing port
      // unchanged; "8080" sets 8080.
      serverHandler.setProxyPort(Integer.parseInt(proxyPortText.getText()));
    } catch (NumberFormatException nfe) {
      // Do nothing, keep the default
    }

    serverHandler.setAuthenticationEnabled(useProxyAuthBtn.getSelection());
    serverHandler.setUsernameAuthenticator(proxyAuthUserText.getText());
    // The password is copied as entered, whether or not authentication is enabled.
    serverHandler.setPasswordAuthenticator(proxyAuthPswText.getText());
  }

  /**
   * Re fill form.
   */
  public void reFillForm() {
    WR8CRMServerHandler serverHandler = (WR8CRMServerHandler) wizardPage.getServerHandler();
    if (serverHandler == null) {
      return;
    }

    if (localServerUrlText != null) {
      // Only when the form was built with a URL field.
      localServerUrlText.setText(serverHandler.getLocalLicenseServerURL());
    }

    useProxyBtn.setSelection(serverHandler.isUseProxy());
    proxyIPText.setText(serverHandler.getProxyIP());
    // The integer port is shown as text, e.g. 8080 becomes "8080".
    proxyPortText.setText(serverHandler.getProxyPort() + "");
    useProxyAuthBtn.setSelection(serverHandler.isAuthenticationEnabled());
    // These use the auth box's current enabled state, which may still reflect earlier values; the
    // call at the end recomputes every enabled state from the new selections.
    proxyAuthUserText.setEnabled(useProxyAuthBtn.getSelection() && useProxyAuthBtn.isEnabled());
    proxyAuthPswText.setEnabled(useProxyAuthBtn.getSelection() && useProxyAuthBtn.isEnabled());
    proxyAuthUserText.setText(serverHandler.getUsernameAuthenticator());
    proxyAuthPswText.setText(serverHandler.getPasswordAuthenticator());
    // Also recomputes readiness and refreshes the wizard buttons.
    updateProxyFieldStatus();
  }

  /**
   * Checks if is ready.
   * 
   * @return true, if is ready
   */
  public boolean isReady() {
    // False until the first readiness update, which runs on a URL edit or when proxy field states
    // change, including at the end of reFillForm.
    return fIsReady;
  }
}
