package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * SWT Browser dialog. <br>
 * <br>
 * Create and open an SWT Browser dialog easily with desired content. Examples:
 * 
 * <pre>
 * BrowserDialog.openBrowserDialog(shell, &quot;http://www.example.example&quot;, 500, 300);
 * BrowserDialog.openBrowserDialog(shell, &quot;http://site.example&quot;, 500, 300, &quot;My site&quot;, true);
 * </pre> <br>
 */
@SuppressWarnings("restriction")
public class BrowserDialog extends Dialog {

	private final String url;
	private final boolean showStatusBar;
	private final String title;

	/**
	 * Create a new Browser dialog.
	 * @param shell
	 * @param url
	 * @param title
	 * @param showStatusBar
	 */
	private BrowserDialog(final Shell shell, final String url,
			final String title, final boolean showStatusBar) {
		super(shell);

		// This code allow the Dialog to be resizeable (comment to make the
		// dialog fixed size)
		setShellStyle(SWT.RESIZE | SWT.MIN | SWT.MAX | SWT.TITLE);

		this.url = url;
		this.showStatusBar = showStatusBar;
		// A null title becomes empty, since Shell.setText rejects null.
		this.title = StringUtils.defaultString(title);
	}

	@Override
	protected Control createContents(final Composite parent) {

		final Browser mBrowser = new Browser(parent, SWT.BORDER);
		// When the page closes its window, the dialog closes too. Errors are logged so they do not
		// escape the browser callback.
		mBrowser.addCloseWindowListener(new CloseWindowListener() {
			@Override
			public void close(final WindowEvent event) {
				try {
					BrowserDialog.this.close();
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIStartupPlugin.getDefault()
							.getBundle());
				}
			}
		});

		// This code allow the Browser to be vertically and horizontally
		// resizeable (comment to make the dialog fixed size)
		if ((parent.getLayout() instanceof GridLayout)) {
			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			gd.verticalAlignment = GridData.FILL;

			mBrowser.setLayoutData(gd);
		}

		if (showStatusBar) {
			final Label status = new Label(parent, SWT.NONE);

			// This code allow the Status bar Label to be horizontally resizeable
			// (comment to make the dialog fixed size)
			if ((parent.getLayout() instanceof GridLayout)) {
				GridData gd = new GridData();
				gd.grabExcessHorizontalSpace = true;
				gd.grabExcessVerticalSpace = false;
				gd.horizontalAlignment = GridData.FILL;
				gd.verticalAlignment = GridData.FILL;
				gd.horizontalIndent = 5;
				gd.heightHint = 18;

				status.setLayoutData(gd);
			}

			mBrowser.addStatusTextListener(new StatusTextListener() {
				@Override
				public void changed(final StatusTextEvent event) {
					status.setText(event.text);
				}
			});
		}

		getShell().setText(title);

		// With a null url the browser stays blank.
		if (url != null) {
			mBrowser.setUrl(url);
		}

		return mBrowser;
	}

	/**
	 * Show the Browser Dialog with the Web Site specified.
	 * @param shell
	 * @param url
	 * @param width
	 * @param height
	 */
	public static final void openBrowserDialog(final Shell shell,
			final String url, final int width, final int height) {
		// The url also serves as the title, and no status bar is shown.
		BrowserDialog.openBrowserDialog(shell, url, width, height, url, false);
	}

	/**
	 * Show the Browser Dialog with the Web Site specified.
	 * 
	 * @param shell
	 * @param url
	 * @param width
	 * @param height
	 * @param title
	 * @param showStatusBar
	 */
	public static final void openBrowserDialog(final Shell shell,
			final String url, final int width, final int height,
			final String title, final boolean showStatusBar) {
		// The anonymous subclass sets the pixel size in configureShell, which runs while the shell
		// is created, before it appears. open blocks until the dialog closes, since Dialog blocks
		// on open by default.
		new BrowserDialog(shell, url, title, showStatusBar) {
			@Override
			public void configureShell(final Shell shell) {
				super.configureShell(shell);
				shell.setSize(width, height);
			}
		}.open();
	}

}
