/*
 * Builds a dialog that embeds an SWT Browser, can load a URL, and can show the browser's status
 * text in a label below it. The builder collects the parent shell, title, size, URL and status-bar
 * flag. Title and size go into a DialogConfiguration builder. build() passes the whole builder to
 * the BrowserDialog constructor, which reads its fields once. A shell must be set before build().
 */
package com.cyderex.commons.eclipse.ui.browsers;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;

import javax.annotation.Nullable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class BrowserDialogBuilder {

	private final DialogConfiguration.Builder configBuilder;
	private Shell shell;
	private String url;
	private boolean showStatusBar = true;
	
	public BrowserDialogBuilder() {
		// buttons() with no ids replaces the default OK/Cancel list with an empty one, so the
		// configuration holds no button ids.
		configBuilder = new DialogConfiguration.Builder().buttons();
	}
	
	public BrowserDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}
	
	public BrowserDialogBuilder title(String title) {
		configBuilder.dialogTitle(title);
		return this;
	}
	
	public BrowserDialogBuilder size(@Nullable Point size) {
		configBuilder.size(size);
		return this;
	}

	public BrowserDialogBuilder url(@Nullable String url) {
		this.url = url;
		return this;
	}

	public BrowserDialogBuilder showStatusBar(boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
		return this;
	}

	/**
	 * Throws NullPointerException if shell() was never called; title, size and URL may stay null.
	 */
	public Dialog build() {
		Preconditions.checkNotNull(shell);
		return new BrowserDialog(this);
	}

	static final class BrowserDialog extends CommonDialog {

		private final String url;
		private boolean showStatusBar = true;

		public BrowserDialog(BrowserDialogBuilder builder) {
			super(builder.shell, builder.configBuilder.build());
			// Replaces the shell style set by the superclass with a resizable window that has
			// title, close, minimise and maximise controls.
			setShellStyle(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.TITLE | SWT.RESIZE);
			url = builder.url;
			showStatusBar = builder.showStatusBar;
		}
		
		@Override
		protected Control createContents(Composite parent) {
			Browser browser = new Browser(parent, SWT.BORDER);
			// Closes the dialog when the loaded page asks for its window to be closed.
			browser.addCloseWindowListener(new CloseWindowListener() {
				@Override
				public void close(WindowEvent event) {
					BrowserDialog.this.close();
				}
			});
			GridDataFactory.fillDefaults().grab(true,  true).applyTo(browser);
			if (showStatusBar) {
				final Label status = new Label(parent, SWT.NONE);
				// The label fills the width but not the height, is indented 5 pixels and has a
				// height hint of 18 pixels.
				GridDataFactory.fillDefaults().grab(true, false).indent(5, 0).hint(SWT.DEFAULT, 18).applyTo(status);
				browser.addStatusTextListener(new StatusTextListener() {
					@Override
					public void changed(StatusTextEvent event) {
						status.setText(event.text);
					}
				});
			}
			// With a null URL the browser stays empty.
			if (url != null) {
				browser.setUrl(url);
			}
			return browser;
		}
	}
}
