package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.MapMaker;
import com.google.common.primitives.UnsignedBytes;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;

/**
 * Represent a directive in an expanded script.
 * 
 * 
 * @see Directive
 */
public class Directive extends AbstractSyntheticGroovyNode<MethodCallExpression> implements TemplateNode, ScriptNode {

	public static final String METHOD_NAME = "__expDirective";

	/**
	 * MapMaker's weak keys compare statements by identity, and weak values let an entry go once
	 * nothing else holds the node.
	 */
	private static final ConcurrentMap<ExpressionStatement, Directive> CACHE = new MapMaker().weakKeys().weakValues()
			.concurrencyLevel(1).makeMap();

	/**
	 * Determine whether a given Groovy AST node represents a directive.
	 * 
	 * @param statement
	 *            the Groovy AST node
	 * @return {@code true} if the node represents a directive, {@code false}
	 *         otherwise
	 */
	public static boolean isValidAST(ExpressionStatement statement) {
		Preconditions.checkNotNull(statement);
		Expression expr = statement.getExpression();
		if (expr instanceof MethodCallExpression) {
			return Directive.METHOD_NAME.equals(((MethodCallExpression) expr).getMethodAsString());
		}
		return false;
	}

	/**
	 * Create a directive based on the corresponding Groovy AST node.
	 * 
	 * @param statement
	 *            the Groovy AST node
	 * @throws IllegalArgumentException
	 *             if the given Groovy AST node does not represent a directive
	 */
	public static Directive of(ExpressionStatement statement) {
		// Concurrent callers may each build a node, but putIfAbsent keeps the first stored one, so
		// one statement always maps to one Directive.
		Directive node = CACHE.get(statement);
		if (node == null) {
			Directive otherNode = CACHE.putIfAbsent(statement, node = new Directive(statement));
			node = otherNode != null ? otherNode : node;
		}
		return node;
	}

	// '#' followed by the directive name and, optionally, its comma-separated parameters
	private static final Pattern CODE_PATTERN = Pattern.compile("^#(\\S+)(?:\\s+(.+))?$");

	private Directive(ExpressionStatement statement) {
		super((MethodCallExpression) statement.getExpression());
		// A statement calling another method is rejected here, before anything is cached.
		Preconditions.checkArgument(isValidAST(statement), "AST node %s does not represent a directive", statement);
	}

	private String getDirectiveText() {
		TupleExpression argsExpr = (TupleExpression) getReferenceAST().getArguments();
		// The first call argument carries the directive text hex-encoded; see encode.
		return decode(((ConstantExpression) argsExpr.getExpression(0)).getText());
	}

	/**
	 * Return the directive's name.
	 */
	public String getName() {
		Matcher m = CODE_PATTERN.matcher(getDirectiveText());
		if (!m.matches()) {
			// Text not of the form "#name [params]" raises AssertionError, not a checked failure.
			throw new AssertionError("Invalid directive code");
		}
		return m.group(1);
	}

	/**
	 * Return the list of this directive's parameters.
	 */
	public List<String> getParameters() {
		Matcher m = CODE_PATTERN.matcher(getDirectiveText());
		if (!m.matches()) {
			throw new AssertionError("Invalid directive code");
		}
		if (m.group(2) == null) {
			return Collections.<String> emptyList();
		}
		// "#include a, b" gives name "include" and parameters ["a", "b"]; empty segments are kept,
		// so "a,,b" gives ["a", "", "b"].
		return Splitter.on(',').trimResults().splitToList(m.group(2));
	}

	@Override
	public String toString() {
		return new StringBuilder("Directive [").append(getDirectiveText()).append("]").toString();
	}

	/**
	 * Encode a directive text as a string of hexadecimal digits.
	 */
	public static String encode(String directiveText) {
		byte[] bytes = directiveText.getBytes(Charsets.UTF_8);
		StringBuilder s = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each UTF-8 byte becomes exactly two lowercase hex digits; padding keeps the leading
			// zero, so 0x0A is "0a", and "#" (0x23) is "23".
			s.append(Strings.padStart(UnsignedBytes.toString(b, 16), 2, '0'));
		}
		return s.toString();
	}

	/**
	 * Decode an hexadecimal-encoded directive text.
	 */
	public static String decode(String encodedDirectiveText) {
		// Expects an even number of hex digits; an odd trailing digit makes substring throw. An
		// empty string decodes to an empty string.
		byte[] bytes = new byte[encodedDirectiveText.length() / 2];
		for (int i = 0; i < encodedDirectiveText.length(); i += 2) {
			bytes[i / 2] = UnsignedBytes.parseUnsignedByte(encodedDirectiveText.substring(i, i + 2), 16);
		}
		// Byte sequences that are not valid UTF-8 come out as replacement characters.
		return new String(bytes, Charsets.UTF_8);
	}

}
