/*
 * Wraps an IProposal and forwards every IProposal method to it unchanged, so a subclass only
 * overrides the calls it wants to intercept. ImportProposalProxy does this for both apply methods:
 * it inserts import declarations, shifts the delegate, then delegates. Sorting, matching, display
 * and selection all behave exactly like the wrapped proposal.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Basically a wrapper for an <tt>IProposal</tt> object, allowing to intercept
 * the execution of proposal methods.
 */
public abstract class ProposalProxy implements IProposal {

    /**
     * Set once at construction; the proxy holds no other state, so every result comes from this
     * object.
     */
    protected final IProposal delegate;

    /**
     * Creates a new instance.
     * 
     * @param delegate - the not null proposal to proxy
     */
    public ProposalProxy(IProposal delegate) {
        // Stored as given. Every forwarding method dereferences it, so it must not be null.
        this.delegate = delegate;
    }

    public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
        delegate.apply(viewer, trigger, stateMask, offset);
    }

    public void apply(IDocument document) {
        delegate.apply(document);
    }

    public void selected(ITextViewer viewer, boolean smartToggle) {
        delegate.selected(viewer, smartToggle);
    }

    public void unselected(ITextViewer viewer) {
        delegate.unselected(viewer);
    }

    public boolean validate(IDocument document, int offset, DocumentEvent event) {
        return delegate.validate(document, offset, event);
    }

    public String getAdditionalProposalInfo() {
        return delegate.getAdditionalProposalInfo();
    }

    public IContextInformation getContextInformation() {
        return delegate.getContextInformation();
    }

    public String getDisplayString() {
        return delegate.getDisplayString();
    }

    public Image getImage() {
        return delegate.getImage();
    }

    public Point getSelection(IDocument document) {
        return delegate.getSelection(document);
    }

    public ICompletionProposal configure(int offset, int length, String indentString,
        IDocument doc) {
        return delegate.configure(offset, length, indentString, doc);
    }

    public String getReplacementString() {
        return delegate.getReplacementString();
    }

    public boolean matchContentType(String contentType) {
        return delegate.matchContentType(contentType);
    }

    public boolean matchPrefix(String prefix) {
        return delegate.matchPrefix(prefix);
    }

    /**
     * ImportProposalProxy calls the delegate's offset directly, with the length of the text it
     * inserted ahead of the proposal.
     */
    public void offset(int offset) {
        delegate.offset(offset);
    }

    public void setImage(Image image) {
        delegate.setImage(image);
    }

    /**
     * The delegate compares itself with o, so a proxy sorts like the proposal it wraps. o itself
     * is not unwrapped.
     */
    public int compareTo(IProposal o) {
        return delegate.compareTo(o);
    }
}
