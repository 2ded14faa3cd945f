package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;
import com.cyderex.commons.transform.Position;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;

/**
 * Represent a tag in an expanded template.
 * 
 * @see Tag
 */
public class Tag extends AbstractSyntheticGroovyNode<MethodCallExpression> implements TemplateNode {

	public static final String METHOD_NAME = "__expTag";

	private static final ConcurrentMap<ExpressionStatement, Tag> CACHE = new MapMaker().weakKeys().weakValues()
			.concurrencyLevel(1).makeMap();

	/**
	 * Determine whether a given Groovy AST node represents a tag.
	 * 
	 * @param statement
	 *            the Groovy AST node
	 * @return {@code true} if the node represents a tag, {@code false}
	 *         otherwise
	 */
	public static boolean isValidAST(ExpressionStatement statement) {
		Preconditions.checkNotNull(statement);
		Expression expr = statement.getExpression();
		return expr instanceof MethodCallExpression ? Tag.METHOD_NAME.equals(((MethodCallExpression) expr)
				.getMethodAsString()) : false;
	}

	/**
	 * Create a tag based on the corresponding Groovy AST node.
	 * 
	 * @param statement
	 *            the Groovy AST node
	 * @throws IllegalArgumentException
	 *             if the given Groovy AST node does not represent a tag
	 */
	public static Tag of(ExpressionStatement statement) {
		Tag node = CACHE.get(statement);
		if (node == null) {
			Tag otherNode = CACHE.putIfAbsent(statement, node = new Tag(statement));
			node = otherNode != null ? otherNode : node;
		}
		return node;
	}

	/**
	 * These fields are set only by the public constructor; AST-backed tags leave them null and
	 * read call arguments instead: 0 prefix, 1 name, 2 attribute map, optional 3 body closure.
	 */
	@Nullable
	private final String prefix;

	@Nullable
	private final String name;

	@Nullable
	private final Map<String, TagAttribute> attributesMap;

	/**
	 * Null here means "read from the AST", which is different from an absent body.
	 */
	@Nullable
	private final Optional<ClosureExpression> body;

	/**
	 * Create a synthetic tag with the given parameters. The tag is
	 * synthetic because it will not have a corresponding Groovy AST node.
	 */
	public Tag(String prefix, String name, Iterable<? extends TagAttribute> attributes, Optional<ClosureExpression> body) {
		// Without a reference AST, getReferenceAST and the position getters throw for this tag.
		super(null);
		this.prefix = Preconditions.checkNotNull(prefix);
		this.name = Preconditions.checkNotNull(name);
		this.attributesMap = createAttributeMap(attributes);
		this.body = Preconditions.checkNotNull(body);
	}

	private Tag(ExpressionStatement statement) {
		super((MethodCallExpression) statement.getExpression());
		// Checked before caching, so a statement that is not a tag never enters the cache.
		Preconditions.checkArgument(isValidAST(statement), "AST node %s does not represent a  tag", statement);
		this.prefix = null;
		this.name = null;
		this.attributesMap = null;
		this.body = null;
	}

	/**
	 * Return the tag's prefix.
	 */
	public String getPrefix() {
		if (this.prefix != null) {
			return this.prefix;
		}
		TupleExpression argsExpr = (TupleExpression) getReferenceAST().getArguments();
		return ((ConstantExpression) argsExpr.getExpression(0)).getText();
	}

	/**
	 * Return the tag's name, without its prefix.
	 */
	public String getName() {
		if (this.name != null) {
			return this.name;
		}
		TupleExpression argsExpr = (TupleExpression) getReferenceAST().getArguments();
		return ((ConstantExpression) argsExpr.getExpression(1)).getText();
	}

	/**
	 * Return the collection of this tag's attributes.
	 */
	public Collection<TagAttribute> getAttributes() {
		return getAttributesMap().values();
	}

	/**
	 * Return the attribute with the given name.
	 */
	public Optional<TagAttribute> getAttribute(String name) {
		return Optional.fromNullable(getAttributesMap().get(name));
	}

	/**
	 * For AST-backed tags the map is rebuilt on every call; TagAttribute.of returns the cached
	 * attribute per value expression.
	 */
	private Map<String, TagAttribute> getAttributesMap() {
		if (this.attributesMap != null) {
			return this.attributesMap;
		}
		TupleExpression argsExpr = (TupleExpression) getReferenceAST().getArguments();
		MapExpression map = (MapExpression) argsExpr.getExpression(2);

		Iterable<TagAttribute> attributes = Iterables.transform(map.getMapEntryExpressions(),
				new Function<MapEntryExpression, TagAttribute>() {

					@Override
					public TagAttribute apply(MapEntryExpression mapEntry) {
						// Attribute keys must be constant expressions; other key kinds fail the
						// cast.
						String name = ((ConstantExpression) mapEntry.getKeyExpression()).getText();
						Expression value = mapEntry.getValueExpression();
						return TagAttribute.of(name, value);
					}

				});

		return createAttributeMap(attributes);
	}

	private static Map<String, TagAttribute> createAttributeMap(Iterable<? extends TagAttribute> attributes) {

		ImmutableMap.Builder<String, TagAttribute> attributesMap = ImmutableMap.builder();
		for (TagAttribute attribute : attributes) {
			// The builder keeps iteration order, and build() throws IllegalArgumentException if
			// two attributes share a name.
			attributesMap.put(attribute.getName(), attribute);
		}

		return attributesMap.build();
	}

	/**
	 * Determine whether this tag has a body.
	 */
	public boolean isBodyPresent() {
		return getBody().isPresent();
	}

	/**
	 * Return this tag's body, if any.
	 */
	public Optional<ClosureExpression> getBody() {
		if (this.body != null) {
			return this.body;
		}
		TupleExpression argsExpr = (TupleExpression) getReferenceAST().getArguments();
		// A body exists only when a fourth argument follows prefix, name and attributes.
		if (argsExpr.getExpressions().size() > 3) {
			return Optional.of((ClosureExpression) argsExpr.getExpression(3));
		}
		return Optional.absent();
	}
	
	public Position getExpandedPosition() {
		return getReferenceASTPosition();
	}

	public Position getExpandedLastPosition() {
		return getReferenceASTLastPosition().offset(-1);
	}

	@Override
	public String toString() {
		return new StringBuilder("Tag [prefix: ").append(getPrefix()).append(", name: ").append(getName())
				.append(", attributes: ").append(getAttributes()).toString();
	}

}
