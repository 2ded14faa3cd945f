/*
 * Shows text from a supplier in an SWT link and reacts to clicks on it. It reads nothing from the
 * configuration and never writes an attribute. doBind wraps a click handler so that every plain
 * click also updates the dialog. The default handler opens the clicked link target in the
 * workbench's external browser.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public final class LinkLaunchBinding<T extends ILaunchAttributeProvider> extends
		WidgetLaunchBinding<T> {

	private final Link link;

	/**
	 * The caller's handler; doBind fills it with the browser-opening default when none was set.
	 */
	private SelectionListener selectionListener;

	private Supplier<String> textSupplier;

	/**
	 * The wrapper actually registered on the link, kept so a later doBind can remove it.
	 */
	private SelectionListener listener;

	LinkLaunchBinding(Link link, T attr, ILaunchConfigurationTab2 tab) {
		super(attr, tab);
		this.link = link;
	}

	public LinkLaunchBinding<T> selectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
		return this;
	}

	public LinkLaunchBinding<T> textSupplier(Supplier<String> textSupplier) {
		this.textSupplier = textSupplier;
		return this;
	}

	@Override
	void doBind(final ILaunchConfigurationTab2 tab) {

		Preconditions.checkNotNull(link);
		Preconditions.checkNotNull(getAttribute());
		Preconditions.checkNotNull(textSupplier);

		Preconditions.checkNotNull(textSupplier);

		if (listener != null) {
			link.removeSelectionListener(listener);
		}

		if (selectionListener == null) {
			// Sets the field through the fluent setter, so the default persists across later
			// doBind calls.
			selectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					IWorkbenchBrowserSupport support = PlatformUI
							.getWorkbench().getBrowserSupport();
					try {
						IWebBrowser browser = support.getExternalBrowser();
						// e.text is the clicked anchor's target; a malformed URL or a browser
						// failure ends in the catch below.
						browser.openURL(new URL(e.text));
					} catch (Exception e1) {
						// Do Nothing
					}
				}

			});
		}

		listener = new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				selectionListener.widgetDefaultSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionListener.widgetSelected(e);
				// Only plain selection refreshes the dialog; default selection is passed through
				// without an update.
				tab.updateLaunchConfigurationDialog();
			}
		};
		link.addSelectionListener(listener);
	}

	void initializeFrom(ILaunchConfiguration conf) throws CoreException {
		// Refreshes from the supplier on every initialization, with null shown as empty; the
		// configuration itself is not read.
		link.setText(Strings.nullToEmpty(textSupplier.get()));
	}

	void performApply(ILaunchConfigurationWorkingCopy conf) {
		// NOP
	}

	void applyDefaultValue(IWidgetLaunchBindingDefaultValue defValue,
			ILaunchConfigurationWorkingCopy conf,
			ILaunchAttributeProviderContext context,
			ILaunchAttributeProvider attribute) {
		// NOP
	}

	void invokeEnabler(ILaunchConfigurationWorkingCopy conf) {
		this.link.setEnabled(getEnabler().isEnabled(conf, this));
	}
}
