package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;

/**
 * Represent a tag attribute in an expanded template.
 * 
 * @see Tag
 */
public class TagAttribute extends AbstractSyntheticGroovyNode<Expression> implements TemplateNode {

	/**
	 * Keyed by value expression identity only, so a second of() call with the same expression
	 * returns the attribute created with the first name.
	 */
	private static final ConcurrentMap<Expression, TagAttribute> CACHE = new MapMaker().weakKeys().weakValues()
			.concurrencyLevel(1).makeMap();

	/**
	 * Create an attribute based on the corresponding Groovy AST node.
	 * 
	 * @param expression
	 *            the Groovy AST node
	 */
	public static TagAttribute of(String name, Expression expression) {
		TagAttribute node = CACHE.get(expression);
		if (node == null) {
			TagAttribute otherNode = CACHE.putIfAbsent(expression, node = new TagAttribute(name, expression));
			node = otherNode != null ? otherNode : node;
		}
		return node;
	}

	private final String name;

	private final Expression value;

	/**
	 * Create a synthetic tag attribute with the given name and value. The
	 * tag attribute is synthetic because it will not have a corresponding
	 * Groovy AST node.
	 */
	public TagAttribute(String name, String value) {
		// Wraps the string in a new ConstantExpression, so each attribute built this way has its
		// own value node.
		this(name, new ConstantExpression(Preconditions.checkNotNull(value)));
	}

	/**
	 * Create a synthetic tag attribute with the given name and value. The
	 * tag attribute is synthetic because it will not have a corresponding
	 * Groovy AST node.
	 */
	public TagAttribute(String name, Expression value) {
		// The value doubles as the reference AST, so positions come from it while getAST stays
		// absent. A null value reaches super first but is then rejected.
		super(value);
		this.name = Preconditions.checkNotNull(name);
		this.value = Preconditions.checkNotNull(value);
	}

	/**
	 * Return the attribute's name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Return the attribute's value expression.
	 */
	public Expression getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return new StringBuilder("TagAttribute [name: ").append(getName()).append(", value: ").append(getValue())
				.append("]").toString();
	}

}
