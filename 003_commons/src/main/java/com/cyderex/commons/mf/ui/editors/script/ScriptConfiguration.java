/*
 * Configures a source viewer for scripts that are split into default and directive partitions.
 * Each partition type gets its own scanner for coloring, both share one completion processor,
 * default text gets a formatting strategy, and library hyperlinks are offered when classpath
 * information is available. There are two construction modes: bound to a ScriptEditor, where the
 * scanners, classpath info and completion all come from the editor, or standalone, where a color
 * manager, proposal provider and classpath info are passed in. Whether the editor field is null is
 * what selects the standalone path in getContentAssistant.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.DefaultCompletionProcessor;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.ScriptCompletionProcessor;
import com.cyderex.commons.mf.ui.editors.script.format.TextFormattingStrategy;
import com.cyderex.commons.mf.ui.editors.script.scanners.ScriptScanner;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.ContentFormatter;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.ISourceViewer;

public class ScriptConfiguration extends AbstractGroovyConfiguration {
	/**
	 * Null in standalone mode; getContentAssistant branches on this field.
	 */
	private ScriptEditor		editor;
	private ITokenScanner		scriptScanner;
	private ITokenScanner		directiveScanner;
	private IClasspathInfo		classpathInfo;

	/**
	 * Configures the editor
	 * 
	 * @param editor
	 *            a script editor
	 */
	public ScriptConfiguration( final ScriptEditor editor ) {
		// No proposal provider is handed to the superclass here, because completion in this mode
		// is built from the editor and getProposalProvider is not consulted.
		super( null );
		this.editor = editor;
		scriptScanner = new ScriptScanner( editor.getColorManager() );
		directiveScanner = new ScriptDirectiveScanner( editor.getColorManager() );
		// ScriptEditor.getClasspathInfo builds a new ScriptClasspathInfo on each call, so this
		// configuration keeps the one instance it obtains at construction for hyperlink detection.
		classpathInfo = editor.getClasspathInfo();
	}

	/**
	 * Constructs a new ScriptConfiguration
	 * 
	 * @param colorManager
	 *            a color manager
	 * @param proposalProvider
	 *            a proposal provider
	 * @param classpathInfo
	 *            a classpath info
	 */
	public ScriptConfiguration( final ColorManager colorManager, final IScriptProposalProvider proposalProvider,
			IClasspathInfo classpathInfo ) {
		super( proposalProvider );
		editor = null;
		scriptScanner = new ScriptScanner( colorManager );
		directiveScanner = new ScriptDirectiveScanner( colorManager );
		this.classpathInfo = classpathInfo;
	}

	@Override
	public String[] getConfiguredContentTypes( final ISourceViewer sourceViewer ) {
		// Returns the partition scanner's type list, so the types reconciled and assisted below
		// must stay in step with PARTITION_TYPES.
		return ScriptPartitionScanner.PARTITION_TYPES;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler( final ISourceViewer sourceViewer ) {
		PresentationReconciler reconciler = new PresentationReconciler();

		DefaultDamagerRepairer dr = new DefaultDamagerRepairer( scriptScanner ) {

			@Override
			public IRegion getDamageRegion( final ITypedRegion partition, final DocumentEvent e, final boolean documentPartitioningChanged ) {
				// Default partitions are repainted in full on every edit, not only over the
				// computed damage range.
				return new Region( partition.getOffset(), partition.getLength() );
			}
		};

		reconciler.setDamager( dr, IDocument.DEFAULT_CONTENT_TYPE );
		reconciler.setRepairer( dr, IDocument.DEFAULT_CONTENT_TYPE );

		// Directive partitions keep the default repairer's damage computation and are colored by
		// the directive scanner.
		dr = new DefaultDamagerRepairer( directiveScanner );
		reconciler.setDamager( dr, ScriptPartitionScanner.DIRECTIVE );
		reconciler.setRepairer( dr, ScriptPartitionScanner.DIRECTIVE );

		return reconciler;
	}

	@Override
	public IContentAssistant getContentAssistant( final ISourceViewer sourceViewer ) {
		ContentAssistant assistant = new ContentAssistant();
		DefaultCompletionProcessor completionProcessor;
		if ( editor != null ) {
			completionProcessor = new ScriptCompletionProcessor( editor, assistant );
		} else {
			// The superclass's proposal provider is cast to IScriptProposalProvider, which holds
			// because the standalone constructor only accepts that type.
			completionProcessor = new ScriptCompletionProcessor( ( IScriptProposalProvider ) getProposalProvider(), classpathInfo, assistant );
		}
		// A single processor instance serves both partition types, so completion behaves the same
		// inside and outside directives.
		assistant.setContentAssistProcessor( completionProcessor, IDocument.DEFAULT_CONTENT_TYPE );
		assistant.setContentAssistProcessor( completionProcessor, ScriptPartitionScanner.DIRECTIVE );

		assistant.enableAutoActivation( true );
		// Auto activation waits 500 milliseconds after a trigger, and because auto insert is off,
		// a lone proposal is still shown in the popup instead of being inserted directly.
		assistant.setAutoActivationDelay( 500 );
		assistant.enableAutoInsert( false );
		assistant.setContextInformationPopupOrientation( IContentAssistant.CONTEXT_INFO_ABOVE );
		assistant.setInformationControlCreator( getAssistantInformationControlCreator( sourceViewer ) );

		return assistant;
	}

	public IContentFormatter getContentFormatter( final ISourceViewer sourceViewer ) {
		ContentFormatter formatter = new ContentFormatter();

		TextFormattingStrategy textStrategy = new TextFormattingStrategy();

		formatter.setFormattingStrategy( textStrategy, IDocument.DEFAULT_CONTENT_TYPE );

		return formatter;
	}

	@Override
	public IHyperlinkDetector[] getHyperlinkDetectors( final ISourceViewer sourceViewer ) {
		if ( sourceViewer != null && classpathInfo != null ) {
			return new IHyperlinkDetector[] { new LibraryHyperlinkDetector( false, classpathInfo ) };
		}
		// Without a viewer or classpath information, no hyperlink detector is returned.
		return null;
	}
}
