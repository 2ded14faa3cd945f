/*
 * Provides a viewer for query scripts by filling two hooks of the script viewer base: the text
 * widget to build and the source configuration that styles it.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.ui.editors.script.ColorManager;
import com.cyderex.commons.mf.ui.editors.script.QueryConfiguration;

import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A viewer for query scripts.
 * 
 *
 */
public class QueryViewer extends AbstractScriptViewer {

	/**
	 * Creates a new query viewer.
	 * @param editable whether the viewer is editable.
	 */
	public QueryViewer(boolean editable) {
		super(editable);
	}

	@Override
	protected TextViewer createTextViewer(Composite parent) {
		// Passes no vertical ruler, so the widget shows only the text with horizontal and vertical
		// scroll bars.
		return new SourceViewer(parent, null, SWT.H_SCROLL
				| SWT.V_SCROLL);
	}

	@Override
	protected SourceViewerConfiguration getSourceViewerConfiguration(
			final ColorManager colorManager) {
		return new QueryConfiguration(colorManager);
	}

}
