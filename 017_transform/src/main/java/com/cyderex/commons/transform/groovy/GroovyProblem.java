/*
 * Turns Groovy compiler and runtime failures into GroovyProblem records. Each record holds a
 * severity, a capitalized description, an optional Span and an optional cause. fromGroovyException
 * sorts an exception into one of three cases. For multiple compilation errors it walks the
 * ErrorCollector through fromErrorCollector and fromMessage; for a parser exception it unwraps the
 * SyntaxException. Every position is made zero-based and passed through the caller's
 * RelocationMap, so spans refer to the mapped target text. Syntax errors get a reworded
 * description from computeDescription, based on the ANTLR token that failed.
 */
package com.cyderex.commons.transform.groovy;

import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.Token;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.transform.RelocationMap;
import com.cyderex.commons.transform.Span;

import groovy.lang.GroovyRuntimeException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SimpleMessage;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.RuntimeParserException;
import org.codehaus.groovy.syntax.SyntaxException;

public final class GroovyProblem {
	public enum Severity {
		INFO, WARNING, ERROR
	}

	/**
	 * Covers messages whose offending token is not carried by an ANTLR exception; group 1 captures
	 * the variable name, so a duplicate variable "count" gives "count". DOTALL lets the text after
	 * '@' run over several lines.
	 */
	private static final Pattern[] TOKEN_PATTERNS = {
		Pattern.compile(
			"^The current scope already contains a variable of the name (\\w+)\\s*@.*$",
			Pattern.DOTALL
		)
	};

    private Severity severity;
    private String description;
	@Nullable
    private Span location;
	@Nullable
    private Throwable cause;

    public GroovyProblem(final Severity severity, final String description) {
        this(severity, description, null, null);
    }

    public GroovyProblem(final Severity severity, final String description, final Span location) {
        this(severity, description, location, null);
    }

    public GroovyProblem(final Severity severity, final String description, @Nullable final Span location, @Nullable final Throwable cause) {
        this.severity = severity;
        // StringUtils.capitalize upper-cases only the first character and passes null through, so
        // "unexpected token" becomes "Unexpected token".
        this.description = StringUtils.capitalize(description);
        this.location = location;
        this.cause = cause;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getDescription() {
        return description;
    }

	@Nullable
	public Span getLocation() {
        return location;
    }

	/**
	 * Lets GroovyProblemCollector give problems recorded while their location was still unknown a
	 * location afterwards.
	 */
	public void setLocation(@Nullable final Span location) {
		this.location = location;
	}

	@Nullable
	public Throwable getCause() {
		return cause;
	}

    /**
     * Returns an unmodifiable list. The last branch always yields exactly one problem, while the
     * parser branch yields one only when a SyntaxException is caught.
     */
    static List<GroovyProblem> fromGroovyException(GroovyRuntimeException e, final RelocationMap relocMap) {
    	final List<GroovyProblem> problems = Lists.newArrayList();
		if (e instanceof MultipleCompilationErrorsException) {
    		// The exception's own node, if it has one, becomes the fallback location for messages
    		// that carry none; a null node gives a null fallback.
    		final Span defaultLocation = computeSpan(e.getNode(), relocMap);
    		final ErrorCollector collector = ((MultipleCompilationErrorsException)e).getErrorCollector();
    		problems.addAll(fromErrorCollector(collector, defaultLocation, relocMap));
    	}
		else if(e instanceof RuntimeParserException) {
			try {
				((RuntimeParserException)e).throwParserException();
			} catch (SyntaxException se) {
				// No SourceUnit is at hand here, so null is passed.
				final Span location = computeSpan(se, relocMap, null);
				problems.add(new GroovyProblem(Severity.ERROR, computeDescription(se, location), location, se));
			}
		}
		else {
			problems.add(new GroovyProblem(Severity.ERROR, e.getMessageWithoutLocationText(), computeSpan(e.getNode(), relocMap), e));
		}
    	return Collections.unmodifiableList(problems);
    }

    /**
     * Errors are listed before warnings, each in collector order, and each message gives zero or
     * one problem.
     */
    @SuppressWarnings("unchecked")
    static List<GroovyProblem> fromErrorCollector(final ErrorCollector collector, @Nullable Span defaultLocation, final RelocationMap relocMap) {
    	final List<GroovyProblem> problems = Lists.newArrayList();
    	for (int i = 0; i < collector.getErrorCount(); ++i) {
    		problems.addAll(fromMessage(collector.getError(i), Severity.ERROR, defaultLocation, relocMap));
    	}
    	for (int i = 0; i < collector.getWarningCount(); ++i) {
    		problems.addAll(fromMessage(collector.getWarning(i), Severity.WARNING, defaultLocation, relocMap));
    	}
    	return Collections.unmodifiableList(problems);
    }

	/**
	 * Yields at most one problem. The description comes from the exception cause, the plain
	 * message text, or the reworded syntax error, depending on the message type. Any other message
	 * type falls back to its own written output.
	 */
	private static List<GroovyProblem> fromMessage(final Message message, final Severity severity, @Nullable Span defaultLocation, final RelocationMap relocMap) {
    	final List<GroovyProblem> problems = Lists.newArrayList();
    	Span location = null;
    	String description = null;
    	Throwable cause = null;
    	if (message instanceof ExceptionMessage) {
    		cause = ((ExceptionMessage)message).getCause();
    		description = cause.getMessage();
    	}
    	else if (message instanceof SimpleMessage) {
    		description = ((SimpleMessage)message).getMessage();
    	}
    	else if(message instanceof SyntaxErrorMessage) {
    		final SyntaxException se = ((SyntaxErrorMessage)message).getCause();
    		// Messages about unresolved classes are dropped entirely and produce no problem.
    		if (se.getMessage() != null && se.getMessage().startsWith("unable to resolve class")) {
    			// ignore unresolved class
    			return ImmutableList.of();
    		}
    		location = computeSpan(se, relocMap, getSourceUnit(message));
    		description = computeDescription(se, location);
			cause = se;
    	}
    	// Only syntax errors compute a location, so the other message types always take the
    	// fallback.
    	if (location == null) {
    		location = defaultLocation;
    	}
    	if (description == null) {
    		final StringWriter sw = new StringWriter();
    		message.write(new PrintWriter(sw));
    		description = sw.toString();
    	}
        problems.add(new GroovyProblem(severity, description, location, cause));
    	return Collections.unmodifiableList(problems);
    }

    static List<GroovyProblem> fromEvaluateProblem(EvaluateProblem problem) {
    	return ImmutableList.of(new GroovyProblem(Severity.ERROR, problem.getDescription()));
    }

	@Nullable
    private static SourceUnit getSourceUnit(Message message) {
		if (message instanceof SyntaxErrorMessage) {
			try {
				final Field sourceField = SyntaxErrorMessage.class.getDeclaredField("source");
				if (SourceUnit.class.isAssignableFrom(sourceField.getType())) {
					sourceField.setAccessible(true);
				}
				return (SourceUnit) sourceField.get(message);
			} catch (final Throwable e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Example: a failing token "foo" with a located span of length 5 gives "Syntax error:
	 * Malformed code before tag". A span of length 3, or a cause that is not NoViableAltException,
	 * falls through to the original message with a "Syntax error: " prefix.
	 */
	private static String computeDescription(final SyntaxException syntaxException, final Span location) {
		final Throwable cause = syntaxException.getCause();
		if (cause instanceof NoViableAltException) {
			final String tokenText = ((NoViableAltException)cause).token.getText();
			// A null, ';' or '}' token means the parser hit the end of a statement before the
			// expression was complete.
			if (tokenText == null || ";".equals(tokenText) || "}".equals(tokenText)) {
				return "Syntax error: Unexpected end of expression or statement";
			}
			if (location != null && location.getLength() > 0 && location.getLength() != tokenText.length()) {
				return "Syntax error: Malformed code before tag";
			}
		}
		return new StringBuilder("Syntax error: ").append(syntaxException.getOriginalMessage()).toString();
	}

	/**
	 * Subtracts one from each coordinate because Groovy numbers lines and columns from 1. Returns
	 * null for a null node so that callers can fall back.
	 */
	private static Span computeSpan(ASTNode node, final RelocationMap relocMap) {
		if (node == null) {
			return null;
		}
		return relocMap.computeTargetSpan(node.getLineNumber()-1, node.getColumnNumber()-1, node.getLastLineNumber()-1, node.getLastColumnNumber()-1);
	}

	/**
	 * Finds the end column by three means, tried in order: the text of the ANTLR token, a name
	 * captured by TOKEN_PATTERNS, or the exception's own end column. Every result lies on the
	 * exception's start line.
	 */
	private static Span computeSpan(final SyntaxException syntaxException, final RelocationMap relocMap, @Nullable final SourceUnit sourceUnit) {
		final Throwable cause = syntaxException.getCause();
		Token token = null;
		if (cause instanceof NoViableAltException) {
			token = ((NoViableAltException) cause).token;
		} else if (cause instanceof MismatchedTokenException) {
			token = ((MismatchedTokenException)cause).token;
		}
		// Example: start column 5 and token text "abc" give target columns 4 to 7 on the
		// zero-based line.
		if (token != null && token.getText() != null) {
			return relocMap.computeTargetSpan(
				syntaxException.getLine()-1,
				syntaxException.getStartColumn()-1,
				syntaxException.getLine()-1,
				syntaxException.getStartColumn()+token.getText().length()-1
			);
		}
		String tokenText = null;
		for (int i = 0; i < TOKEN_PATTERNS.length; ++i) {
			// The first matching pattern wins.
			final Matcher m = TOKEN_PATTERNS[i].matcher(syntaxException.getMessage());
			if (m.matches()) {
				tokenText = m.group(1);
				break;
			}
		}
		int startLine, endLine, startColumn, endColumn;
		if (tokenText != null) {
			startLine = endLine = syntaxException.getLine()-1;
			startColumn = syntaxException.getStartColumn()-1;
			// Example: start column 5 and the captured name "x" give columns 4 to 4.
			endColumn = startColumn + tokenText.length()-1;
		} else {
			startLine = syntaxException.getLine()-1;
			endLine = syntaxException.getLine()-1;
			startColumn = syntaxException.getStartColumn()-1;
			endColumn = syntaxException.getEndColumn()-1;
		}
		return relocMap.computeTargetSpan(startLine, startColumn, endLine, endColumn);
	}
}
