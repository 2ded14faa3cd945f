/*
 * A UI job that, when a stored preference allows, sends usage statistics, looks for updates and
 * asks the user whether to start the install wizard. The dialog offers Yes and No, a "Don't ask
 * again" toggle and a release-notes link. searchForUpdates runs these steps in order and returns
 * early at each gate: preference off, no engine configuration, empty update information, or update
 * permission refused. The toggle is written back to the same preference key, so ticking it stops
 * later runs at the first gate.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.update.UpdateHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

/*
 * Questa classe si occupa di controllare la presenza di aggiornamenti di
 * CydeRex.
 */
public final class UpdateJob extends UIJob {

    public UpdateJob() {
        super("Updating CydeRex ");
    }
    
    protected void searchForUpdates(Display display) throws Throwable {
        Shell shell = display.getActiveShell();

        IPreferenceStore uiStore = WRUIPlugin.getDefault().getPreferenceStore();
        // This flag both gates the whole check and, further down, is rewritten from the dialog's
        // toggle, so one key records the user's choice.
        boolean askForUpdates = uiStore.getBoolean("SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG");
        if (!askForUpdates) {
            return;
        }

        //prima di controllare gli updates fa la send usage statistics
        try {
	        // Statistics go out before the engine and update checks, so they are sent even when no
	        // configuration exists or nothing new is found.
	        UsageStatisticsManager.sendUsageStatistics();

	        // non cerco aggiornamenti se l'engine e not defined
	        if (Engine.getCurrentConfiguration() == null) {
	            return;
	        }
	
	        UpdateHelper.UpdateInfo updateInfo = UpdateHelper.searchForUpdates();
	        if (updateInfo.empty){
	            return;
	        }
	        
	        // Check permission to install update
            if (!WRUIStartupPlugin.testCanUpdate(shell)) {
                return;
            }
            String[] yesNoButtons = new String[] {
                    IDialogConstants.YES_LABEL,
                    IDialogConstants.NO_LABEL
            };
        	// The anonymous subclass exists only to add the release-notes link below the message.
        	MessageDialogWithToggle dialog = new MessageDialogWithToggle(shell,
        	        "CydeRex Updates",
        	        null,
        	        "New updates are available. Do you want to review and install them now?",
        	        MessageDialog.QUESTION,
        	        yesNoButtons,
        	        0, //default selected Yes
        	        "Don't ask again",
        	        !askForUpdates) {
        	    protected org.eclipse.swt.widgets.Control createMessageArea(org.eclipse.swt.widgets.Composite composite) {
        	        Control msgArea = super.createMessageArea(composite);
        	        // The blank label fills the icon column of the new grid row, so the link lands
        	        // in the column under the message text.
        	        Label emptyLabel = new Label(composite, SWT.NONE);
        	        emptyLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING));
        	        Hyperlink releaseNotesLink = new Hyperlink(composite, SWT.NONE);
        	        releaseNotesLink.setText("Release Notes");
        	        releaseNotesLink.setUnderlined(true);
        	        HyperlinkSettings settings = new HyperlinkSettings(composite.getDisplay());
        	        releaseNotesLink.setForeground(settings.getActiveForeground());
        	        GridData layoutData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);
        	        // 300 horizontal dialog units are turned into pixels from the dialog font, so
        	        // the link width scales with that font.
        	        layoutData.widthHint = convertHorizontalDLUsToPixels(300);
        	        releaseNotesLink.setLayoutData(layoutData);
        	        releaseNotesLink.addHyperlinkListener(new HyperlinkAdapter() {
        	            /**
        	             * Opens a browser with release notes when the link is clicked
        	             */
        	            public void linkActivated(HyperlinkEvent e) {
        	                IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
        	                try {
            	                IWebBrowser browser = browserSupport.getExternalBrowser();
            	                String updateURL = Platform.getProduct().getProperty("updateUrl");
            	                // The updateUrl product property is rewritten by text replacement:
            	                // a value ending in /update/site.xml becomes the same base ending
            	                // in /ReleaseNotes.html. A value without that text is opened
            	                // unchanged.
            	                String releaseNotesURL = StringUtils.replace(updateURL, "/update/site.xml", "/ReleaseNotes.html");
            	                // A malformed address or a browser that cannot start is dropped,
            	                // so the click then has no effect.
            	                browser.openURL(new URL(releaseNotesURL));
        	                } catch (MalformedURLException e2) {
        	                } catch (PartInitException e1) {
        	                }
        	            }
        	        });
        	        return msgArea;
        	    }
        	};
            // open blocks until the dialog closes and returns the id of the pressed button.
            int result = dialog.open();
            // A ticked toggle means "Don't ask again" and is stored as false. This happens for
            // every outcome, including closing the dialog.
            askForUpdates = !dialog.getToggleState();
            uiStore.setValue("SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG", askForUpdates);
            switch (result) {
                // IDialogConstants.YES_ID is the id the toggle dialog gives the Yes label. No
                // or closing the dialog installs nothing.
                case IDialogConstants.YES_ID: {
                    /* Scarica la nuova versione del plugin. */
                    UpdateHelper.runInstallWizard(updateInfo, shell);
                    break;
                }
            }
        } catch (Throwable e) {
	        //errore durante il check degli aggiornamenti => non li mostro e basta
	    }
    }

    public IStatus runInUIThread(IProgressMonitor monitor) {
        try {
            Display display = this.getDisplay();
            searchForUpdates(display);
        } catch (Throwable e) {
            // Cerca solo di arrivare alla fine e niente altro.
        }
        // This OK status is returned whether or not the search threw.
        return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
    }
}
