/*
 * Shows license details in a titled, resizable dialog with a single OK button. While building the
 * dialog area it makes sure the Engine has a current configuration, restarting it if none is
 * loaded. It reads the serial from the credentials file and lists the serial and the expiration as
 * read-only rows in a two-column grid. A hyperlink below the rows opens the configuration's
 * license URL in the workbench's external browser, and does nothing when there is no configuration
 * or URL.
 */
package com.cyderex.commons.startup.internal.dialogs;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupImages;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.data.CredentialsFile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class LicenseDialog  extends TitleAreaDialog {

    /**
     * The locale is fixed to US so the month abbreviation stays English whatever the user's
     * locale; FastDateFormat is thread-safe, so one static instance is shared.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(
            "MMM dd yyyy",
            Locale.US);

    public LicenseDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    @Override
    protected void configureShell(Shell shell) {
    	super.configureShell(shell);
    	shell.setText("License");
    }
    
    @Override
    protected Control createContents(Composite parent) {
    	// Title, image and message are set after super.createContents because the title area
    	// widgets exist only once the contents have been created.
    	Control contents = super.createContents(parent);
    	setTitle("License Information");
		setTitleImage(WRUIStartupImages.get(WRUIStartupImages.Key.LICENSE_WIZBAN));
        setMessage("CydeRex "+WRUIStartupPlugin.EDITION_ID.label+" License Activation");
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
    	final Control dialogArea = super.createDialogArea(parent);
        // With no loaded configuration the engine is restarted once and read again. The result can
        // still be null, which is shown below as "Not activated".
        if (Engine.getCurrentConfiguration() == null) {
            Engine.restart();
        }
        final Configuration config = Engine.getCurrentConfiguration();
        String serial = "";
        // Any failure while reading the credentials, errors included, falls back to an empty
        // serial, which is displayed as "Unknown".
        try {
            CredentialsInfo credentialInfo = new CredentialsFile().getCredentialsInfo();
            serial = credentialInfo.serial;
        } catch (Throwable e) {
        	serial = "";
        }
        
        Composite infoComp = new Composite((Composite)dialogArea, SWT.NONE);
        infoComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 30;
        gridLayout.marginHeight = 5;
        infoComp.setLayout(gridLayout);

        // defaultIfEmpty also covers a null serial, so the row never shows an empty or "null"
        // value.
        addInformationRow(infoComp, "Serial:", StringUtils.defaultIfEmpty(serial, "Unknown"));
        if (config == null) {
            addInformationRow(infoComp, "Expiration Date:", "Not activated");
        } else {
	        Date expirationDate = config.getExpirationDate();
	        if (expirationDate != null) {
	            addInformationRow(
	            		infoComp,
	            		"Expiration Date:",
	                    DATE_FORMAT.format(expirationDate) +
	                    " (" +
	                    Math.max(config.getDaysLeft(), 0L) +
	                    " days left)");
	        } else {
	            // A configuration without an expiration date is shown as unlimited.
	            addInformationRow(infoComp, "Expiration Date:", "Unlimited");
	        }
        }

        Hyperlink link = new Hyperlink(infoComp, SWT.NONE);
        link.setText("Show License");
        link.setUnderlined(true);
        HyperlinkSettings linkSettings = new HyperlinkSettings(infoComp.getDisplay());
        link.setForeground(linkSettings.getActiveForeground());
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // The link spans both grid columns, so it sits on its own row under the information rows.
        gd.horizontalSpan = 2;
        link.setLayoutData(gd);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // config is the final local captured above and may be null; showLicense then does
                // nothing.
                showLicense(config);
            }
        });
        
        //helps
        PlatformUI.getWorkbench().getHelpSystem().setHelp(
        	    dialogArea, "com.cyderex.ide.ui."+getClass().getSimpleName());
        return dialogArea;
    }

    /**
     * Fills one grid row with a label in the first column and a read-only bordered text in the
     * second, so the value can be selected but not edited.
     */
    private void addInformationRow(Composite parent, String label, String text) {
        Label infoLabel = new Label(parent, SWT.LEFT);
        infoLabel.setText(label);
        infoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        Text infoText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        infoText.setText(text);
        infoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    private void showLicense(Configuration config) {
        if (config == null) {
            return;
        }
        String licenseURL = config.getLicenseURL();
        openLink(licenseURL);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK is offered, because the dialog is informational.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
    
    private void openLink(String href) {
        if (href == null) {
            return;
        }
        if (href.startsWith("file:")) {
            href = href.substring("file:".length());
            while (href.startsWith("/")) {
                href = href.substring(1);
            }
            href = "file:///" + href;
        }
        IWorkbenchBrowserSupport support =
        	PlatformUI.getWorkbench().getBrowserSupport();
        try {

            IWebBrowser browser = support.getExternalBrowser();
            // Only spaces are encoded, as %20, before the URL is built. A malformed URL or a
            // browser that fails to open is ignored, so clicking the link then has no visible
            // effect.
            browser.openURL(new URL(StringUtils.replace(href, " ", "%20")));
        } catch (MalformedURLException e) {
        } catch (PartInitException e) {
        }
    }
}
