/*
 * Sets up a source viewer for query text that is handled as a single default content type. One
 * scanner colors the text, a text formatting strategy formats it, and the configuration supplies
 * neither content assist nor an information control creator. The scanner is built once from the
 * color manager in the constructor and is reused by every presentation reconciler this
 * configuration returns.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.format.TextFormattingStrategy;
import com.cyderex.commons.mf.ui.editors.script.scanners.QueryScanner;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.ContentFormatter;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Provides configurations used for partitions for queries
 */
public class QueryConfiguration extends TextSourceViewerConfiguration {
	/**
	 * Created once per configuration and shared by every reconciler that getPresentationReconciler
	 * builds, so all viewers using this configuration color through the same scanner instance.
	 */
	private ITokenScanner	queryScanner;

	/**
	 * Constructs a new QueryConfiguration
	 * 
	 * @param colorManager
	 *            a color manager
	 */
	public QueryConfiguration( final ColorManager colorManager ) {
		queryScanner = new QueryScanner( colorManager );
	}

	@Override
	public String[] getConfiguredContentTypes( final ISourceViewer sourceViewer ) {
		// Only the default type is declared, so the damager, repairer and formatter below are
		// registered for that type alone.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE };
	}

	@Override
	public IPresentationReconciler getPresentationReconciler( final ISourceViewer sourceViewer ) {
		PresentationReconciler reconciler = new PresentationReconciler();

		DefaultDamagerRepairer dr = new DefaultDamagerRepairer( queryScanner ) {

			@Override
			public IRegion getDamageRegion( final ITypedRegion partition, final DocumentEvent e, final boolean documentPartitioningChanged ) {
				// Returning the whole partition makes any edit repaint the entire partition that
				// contains it, not just the damage range the default repairer would compute; when
				// the document has no other partitions, that is the full text.
				return new Region( partition.getOffset(), partition.getLength() );
			}
		};

		reconciler.setDamager( dr, IDocument.DEFAULT_CONTENT_TYPE );
		reconciler.setRepairer( dr, IDocument.DEFAULT_CONTENT_TYPE );

		return reconciler;
	}

	@Override
	public IContentAssistant getContentAssistant( final ISourceViewer sourceViewer ) {
		// Returning null leaves the viewer without content assist for queries.
		return null;
	}

	@Override
	public IContentFormatter getContentFormatter( final ISourceViewer sourceViewer ) {
		ContentFormatter formatter = new ContentFormatter();

		TextFormattingStrategy textStrategy = new TextFormattingStrategy();

		formatter.setFormattingStrategy( textStrategy, IDocument.DEFAULT_CONTENT_TYPE );

		return formatter;
	}

	@Override
	public IInformationControlCreator getInformationControlCreator( final ISourceViewer sourceViewer ) {
		return null;
	}
}
