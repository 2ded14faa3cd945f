package com.cyderex.commons.mf.ui.core.resources;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Node;

/**
 * Resource slot data are used to populate a model file fragment.
 *
 */
public final class NodeSlot implements IResourceSlot {
	
	/**
	 * Normalization pattern.
	 */
	private static final Pattern NORMALIZE_PATTERN = Pattern.compile("(?<!^)[\\W_]*(?=[A-Z][a-z])|(?<=[a-z])[\\W_]*(?=[A-Z])"); //$NON-NLS-1$

	/**
	 * The source DOM4J node.
	 */
	private final Node node;

	/**
	 * Constructor.
	 * 
	 * @param node the source DOM4J node.
	 */
	public NodeSlot(Node node) {
		// A null node is rejected here with a NullPointerException.
		this.node = Preconditions.checkNotNull(node);
	}

	/**
	 * Returns the slot related DOM4J node.
	 * 
	 * @return the slot related DOM4J node.
	 */
	public Node getNode() {
		return node;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.IResourceSlot#getFragmentKey()
	 */
	@Override
	public String getFragmentKey() {
		return node.getUniquePath();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.IResourceSlot#getLabel()
	 */
	@Override
	public String getLabel() {
		// Splits camelCase names at lower-to-upper and acronym-to-word boundaries, dropping
		// separators found there. For example, "userId" becomes "User Id" and "XMLParser" becomes
		// "XML Parser". Names with no upper-case letter stay one word.
		String[] words = NORMALIZE_PATTERN.split(node.getName());
		return StringUtils.capitalize(StringUtils.join(words, ' '));
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.IResourceSlot#getTextContent()
	 */
	@Override
	public String getTextContent() {
		return node.getText();
	}

}
