/*
 * Viewer configuration for plain text that offers content assist from a supplied proposal
 * provider, and only in the default partition.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.DefaultCompletionProcessor;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;

import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;

public class TextConfiguration extends AbstractViewerConfiguration {

	// ==============================
	// Private Attributes
	// ==============================

	private IProposalProvider proposalProvider;

	// ==============================
	// Public Constructors
	// ==============================

	public TextConfiguration(IProposalProvider proposalProvider) {
		this.proposalProvider = proposalProvider;
	}

	// ==============================
	// Protected Methods
	// ==============================

	protected IProposalProvider getProposalProvider() {
		return proposalProvider;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// The processor receives both the provider and the assistant it is attached to.
		DefaultCompletionProcessor completionProcessor = new DefaultCompletionProcessor(proposalProvider, assistant);
		// Only the DEFAULT content type gets a processor, so other partitions get no proposals.
		assistant.setContentAssistProcessor(completionProcessor, TemplatePartitionScanner.DEFAULT);
		assistant.enableAutoActivation(true);
		// Assist opens on its own after a 500 ms delay; with auto-insert off, a sole proposal is
		// still shown rather than inserted directly.
		assistant.setAutoActivationDelay(500);
		assistant.enableAutoInsert(false);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		return assistant;
	}

}
