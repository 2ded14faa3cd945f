/*
 * Sets up the template editor's source viewer by mapping each template partition type to a
 * highlighting scanner, a completion processor and a formatting strategy. The constructor creates
 * every scanner from the editor's color manager. The DSL tag scanner, the runtime tag scanner and
 * the EL expression scanner exist only when the editor reports the matching prefixes. Each
 * configuring method registers those three partition types only when the related scanner is
 * non-null. The delimiters for these scanners arrive later through configureRuntimeTagScanner,
 * which the document provider calls while it creates the document.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.DefaultCompletionProcessor;
import com.cyderex.commons.mf.ui.editors.script.assistant.GroovyCompletionProcessor;
import com.cyderex.commons.mf.ui.editors.script.assistant.TemplateCompletionProcessor;
import com.cyderex.commons.mf.ui.editors.script.format.TagFormattingStrategy;
import com.cyderex.commons.mf.ui.editors.script.format.TextFormattingStrategy;
import com.cyderex.commons.mf.ui.editors.script.scanners.DSLPartitionScanner;
import com.cyderex.commons.mf.ui.editors.script.scanners.DefaultScanner;
import com.cyderex.commons.mf.ui.editors.script.scanners.DirectiveScanner;
import com.cyderex.commons.mf.ui.editors.script.scanners.ExprScanner;
import com.cyderex.commons.mf.ui.editors.script.scanners.GenerationTagScanner;
import com.cyderex.commons.mf.ui.editors.script.scanners.RuntimePartitionScanner;
import com.cyderex.commons.mf.ui.editors.script.scanners.ScriptScanner;

import java.util.Map;

import org.eclipse.jface.text.DocumentEvent;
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

/**
 * Template configuration setup
 */
public class TemplateConfiguration extends AbstractGroovyConfiguration {

	/**
	 * The template editor
	 */
	private final TemplateEditor editor;

	// Scanners
	private final ITokenScanner scriptScanner;
	/**
	 * Null when the editor has no runtime tag prefixes.
	 */
	private final RuntimePartitionScanner runtimeTagScanner;
	/**
	 * Null when the editor has no DSL tag prefixes.
	 */
	private final DSLPartitionScanner dslTagScanner;
	/**
	 * Shares the runtime tag prefix condition and the generation tag prefixes with
	 * runtimeTagScanner, but drives a separate partition type.
	 */
	private final RuntimePartitionScanner elExprScanner;
	private final ITokenScanner exprScanner;
	private final ITokenScanner directiveScanner;
	private final ITokenScanner defScanner;
	private final ITokenScanner generationTagScanner;

	/**
	 * Classpath info support
	 */
	private final IClasspathInfo classpathInfo;

	/**
	 * Create a configuration object for the template editor
	 * @param editor
	 */
	public TemplateConfiguration(TemplateEditor editor) {
		super(null);
		this.editor = editor;
		// These five scanners are always created, because their partition types are registered
		// unconditionally below.
		defScanner = new DefaultScanner(editor.getColorManager());
		scriptScanner = new ScriptScanner(editor.getColorManager());
		exprScanner = new ExprScanner(editor.getColorManager());
		directiveScanner = new DirectiveScanner(editor.getColorManager());
		generationTagScanner = new GenerationTagScanner(editor.getColorManager());
		// Only a null prefix value disables the scanner; a non-null but empty prefix collection
		// still creates it.
		if (editor.getDSLTagPrefixes() != null) {
			dslTagScanner = new DSLPartitionScanner(editor.getColorManager());
		} else {
			dslTagScanner = null;
		}
		// Both the runtime tag scanner and the EL expression scanner depend on the runtime tag
		// prefixes, so they exist together or not at all.
		if (editor.getRuntimeTagPrefixes() != null) {
			runtimeTagScanner = new RuntimePartitionScanner(editor.getColorManager());
			elExprScanner = new RuntimePartitionScanner(editor.getColorManager());
		} else {
			runtimeTagScanner = null;
			elExprScanner = null;
		}
		// Captured once at construction; when it is null, no hyperlink detector is provided.
		classpathInfo = editor.getClasspathInfo();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getConfiguredContentTypes(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// This is the same type list the document provider gives to the FastPartitioner, so every
		// partition it produces has a configured type.
		return TemplatePartitionScanner.PARTITION_TYPES;
	}

	/**
	 * Configuring runtime tags
	 * @param delimiters
	 */
	public void configureRuntimeTagScanner(Map<String,String> delimiters) {
		// The DSL scanner receives the runtime attribute prefixes, while the runtime and EL
		// scanners receive the generation tag prefixes. Scanners that were not created are
		// skipped.
		if (dslTagScanner != null) {
			dslTagScanner.configure(delimiters, 
					editor.getRuntimeAttributePrefixes());
		}
		if (runtimeTagScanner != null) {
			runtimeTagScanner.configure(delimiters, 
					editor.getGenerationTagPrefixes());
		}
		if (elExprScanner != null) {
			elExprScanner.configure(delimiters, 
					editor.getGenerationTagPrefixes());
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getPresentationReconciler(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// For script partitions the damage region is the whole partition, so after an edit the
		// script scanner re-tokenizes the block from its start instead of only the changed lines,
		// and tokens that span several lines are rescanned together.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scriptScanner) {

			/* (non-Javadoc)
			 * @see org.eclipse.jface.text.rules.DefaultDamagerRepairer#getDamageRegion(org.eclipse.jface.text.ITypedRegion, org.eclipse.jface.text.DocumentEvent, boolean)
			 */
			@Override
			public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent e, boolean documentPartitioningChanged) {
				return new Region(partition.getOffset(), partition.getLength());
			}
		};
		// Each partition type uses one DefaultDamagerRepairer instance as both damager and
		// repairer.
		reconciler.setDamager(dr, "__template_script");
		reconciler.setRepairer(dr, "__template_script");
		dr = new DefaultDamagerRepairer(exprScanner);
		reconciler.setDamager(dr, "__template_expr");
		reconciler.setRepairer(dr, "__template_expr");
		// Directive partitions use a damager/repairer that also receives the editor.
		dr = new DirectiveDamagerRepairer(editor, directiveScanner);
		reconciler.setDamager(dr, "__template_directive");
		reconciler.setRepairer(dr, "__template_directive");
		dr = new DefaultDamagerRepairer(defScanner);
		reconciler.setDamager(dr, "__dftl_partition_content_type");
		reconciler.setRepairer(dr, "__dftl_partition_content_type");
		dr = new DefaultDamagerRepairer(generationTagScanner);
		reconciler.setDamager(dr, "__template_generation_tag");
		reconciler.setRepairer(dr, "__template_generation_tag");
		// Optional partition types get a damager/repairer only when their scanner exists, matching
		// the constructor's prefix checks.
		if (dslTagScanner != null) {
			dr = new DefaultDamagerRepairer(dslTagScanner);
			reconciler.setDamager(dr, "__template_dsl_tag");
			reconciler.setRepairer(dr, "__template_dsl_tag");
		}
		if (runtimeTagScanner != null) {
			dr = new DefaultDamagerRepairer(runtimeTagScanner);
			reconciler.setDamager(dr, "__template_runtime_tag");
			reconciler.setRepairer(dr, "__template_runtime_tag");
		}
		if (elExprScanner != null) {
			dr = new DefaultDamagerRepairer(elExprScanner);
			reconciler.setDamager(dr, "__template_elexpr");
			reconciler.setRepairer(dr, "__template_elexpr");
		}
		return reconciler;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getContentAssistant(org.eclipse.jface.text.source.ISourceViewer)
	 */
	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// The template processor serves plain text, directives and every tag partition, while the
		// Groovy processor serves the expression and script partitions.
		DefaultCompletionProcessor templateProcessor = 
			new TemplateCompletionProcessor(editor, assistant);
		DefaultCompletionProcessor scriptProcessor = 
			new GroovyCompletionProcessor(editor, assistant);
		assistant.setContentAssistProcessor(templateProcessor,
				"__dftl_partition_content_type");
		assistant.setContentAssistProcessor(templateProcessor,
				"__template_directive");
		assistant.setContentAssistProcessor(scriptProcessor,
				"__template_expr");
		assistant.setContentAssistProcessor(scriptProcessor,
				"__template_script");
		assistant.setContentAssistProcessor(templateProcessor,
				"__template_generation_tag");
		// The optional tag partitions get completion only when their scanner was created.
		if (dslTagScanner != null) {
			assistant.setContentAssistProcessor(templateProcessor,
				"__template_dsl_tag");
		}
		if (runtimeTagScanner != null) {
			assistant.setContentAssistProcessor(templateProcessor,
					"__template_runtime_tag");
		}
		if (elExprScanner != null) {
			assistant.setContentAssistProcessor(templateProcessor,
					"__template_elexpr");
		}
		// The popup opens 500 ms after an auto-activation trigger. With auto-insert off, even a
		// single proposal is shown in the popup rather than inserted directly.
		assistant.enableAutoActivation(true);
		assistant.setAutoActivationDelay(500);
		assistant.enableAutoInsert(false);
		assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_STACKED);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_BELOW);
		assistant.setInformationControlCreator(getAssistantInformationControlCreator(sourceViewer));
		return assistant;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getContentFormatter(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		// One text strategy instance is shared by plain text, script and EL partitions, and one
		// tag strategy instance by the three tag partitions. The expression and directive
		// partitions have no strategy registered here.
		ContentFormatter formatter = new ContentFormatter();
		TextFormattingStrategy textStrategy = new TextFormattingStrategy();
		formatter.setFormattingStrategy(textStrategy, "__dftl_partition_content_type");
		formatter.setFormattingStrategy(textStrategy, "__template_script");
		TagFormattingStrategy tagStrategy = new TagFormattingStrategy();
		formatter.setFormattingStrategy(tagStrategy, "__template_generation_tag");
		if (dslTagScanner != null) {
			formatter.setFormattingStrategy(tagStrategy, "__template_dsl_tag");
		}
		if (runtimeTagScanner != null) {
			formatter.setFormattingStrategy(tagStrategy, "__template_runtime_tag");
		}
		if (elExprScanner != null) {
			formatter.setFormattingStrategy(textStrategy, "__template_elexpr");
		}
		return formatter;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getHyperlinkDetectors(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
		// The library hyperlink detector needs both a viewer and classpath info; otherwise null is
		// returned, which supplies no detectors.
		if (sourceViewer != null && classpathInfo != null) {
			return new IHyperlinkDetector[] {
					new LibraryHyperlinkDetector(true, classpathInfo) };
		}
		return null;
	}
}
