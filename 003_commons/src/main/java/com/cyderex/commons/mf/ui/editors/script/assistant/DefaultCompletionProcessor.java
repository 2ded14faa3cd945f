/*
 * Drives content assist for a script editor by splitting proposals into categories and cycling
 * through them when the user presses the content assist key again at the same caret position. Each
 * request builds a CompletionContext from the caret, then asks subclasses for the categories and
 * fills proposals for one of them. The state shared between calls is the category list, the
 * current category index and the last offset. Sessions start and end through a listener registered
 * on the ContentAssistant, which reset that state and switch the assistant's repeated-invocation
 * mode on or off.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.editors.script.helpers.DocumentHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistantExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistantExtension3;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

public class DefaultCompletionProcessor implements IContentAssistProcessor {

	private static final ICompletionProposal[] EMPTY_PROPOSALS_ARRAY = new ICompletionProposal[0];
	private static final Category DEFAULT_CATEGORY = new Category("Proposals");

	/**
	 * Snapshot of the text around the caret. start is where the word being typed begins: with
	 * offset 10 and prefix "fo", start is 8.
	 */
	protected static class CompletionContext {
		public final int offset;
		public final String prefix;
		public final String contentType;
		public final int start;
		public final int partitionStart;
		public final int line;
		public final String linePrefix;
		public final String indentString;

		public CompletionContext(IDocument document, int offset) throws BadLocationException {
			super();
			this.offset = offset;
			// Takes the content type of the character before the caret, clamped to 0 so a caret at
			// the very start of the document still gives a valid position.
			this.contentType = document.getContentType(Math.max(0, offset - 1));
			this.prefix = DocumentHelper.getLastWord( document, offset );
			this.start = offset - prefix.length();
			this.partitionStart = document.getPartition( offset ).getOffset();
			this.line = document.getLineOfOffset(offset);
			this.linePrefix = DocumentHelper.getLinePrefix(document, start);
			this.indentString = DocumentHelper.getIndentString(document, document.getLineOffset(line), start);
		}
	}
	/**
	 * The assistant whose status line shows which category comes next; the constructor registers
	 * the session listener on it.
	 */
	private final ContentAssistant contentAssistant;
	private IProposalProvider proposalProvider;
	/**
	 * Index into categories of the category shown last; it carries over between calls within one
	 * session.
	 */
	private int repeatInvocation;
	/**
	 * Caret offset of the previous request; -1 means a new session, and an equal offset means the
	 * trigger key was pressed again.
	 */
	private int lastOffset;
	private Category[] categories = null;

	public DefaultCompletionProcessor(IProposalProvider proposalProvider, ContentAssistant contentAssistant) {
		this.proposalProvider = proposalProvider;
		this.repeatInvocation = 0;
		this.lastOffset = -1;
		this.contentAssistant = contentAssistant;
		this.contentAssistant.addCompletionListener(new CompletionListener());
	}

	/**
	 * Looks up the key currently bound to the content-assist proposals command; returns null when
	 * there is no binding or it is not a key sequence.
	 */
	private KeySequence getRepeatKeySequence() {
		IBindingService bindingSvc = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		TriggerSequence binding = bindingSvc.getBestActiveBindingFor("org.eclipse.ui.edit.text.contentAssist.proposals");
		if (binding instanceof KeySequence) {
			return (KeySequence) binding;
		}

		return null;
	}

	/**
	 * Builds the status hint, for example the bound key followed by " to show " and the category
	 * name, or " more proposals" when the name is null; returns an empty string when no key is
	 * bound.
	 */
	private final String getCategoryMessage(Category category) {
		KeySequence keySequence = getRepeatKeySequence();
		if (keySequence == null)
			return "";

		return keySequence.toString() + " to show " +
					 StringUtils.defaultString( category.name, " more proposals" );
	}

	
	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		
		try {
			boolean reset = lastOffset < 0;
			
			boolean repeat = lastOffset == offset;
			this.lastOffset = offset;
			IDocument document = viewer.getDocument();
			CompletionContext ctx = new CompletionContext(document, offset);

			if (reset) {
				categories = computeCategories(document, ctx);
			} else if (!repeat) {
				Category c = categories[repeatInvocation];
				categories = computeCategories(document, ctx);
				for (int i = 0; i < categories.length; i++) {
					if (categories[i] == c) {
						repeatInvocation = i;
						break;
					}
				}
				repeatInvocation = repeatInvocation % categories.length;
			}
			
			if (categories == null || categories.length <= 0) {
				return EMPTY_PROPOSALS_ARRAY;
			}

			List<ICompletionProposal> proposals = new ArrayList<>();
			int invocation = repeatInvocation;
			// On the first request of a session, categories are tried in order until one yields
			// proposals; if none do, invocation runs past the end and wraps to 0, so with 3 empty
			// categories it ends at 3 % 3 = 0.
			if (reset) {
				while (true) {
					
					addCompletionProposals(document, ctx, proposals, categories[invocation]);
					if (!proposals.isEmpty() || ++invocation >= categories.length) {
						invocation = invocation % categories.length;
						break;
					}
				}
			} else {
				if (repeat) {
					// Same offset as last time means the trigger was repeated, so the next
					// category is shown, wrapping from the last one back to the first.
					++invocation;
				}

				invocation = invocation % categories.length;
				addCompletionProposals(document, ctx, proposals, categories[invocation]);
			}

			repeatInvocation = invocation;
			if (categories.length > 1) {
				contentAssistant.setStatusLineVisible(true);
				// The hint names the category a further key press would show.
				contentAssistant.setStatusMessage(this.getCategoryMessage(categories[(invocation + 1) % categories.length]));
			}

			if (proposals.isEmpty()) {
				// Returning null rather than an empty array leaves the assistant to show
				// getErrorMessage.
				return null;
			}
			ICompletionProposal[] result = new ICompletionProposal[proposals.size()];
			return proposals.toArray(result);
		} catch (BadLocationException e) {
			return null;
		}
	}
	
	/**
	 * Subclasses override this to split proposals into several categories; by default there is
	 * one, so repeated invocation shows the same list.
	 */
	protected Category[] computeCategories(
			IDocument document, CompletionContext ctx) throws BadLocationException {
		return new Category[] { DEFAULT_CATEGORY };
	}

	protected void addCompletionProposals(
			IDocument document, CompletionContext ctx, List<ICompletionProposal> proposals, Category category) throws BadLocationException {
		proposals.addAll(this.getTextProposals(document, ctx));
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		// Typing a dot opens the proposal list automatically.
		return new char[] { '.' };
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset) {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return "No proposals available."; //$NON-NLS-1$
	}

	/**
	 * Keeps only the provider's text proposals whose prefix matches the typed word, and sets each
	 * to replace the span from the word's start over the word's length.
	 */
	protected List<ICompletionProposal> getTextProposals(IDocument doc, CompletionContext ctx) throws BadLocationException {
		List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
		if (proposalProvider == null) {
			return result;
		}
		List<TextProposal> textProposals = proposalProvider.getTextProposals();
		for (TextProposal text : textProposals) {
			if (text.matchPrefix(ctx.prefix)) {
				result.add( text.configure(ctx.start, ctx.prefix.length(), ctx.indentString, doc) );
			} 
		}
		return result;
	}

	
	/**
	 * Adds the proposal only if, once configured for the current word, it still validates at the
	 * caret offset.
	 */
	protected final void addProposal(List<? super IProposal> list, IProposal proposal, IDocument document, CompletionContext ctx) {
		proposal.configure(ctx.start, ctx.prefix.length(), ctx.indentString, document);
		if (proposal.validate(document, ctx.offset, null)) {
			list.add(proposal);
		}
	}

	/**
	 * Called through the listener at session start; resetting lastOffset to -1 makes the next
	 * request recompute the categories from scratch.
	 */
	public void assistSessionStarted(ContentAssistEvent event) {
		contentAssistant.setStatusLineVisible(false);

		this.repeatInvocation = 0;
		this.lastOffset = -1;
	}

	public void assistSessionEnded(ContentAssistEvent event) {
		this.repeatInvocation = 0;
		this.lastOffset = -1;
	}

	protected static final class Category {

		private final String name;

		Category(String name) {
			this.name = name;
		}

	}

	/**
	 * Switches repeated invocation on only when a key is bound to the proposals command, using
	 * that key as the trigger and showing the list even when it is empty; on session end these
	 * settings are undone.
	 */
	private final class CompletionListener implements ICompletionListener, ICompletionListenerExtension {
		public void assistSessionStarted(ContentAssistEvent event) {
			KeySequence keySequence = getRepeatKeySequence();
			if (event.assistant instanceof IContentAssistantExtension2 && keySequence != null) {
				IContentAssistantExtension2 extension = (IContentAssistantExtension2) event.assistant;
				extension.setRepeatedInvocationMode(true);
				extension.setShowEmptyList(true);
				if (extension instanceof IContentAssistantExtension3) {
					IContentAssistantExtension3 ext3 = (IContentAssistantExtension3) extension;
					ext3.setRepeatedInvocationTrigger(keySequence);
				}
			}

			DefaultCompletionProcessor.this.assistSessionStarted(event);
		}

		public void assistSessionEnded(ContentAssistEvent event) {
			if (event.assistant instanceof IContentAssistantExtension2) {
				IContentAssistantExtension2 extension = (IContentAssistantExtension2) event.assistant;
				extension.setShowEmptyList(false);
				extension.setRepeatedInvocationMode(false);
				extension.setStatusLineVisible(false);
				if (extension instanceof IContentAssistantExtension3) {
					IContentAssistantExtension3 ext3 = (IContentAssistantExtension3) extension;
					ext3.setRepeatedInvocationTrigger(null);
				}
			}

			DefaultCompletionProcessor.this.assistSessionEnded(event);
		}

		public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
		}

		public void assistSessionRestarted(ContentAssistEvent event) {
		}

	}

}
