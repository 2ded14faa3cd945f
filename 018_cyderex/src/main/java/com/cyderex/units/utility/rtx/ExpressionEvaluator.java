/*
 * Parses and evaluates an expression string by recursive descent in one pass, with no token list
 * or tree. Each grammar method reads from the shared cursor pos, consumes operators through eat,
 * and returns a BigDecimal or, for an array variable, a BigDecimal[]. Precedence runs from
 * comparison (lowest) through additive, term and power down to unary and primary, and only
 * function arguments may be arrays. Variables must be added before getBigDecimalValue, which
 * resets pos so the instance can be evaluated again.
 */
package com.cyderex.units.utility.rtx;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates the arithmetic expressions of the math unit: numbers, variables (numbers or arrays
 * of numbers), + - * / % ^, unary minus, parentheses, comparisons (&lt; &lt;= &gt; &gt;= == !=, 1
 * for true, 0 for false) and the functions abs, sqrt, round, floor, ceil, exp, log, sin, cos,
 * tan, pow(x, y), and sum, avg, min, max, count over their arguments (arrays count element by
 * element). Computation is decimal (34 digits); getDoubleValue gives the double of the result.
 */
public class ExpressionEvaluator {

	private static final MathContext MC = MathContext.DECIMAL128;

	private final String expression;

	private final Map variables = new HashMap();

	/**
	 * Index of the next unread character, shared and advanced by all parsing methods.
	 */
	private int pos;

	public ExpressionEvaluator(String expression) {
		this.expression = expression;
	}

	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	public static BigDecimal parseBigDecimal(String s) {
		return new BigDecimal(s.trim());
	}

	public static Double parseDouble(String s) {
		return Double.valueOf(s.trim());
	}

	public static BigDecimal[] toBigDecimalArray(String[] values) {
		BigDecimal[] a = new BigDecimal[values.length];
		for (int i = 0; i < values.length; i++) a[i] = parseBigDecimal(values[i]);
		return a;
	}

	public static Double[] toDoubleArray(String[] values) {
		Double[] a = new Double[values.length];
		for (int i = 0; i < values.length; i++) a[i] = parseDouble(values[i]);
		return a;
	}

	public BigDecimal getBigDecimalValue() {
		pos = 0;
		Object v = comparison();
		skip();
		// Anything left after the top-level comparison is an error: for "2 3", parsing stops after
		// 2 and the error reports "3".
		if (pos < expression.length()) {
			throw new NumberFormatException("Unexpected '" + expression.substring(pos) + "' in " + expression);
		}
		return number(v);
	}

	public Double getDoubleValue() {
		return Double.valueOf(getBigDecimalValue().doubleValue());
	}

	private void skip() {
		while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) pos++;
	}

	private boolean eat(String token) {
		skip();
		if (expression.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) return (BigDecimal) v;
		// Other Numbers go through their text, so a Double 0.1 becomes exactly 0.1 rather than its
		// binary expansion.
		if (v instanceof Number) return new BigDecimal(v.toString());
		throw new NumberFormatException("An array is no number");
	}

	private static BigDecimal bool(boolean b) {
		return b ? BigDecimal.ONE : BigDecimal.ZERO;
	}

	private Object comparison() {
		Object l = additive();
		while (true) {
			int c;
			// eat matches tokens literally, so "<=" and ">=" are tried before "<" and ">";
			// otherwise they would read as "<" followed by a stray "=". Comparisons chain left to
			// right on 1/0 results: 3 > 2 > 1 is 1 > 1, which gives 0.
			if (eat("<=")) c = 1; else if (eat(">=")) c = 2; else if (eat("==")) c = 3; else if (eat("!=")) c = 4;
			else if (eat("<")) c = 5; else if (eat(">")) c = 6; else return l;
			int r = number(l).compareTo(number(additive()));
			l = bool(c == 1 ? r <= 0 : c == 2 ? r >= 0 : c == 3 ? r == 0 : c == 4 ? r != 0 : c == 5 ? r < 0 : r > 0);
		}
	}

	private Object additive() {
		Object l = term();
		while (true) {
			if (eat("+")) l = number(l).add(number(term()), MC);
			else if (eat("-")) l = number(l).subtract(number(term()), MC);
			else return l;
		}
	}

	private Object term() {
		Object l = power();
		while (true) {
			if (eat("*")) l = number(l).multiply(number(power()), MC);
			else if (eat("/")) l = number(l).divide(number(power()), MC);
			else if (eat("%")) l = number(l).remainder(number(power()), MC);
			else return l;
		}
	}

	private Object power() {
		Object b = unary();
		// The exponent is parsed by power itself, which makes ^ right-associative: 2^3^2 is 2^9 =
		// 512. Because the base comes from unary, -2^2 is (-2)^2 = 4.
		if (eat("^")) {
			BigDecimal e = number(power());
			return pow(number(b), e);
		}
		return b;
	}

	private static BigDecimal pow(BigDecimal b, BigDecimal e) {
		// Whole exponents from 0 to 999 use exact BigDecimal.pow; negative, fractional or larger
		// ones go through double Math.pow. For example, 2^0.5 gives the double square root and
		// 2^-1 gives 0.5.
		if (e.signum() >= 0 && e.stripTrailingZeros().scale() <= 0 && e.compareTo(new BigDecimal(999)) <= 0) {
			return b.pow(e.intValue(), MC);
		}
		return new BigDecimal(Math.pow(b.doubleValue(), e.doubleValue()), MC);
	}

	private Object unary() {
		if (eat("-")) return number(unary()).negate();
		if (eat("+")) return unary();
		return primary();
	}

	private Object primary() {
		skip();
		if (eat("(")) {
			Object v = comparison();
			if (!eat(")")) throw new NumberFormatException("Missing ')' in " + expression);
			return v;
		}
		int start = pos;
		// A number starts with a digit or '.'; digits, dots and E/e are collected, and BigDecimal
		// rejects malformed text such as "1..2" with NumberFormatException.
		if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
			while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'
					|| expression.charAt(pos) == 'E' || expression.charAt(pos) == 'e')) pos++;
			return new BigDecimal(expression.substring(start, pos));
		}
		while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_')) pos++;
		String name = expression.substring(start, pos);
		if (name.length() == 0) {
			throw new NumberFormatException("Unexpected '" + expression.substring(start) + "' in " + expression);
		}
		// A name followed by "(" is a function call, whose arguments are full comparisons
		// separated by commas; "f()" gives an empty list.
		if (eat("(")) {
			java.util.List args = new java.util.ArrayList();
			if (!eat(")")) {
				do {
					args.add(comparison());
				} while (eat(","));
				if (!eat(")")) throw new NumberFormatException("Missing ')' in " + expression);
			}
			return function(name, args);
		}
		if (!variables.containsKey(name)) {
			throw new NumberFormatException("Unknown variable '" + name + "' in " + expression);
		}
		Object v = variables.get(name);
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			BigDecimal[] b = new BigDecimal[a.length];
			for (int i = 0; i < a.length; i++) b[i] = number(a[i]);
			return b;
		}
		return number(v);
	}

	private Object function(String name, java.util.List args) {
		java.util.List values = new java.util.ArrayList();
		for (int i = 0; i < args.size(); i++) {
			Object a = args.get(i);
			// Array arguments are flattened, so with a = {1, 2}, sum(a, 3) is 6 and count(a, 3) is
			// 3.
			if (a instanceof BigDecimal[]) values.addAll(java.util.Arrays.asList((BigDecimal[]) a));
			else values.add(a);
		}
		String n = name.toLowerCase();
		if ("count".equals(n)) return new BigDecimal(values.size());
		if ("sum".equals(n) || "avg".equals(n)) {
			BigDecimal s = BigDecimal.ZERO;
			for (int i = 0; i < values.size(); i++) s = s.add(number(values.get(i)), MC);
			// avg divides by the flattened count: avg(a, 3) is 6 / 3 = 2.
			return "sum".equals(n) ? s : s.divide(new BigDecimal(values.size()), MC);
		}
		if ("min".equals(n) || "max".equals(n)) {
			BigDecimal m = number(values.get(0));
			for (int i = 1; i < values.size(); i++) {
				BigDecimal v = number(values.get(i));
				if ("min".equals(n) ? v.compareTo(m) < 0 : v.compareTo(m) > 0) m = v;
			}
			return m;
		}
		if ("pow".equals(n)) return pow(number(values.get(0)), number(values.get(1)));
		BigDecimal x = number(values.get(0));
		if ("abs".equals(n)) return x.abs();
		// HALF_UP rounds halves away from zero: round(2.5) is 3 and round(-2.5) is -3, while
		// floor(-1.5) is -2 and ceil(-1.5) is -1.
		if ("round".equals(n)) return x.setScale(0, java.math.RoundingMode.HALF_UP);
		if ("floor".equals(n)) return x.setScale(0, java.math.RoundingMode.FLOOR);
		if ("ceil".equals(n)) return x.setScale(0, java.math.RoundingMode.CEILING);
		double d = x.doubleValue();
		double r;
		if ("sqrt".equals(n)) r = Math.sqrt(d);
		else if ("exp".equals(n)) r = Math.exp(d);
		else if ("log".equals(n)) r = Math.log(d);
		else if ("sin".equals(n)) r = Math.sin(d);
		else if ("cos".equals(n)) r = Math.cos(d);
		else if ("tan".equals(n)) r = Math.tan(d);
		else throw new NumberFormatException("Unknown function '" + name + "' in " + expression);
		// NaN and infinite results are rejected, so sqrt(-1) and log(0) throw ArithmeticException
		// instead of yielding an unrepresentable BigDecimal.
		if (Double.isNaN(r) || Double.isInfinite(r)) throw new ArithmeticException(name + "(" + d + ") has no value");
		return new BigDecimal(r, MC);
	}
}
