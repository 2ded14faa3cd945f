package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.Text;
import org.dom4j.tree.DefaultElement;

/**
 * Tracks pending parent, name and value changes for one real node. Subclasses override the
 * has/accept pairs; by default a shadow reports no changes.
 */
abstract class AbstractShadowNode<T extends Node> {

	/** The real node managed by this shadow instance. */
	private final T node;
	
	protected AbstractShadowNode(T node) {
		this.node = Preconditions.checkNotNull(node);
	}
	
	protected final T getNode() { return node; }
	
	// sentinels standing in for null values
	private static final Element NULL_ELEMENT = new DefaultElement("__null__");
	/**
	 * These sentinels are compared by reference, so only these exact instances mean null. An equal
	 * but distinct string or element stays a real value.
	 */
	private static final String NULL_STRING = "__null__";
	
	
	protected static Element toExternal(Element element) {
		// This reverses toInternal: null goes in as the sentinel and comes back out as null.
		return element == NULL_ELEMENT ? null: element;
	}
	
	protected static Element toInternal(Element element) {
		return element == null ? NULL_ELEMENT : element;
	}
	
	protected static String toExternal(String string) {
		return string == NULL_STRING ? null: string;
	}
	
	protected static String toInternal(String string) {
		return string == null ? NULL_STRING : string;
	}
	
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder();
		s.append(String.format("SHADOW of %s%n", node));
		if (hasChanges()) {
			s.append("- changed ");
			if (hasChangedParent()) {
				s.append("parent, ");
			}
			if (hasChangedName()) {
				s.append("name, ");
			}
			if (hasChangedValue()) {
				s.append("value, ");
			}
			// This drops the trailing ", " after the last change. At least one change was appended
			// because hasChanges() is true, e.g. "parent, name, " becomes "parent, name".
			s.delete(s.length() - ", ".length(), s.length());
		} else {
			s.append("- has no changes");
		}
		return s.toString();
	}
	
	/**
	 * Return <code>true</code> if the managed node has changes to accept, i.e.
	 * if {@link #hasChangedValue()}, {@link #hasChangedParent()} or {@link #hasChangedName()}
	 * returns <code>true</code>.
	 */
	final boolean hasChanges() {
		if (!hasChangedValue() && !hasChangedParent() && !hasChangedName()) {
			return false;
		}
		return true;
	}
	
	/** Return <code>true</code> if this managed node has a different parent. */
	boolean hasChangedParent() { return false; }
	
	/** Accepts the change to the parent for this node (if any). */
	void acceptChangedParent() { /* nothing by default */ }
	
	/** Return <code>true</code> if this managed node has a different name. */
	boolean hasChangedName() { return false; }
	
	/** Accepts the change to the name for this node (if any). */
	void acceptChangedName() { /* nothing by default */ }

	/** Return <code>true</code> if this managed node has a different value. */
	boolean hasChangedValue() { return false; }

	/** Accepts the change to the value for this node (if any). */
	void acceptChangedValue() { /* nothing by default */ }

	/**
	 * Factory method that fabricates {@link ShadowNode} instances for specific
	 * subclasses of {@link ShadowNode}.
	 */
	static ShadowNode<?> createShadowNode(Node node) {
		// A node that is already a shadow is rejected. Types without a specific shadow class, such
		// as documents, get a generic ShadowNode.
		Preconditions.checkNotNull(node);
		Preconditions.checkArgument(!(node instanceof ShadowNode), "Node is already a shadow");
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				return new ShadowElement((Element) node);
			case Node.ATTRIBUTE_NODE: 
				return new ShadowAttribute((Attribute) node);
			case Node.CDATA_SECTION_NODE: 
				return new ShadowCDATA((CDATA) node);
			case Node.TEXT_NODE: 
				return new ShadowText((Text) node);
			case Node.COMMENT_NODE: 
				return new ShadowComment((Comment) node);
			case Node.PROCESSING_INSTRUCTION_NODE: 
				return new ShadowProcessingInstruction((ProcessingInstruction) node);
			default:
				return new ShadowNode<Node>(node);
		}
	}	
}
