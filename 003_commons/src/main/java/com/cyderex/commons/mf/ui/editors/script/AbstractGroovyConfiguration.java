/*
 * Gives Groovy script editors a browser-based popup for content-assist proposal details and
 * Java-style double-click selection. The popup first appears unfocused with a hint. When the user
 * focuses it, its presenter creator builds a focusable control through the same factory method.
 * Links clicked in the popup either load in place or go to an external browser. A plain text
 * control is used when the platform has no browser widget.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jdt.internal.ui.actions.OpenBrowserUtil;
import org.eclipse.jdt.internal.ui.text.java.JavaDoubleClickSelector;
import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Shell;

abstract class AbstractGroovyConfiguration extends TextConfiguration {
	private ITextDoubleClickStrategy fJavaDoubleClickSelector;
	
	public AbstractGroovyConfiguration(IProposalProvider proposalProvider) {
		super(proposalProvider);
	}
	
	protected IInformationControlCreator getAssistantInformationControlCreator(ISourceViewer sourceViewer) {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return createAssistantInformationControl(parent, false);
			}
		};
	}
	
	/**
	 * True builds the focusable control; false builds the hint-bearing one, whose anonymous
	 * subclass calls back here with true when it is promoted.
	 */
	private IInformationControl createAssistantInformationControl(Shell parent, boolean isFocusControl) {
		if (BrowserInformationControl.isAvailable(parent)) {
			final BrowserInformationControl control;
			if (isFocusControl)
				control= new BrowserInformationControl(parent, null, true);
			else
				control= new BrowserInformationControl(parent, null, "Press 'Tab' from proposal table or click for focus") { //$NON-NLS-1$

					@Override
					public IInformationControlCreator getInformationPresenterControlCreator() {
						return new IInformationControlCreator() {
							public IInformationControl createInformationControl(Shell parent) {
								return createAssistantInformationControl(parent, true);
							}
						};
					}
			};
			
			control.addLocationListener(new LocationAdapter() {
				public void changing(LocationEvent event) {
					// Each navigation is cancelled first, and only locations starting with
					// "eclipse-" or "about:" render inside the popup. Any other link closes the
					// popup and opens in a browser, and a malformed URL is only logged.
					event.doit= false;
					if ( event.location.startsWith("eclipse-") || event.location.startsWith("about:")) { //$NON-NLS-1$ //$NON-NLS-2$
						event.doit= true;
					} else {
						control.notifyDelayedInputChange(null);
						control.dispose();
						try {
							OpenBrowserUtil.open(new URL(event.location), event.display);
						} catch (MalformedURLException ex) {
							Logs.logError(ex, null, MFUIPlugin.getDefault().getBundle());
						}
					}
				}
			});
			return control;
			
		} else {
			return new DefaultInformationControl(parent, false);
		}
	}
	
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		// Created on first request and then shared by all content types of this configuration.
		if (fJavaDoubleClickSelector == null)
			fJavaDoubleClickSelector= new JavaDoubleClickSelector();
		return fJavaDoubleClickSelector;
	}
}
