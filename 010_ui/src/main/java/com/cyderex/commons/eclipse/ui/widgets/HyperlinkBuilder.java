package com.cyderex.commons.eclipse.ui.widgets;

import com.google.common.base.Preconditions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Builder for SWT {@link Hyperlink}. 
 */
public class HyperlinkBuilder {
	private boolean wrap;
	private String text;

	/**
	 * If true create an hyperlink that wrap when needed.
	 */
	public HyperlinkBuilder wrap(boolean wrap) {
		this.wrap = wrap;
		return this;
	}
	
	/**
	 * Shows the specified text.
	 */
	public HyperlinkBuilder text(String text) {
		this.text = text;
		return this;
	}
	
	/**
	 * Build the {@link Hyperlink}.
	 */
	public Hyperlink build(Composite parent) {
		Preconditions.checkNotNull(parent);
		
		// Wrapping is off unless wrap(true) was called.
		Hyperlink link = new Hyperlink(parent, wrap ? SWT.WRAP:SWT.NONE);
		// The text stays null unless text() was called.
		link.setText(text);
		
		// Colors follow the display's forms hyperlink settings. The link is underlined only in
		// UNDERLINE_ALWAYS mode.
		HyperlinkSettings linkSettings = new HyperlinkSettings(parent.getDisplay());
		link.setForeground(linkSettings.getActiveForeground());
		link.setUnderlined(linkSettings.getHyperlinkUnderlineMode()==HyperlinkSettings.UNDERLINE_ALWAYS);
		
		return link;
	}
}
