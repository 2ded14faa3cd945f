package com.cyderex.commons.dom4j;

import com.google.common.base.Preconditions;

import org.dom4j.DocumentFactory;
import org.dom4j.tree.DefaultDocument;

/**
 * <i>dom4j</i> model document implementation. It can be expanded
 * by setting an instance of {@link IElementExpander} as {@link #setElementExpander(IElementExpander)} 
 */
public final class FastDocument extends DefaultDocument implements IExpandableDocument {

	/**
	 * Id used for serialisation.
	 */
	private static final long serialVersionUID = -6159425331558507401L;
	
	/**
	 * Expander of the document.
	 */
	private IElementExpander expander;

	/**
	 * Flag specifying whether the document has been initialized, that is, the document factory of the document
	 * cannot be changed later.
	 */
	private boolean initialized = false;

	/**
	 * Creates a new document based on a {@link FastDocumentFactory}.
	 * @param factory the fast document factory to use to create the document
	 */
	public FastDocument(FastDocumentFactory factory) {
		// A null factory fails here before any state is touched.
		Preconditions.checkNotNull(factory);
		try {
			setDocumentFactory(factory);
		} finally {
			// The flag is raised in finally. After the constructor, every later call to
			// setDocumentFactory throws, even if this first call failed.
			initialized = true;
		}
	}

	@Override
	public void setDocumentFactory(DocumentFactory documentFactory) {
		// The lock keeps the cast in getFastDocumentFactory valid.
		if (initialized) {
			throw new UnsupportedOperationException("Could not change document factory");
		}
		super.setDocumentFactory(documentFactory);
	}

	@Override
	public void setElementExpander(IElementExpander expander) {
		this.expander = expander;
	}

	@Override
	public IElementExpander getElementExpander() {
		return expander;
	}

	/**
	 * Gets the fast document factory of the document.
	 * @return the fast document factory
	 */
	public FastDocumentFactory getFastDocumentFactory() {
		// The cast holds because the only factory ever accepted is the FastDocumentFactory passed
		// to the constructor.
		return (FastDocumentFactory) getDocumentFactory();
	}


}
