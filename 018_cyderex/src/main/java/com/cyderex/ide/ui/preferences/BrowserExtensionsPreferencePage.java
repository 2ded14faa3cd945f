/*
 * Preference page for the browser-control port range. `createContents` builds a three-column row
 * (caption, status icon, text field) and a link opened in the external browser. Each text change
 * re-runs validation, which sets the error icon and tooltip and toggles page validity. `performOk`
 * stores the parsed range as "min-max" in the MFUIPlugin store and restarts the browser-control
 * manager when its port is not inside the new range. Values are read and written through
 * MFUIPlugin directly, not through the store set in `init`.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.base.Range;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;

import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class BrowserExtensionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Null until `createContents` runs; every method that uses it checks for null first.
	 */
	private Text browserControlPortText;

	/**
	 * Shows the no-error or error image, with the error text as its tooltip.
	 */
	private Label browserControlPortStatusLabel;

	public BrowserExtensionsPreferencePage() {
		super();
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {

		Composite composite = new Composite(parent, SWT.LEFT);
		GridLayout compositeLayout = new GridLayout(1, false);
		compositeLayout.marginWidth = 0;
		compositeLayout.marginHeight = 0;
		composite.setLayout(compositeLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));

		// browser control

		Composite browserControlComposite = new Composite(composite, SWT.NONE);
		browserControlComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Three columns hold the caption, the status icon and the text field, with no spacing
		// between them.
		GridLayout browserControlCompositeLayout = new GridLayout(3, false);
		browserControlCompositeLayout.horizontalSpacing = 0;
		browserControlComposite.setLayout(browserControlCompositeLayout);

		// --- first line

		DialogUtils.createLabel(browserControlComposite, "Port range: ", SWT.NONE);

		// The label is created before the text field, so validation triggered by the first
		// `setText` already has a target.
		browserControlPortStatusLabel = DialogUtils.createLabel(browserControlComposite, "", SWT.NONE);
		setBrowserControlPortErrorStatus(null);

		browserControlPortText = DialogUtils.createText(browserControlComposite);
		browserControlPortText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The listener is attached before the stored value is set, so loading the value also
		// validates it.
		browserControlPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateByBrowserControlPortText();
			}
		});
		browserControlPortText.setText(MFUIPlugin.getDefault().getPreferenceStore().getString("RUNTIME_BROWSER_INTEGRATION_PORT_RANGE"));
		validateByBrowserControlPortText();

		// --- second line

		Link browserControlInstallLink = new Link(browserControlComposite, SWT.NONE);
		browserControlInstallLink.setText("<a href=\"http://downloads.vendor.example/browsercontrol\">Install browser plugin</a>");
		GridData gd = new GridData();
		// Spanning all three columns puts the link alone on the second row.
		gd.horizontalSpan = 3;
		browserControlInstallLink.setLayoutData(gd);
		browserControlInstallLink.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
				try {
					IWebBrowser browser = support.getExternalBrowser();
					// For a Link selection, `e.text` is the anchor's href. Open failures are
					// ignored.
					browser.openURL(new URL(e.text));
				} catch (Exception e2) {
					// do nothing
				}
			}
		});

		// --
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return new Composite(composite, SWT.NONE);
	}

	/** Set the error status message (if the message is null it is ok). */
	protected final void setBrowserControlPortErrorStatus(final String msg) {
		// The guard covers calls made before the label exists or after the page is disposed.
		if (browserControlPortStatusLabel == null || browserControlPortStatusLabel.isDisposed()) {
			return;
		}
		Image image = (msg == null) ? MFImages.get(MFImages.Key.NO_ERROR_OVR) : MFImages.get(MFImages.Key.ERROR_OVR);
		// An empty message gives no tooltip, but the image is still the error one, since only null
		// selects the no-error image.
		browserControlPortStatusLabel.setToolTipText(StringUtils.defaultIfEmpty(msg, null));
		browserControlPortStatusLabel.setImage(image);
		browserControlPortStatusLabel.update();
	}

	/** Retrieve the currently defined port range (or null if it is not valid). */
	private Range<Integer> getCurrentRange() {
		try {
			if (browserControlPortText == null) {
				return null;
			}
			// Parsing is delegated to the manager; any exception or error becomes null, which
			// means invalid.
			return BrowserControlManager.computePortRange(browserControlPortText.getText().trim());
		} catch (Throwable e) {
			return null;
		}
	}

	/** Validation about browser control port textfield. */
	private void validateByBrowserControlPortText() {
		try {
			if (browserControlPortText == null) {
				return;
			}
			setBrowserControlPortErrorStatus(null);
			Range<Integer> range = getCurrentRange();
			Integer currentPort = BrowserControlManager.INSTANCE.getCurrentPort();
			// The error icon appears only while the integration is running with a port, but
			// validity below follows the range alone. For example, "abc" with integration stopped
			// shows no error icon, yet the page is invalid.
			if (!BrowserControlManager.INSTANCE.isRunning() || currentPort == null) {
				MFUIDebug.BROWSER_INTEGRATION.debug("Browser integration is not running");
			} else {
				// check port range validity
				if (range == null) {
					setBrowserControlPortErrorStatus("Choose a range from 1 to 65535");
				}
			}
			setValid(range != null);
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}

	/*
	 * Implementation of IPreferencePage / IPreferencePage2
	 */

	/**
	 * @see IPreferencePage#performOk()
	 */
	public boolean performOk() {
		if (browserControlPortText != null) {
			Range<Integer> range = getCurrentRange();
			if (range != null) {
				// For example, a range 4480 to 4489 is stored as "4480-4489".
				String newValue = range.min + "-" + range.max;
				MFUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_BROWSER_INTEGRATION_PORT_RANGE", newValue);

				Integer currentPort = BrowserControlManager.INSTANCE.getCurrentPort();
				// The manager restarts if it is stopped, has no port, or its port lies outside the
				// range. For example, port 5000 with range 4480-4489 triggers a restart.
				if (!BrowserControlManager.INSTANCE.isRunning() || currentPort == null || currentPort < range.min || currentPort > range.max) {
					BrowserControlManager.INSTANCE.restart();
				}
			}
		}
		return true;
	}

	public void performApply() {
		// Apply follows the same save-and-restart path as OK.
		performOk();
	}

	/**
	 * @see IPreferencePage#performDefaults()
	 */
	public void performDefaults() {
		if (browserControlPortText != null) {
			// The modify listener already validates here; the explicit call repeats it.
			browserControlPortText.setText("4480-4489");
			validateByBrowserControlPortText();
		}
	}

	/*
	 * Implementation of IWorkbenchPreferencePage
	 */

	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
	}
}
