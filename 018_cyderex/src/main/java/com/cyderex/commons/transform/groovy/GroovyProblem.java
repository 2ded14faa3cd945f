/*
 * Represents one diagnostic (a severity, a capitalized description, an optional Span and an
 * optional cause) and turns Groovy compiler output into arrays of them. fromGroovyException and
 * fromErrorCollector are the entry points; they unwrap a Groovy exception or ErrorCollector and
 * pass each message to fromMessage, which chooses the description and location by message type.
 * Groovy reports 1-based lines and columns, and both computeSpan overloads shift them to 0-based
 * before mapping them through a RelocationMap into a target Span. computeDescription replaces some
 * parser messages with shorter wording and strips the trailing position text from the rest.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.RelocationMap;
import com.cyderex.commons.transform.Span;

import groovy.lang.GroovyRuntimeException;

import groovyjarjarantlr.MismatchedTokenException;
import groovyjarjarantlr.NoViableAltException;
import groovyjarjarantlr.Token;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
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

public class GroovyProblem {
	
	/**
	 * Severities rise from INFO to ERROR; fromErrorCollector assigns only ERROR and WARNING.
	 */
	public static final int INFO = 0;
	
	public static final int WARNING = 1;
	
	public static final int ERROR = 2;

    /**
     * Each pattern's first group captures the offending name, and computeSpan uses that name's
     * length as the span width when the parser supplies no token.
     */
    private static final Pattern[] TOKEN_PATTERNS = {
        // Pattern for the Duplicate Local Variable error
        Pattern.compile("^The current scope already contains a variable of the name (\\w+)\\s*@.*$",
                        Pattern.DOTALL)
    };    
    
	private int severity;
	private String description;
	private Span location;
	private Throwable cause;
	
	public GroovyProblem(int severity, String description) {
		this(severity, description, null, null);
	}

	public GroovyProblem(int severity, String description, Span location) {
		this(severity, description, location, null);
	}

	public GroovyProblem(int severity, String description, Span location,
			Throwable cause) {
		super();
		this.severity = severity;
		// StringUtils.capitalize turns "unexpected token" into "Unexpected token" and leaves null
		// as null.
		this.description = StringUtils.capitalize(description);
		this.location = location;
		this.cause = cause;
	}

	public int getSeverity() {
		return severity;
	}

	public String getDescription() {
		return description;
	}

	public Span getLocation() {
		return location;
	}
	
	/**
	 * Settable so GroovyProblemCollector can stamp a location onto problems after they were
	 * recorded.
	 */
	public void setLocation(Span location) {
		this.location = location;
	}

	public Throwable getCause() {
		return cause;
	}
	
	//-------------------------------------------------------------------------

	static GroovyProblem[] fromGroovyException(GroovyRuntimeException e,
			RelocationMap relocMap) {
		List problems = new ArrayList();
		// The span of the exception's node becomes the fallback for every collected message that
		// carries no position of its own.
		if (e instanceof MultipleCompilationErrorsException) {
			Span defaultLocation = computeSpan(e.getNode(), relocMap);
			ErrorCollector collector = ((MultipleCompilationErrorsException) e).getErrorCollector();
			CollectionUtils.addAll(problems, fromErrorCollector(collector, defaultLocation, relocMap));
		} else if (e instanceof RuntimeParserException) {
			// throwParserException rethrows the wrapped SyntaxException, and the problem is built
			// in the catch block, so if nothing is thrown no problem is added.
			try {
				((RuntimeParserException) e).throwParserException();
			} catch (SyntaxException se) {
				Span location = computeSpan(se, relocMap, null);
				problems.add(new GroovyProblem(ERROR,
						computeDescription(se, location), location, se));
			}
		} else {
			// Any other runtime exception gives a single ERROR with its message minus the location
			// text, placed at its node when it has one.
			problems.add(new GroovyProblem(ERROR, e.getMessageWithoutLocationText(),
					computeSpan(e.getNode(), relocMap), e));
		}
		return (GroovyProblem[]) problems
				.toArray(new GroovyProblem[problems.size()]);
	}

	static GroovyProblem[] fromErrorCollector(ErrorCollector collector,
			Span defaultLocation, RelocationMap relocMap) {
		List problems = new ArrayList();
		// Errors are converted before warnings, so all errors precede all warnings in the result,
		// and each message yields at most one problem.
		for (int i = 0; i < collector.getErrorCount(); i++) {
			Message message = collector.getError(i);
			CollectionUtils.addAll(problems, fromMessage(message, ERROR,
					defaultLocation, relocMap));
		}
		for (int i = 0; i < collector.getWarningCount(); i++) {
			Message message = collector.getWarning(i);
			CollectionUtils.addAll(problems, fromMessage(message, WARNING,
					defaultLocation, relocMap));
		}
		return (GroovyProblem[]) problems
				.toArray(new GroovyProblem[problems.size()]);
	}

    private static GroovyProblem[] fromMessage(Message message, int severity, 
    		Span defaultLocation, RelocationMap relocMap) {
    	List problems = new ArrayList();
		Span location = null;
		String description = null;
		Throwable cause = null;
		if (message instanceof ExceptionMessage) {
			// For an ExceptionMessage the wrapped exception supplies both the cause and the
			// description.
			cause = ((ExceptionMessage) message).getCause();
			description = cause.getMessage();
		} else if (message instanceof SimpleMessage) {
		    description = ((SimpleMessage) message).getMessage();
		} else if (message instanceof SyntaxErrorMessage) {
	        SyntaxException se = ((SyntaxErrorMessage) message).getCause();
	        if (se.getMessage() != null && se.getMessage().startsWith("unable to resolve class")) {
	        	// Unresolved class errors are not reported
	        	return new GroovyProblem[0];
	        }
	        location = computeSpan(se, relocMap, getSourceUnit(message));
	        description = computeDescription(se, location);
        	cause = se;
        }
		// Only syntax errors set a location above; other messages take defaultLocation, which may
		// itself be null.
		if (location == null) {
			location = defaultLocation;
		}
		// Falls back to the message's own rendered text, covering unhandled message types and
		// exceptions without a message.
		if (description == null) {
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        message.write(pw);
	        description = sw.toString();
		}
		problems.add(new GroovyProblem(severity, description, location, cause));
		// Always a zero- or one-element array, which callers append with CollectionUtils.addAll.
		return (GroovyProblem[]) problems.toArray(new GroovyProblem[problems.size()]);
    }

	static GroovyProblem[] fromEvaluateProblem(EvaluateProblem problem) {
		// The resulting problem has no location and no cause.
		return new GroovyProblem[] { new GroovyProblem(ERROR, problem.getDescription()) };
	}
	
    private static SourceUnit getSourceUnit(Message message) {
    	if (message instanceof SyntaxErrorMessage) {
    		try {
    			// The SourceUnit is read reflectively from the declared field named source; access
    			// is forced only when the field's type is SourceUnit, and any failure, such as a
    			// missing field, yields null.
    			Field sourceField = SyntaxErrorMessage.class.getDeclaredField("source");
    			if (SourceUnit.class.isAssignableFrom(sourceField.getType())) {
    				sourceField.setAccessible(true);
    			}
    			return (SourceUnit) sourceField.get(message);
    		} catch (Throwable e) {
    			return null;
    		}
    	} else {
    		return null;
    	}
    }

    private static String computeDescription(SyntaxException syntaxException, Span location) {
		Throwable cause = syntaxException.getCause();
		if (cause instanceof NoViableAltException) {
			String tokenText = ((NoViableAltException) cause).token.getText();
			// When no viable alternative was found at a null, ";" or "}" token, a generic
			// end-of-statement message is used instead of the parser text.
			if (tokenText == null || ";".equals(tokenText) || "}".equals(tokenText)) {
				return "Unexpected end of expression or statement";
			} else if (location != null && (location.getLength() > 0)
					&& (location.getLength() != tokenText.length())) {
				// A non-empty location whose width differs from the token's length is reported
				// with this fixed wording.
				return "Malformed code before tag";
			}
		}
		return StringUtils.substringBefore(
				syntaxException.getMessage(), "@ line").trim();
	}
    
    private static Span computeSpan(ASTNode node,
			RelocationMap relocMap) {
    	if (node == null) {
    		return null;
    	} else {
	        return relocMap.computeTargetSpan(node.getLineNumber() - 1,
	                node.getColumnNumber() - 1,
	                node.getLastLineNumber() - 1,
	                node.getLastColumnNumber() - 1);
		}
	}

	private static Span computeSpan(SyntaxException syntaxException,
			RelocationMap relocMap, SourceUnit sourceUnit) {
    	if (syntaxException == null) {
    		return null;
    	} else {
    		Throwable cause = syntaxException.getCause();
    		Token token = null;
    		// The offending token can come from either kind of ANTLR exception.
    		if (cause instanceof NoViableAltException) {
    			token = ((NoViableAltException) cause).token;
    		} else if (cause instanceof MismatchedTokenException) {
    			token = ((MismatchedTokenException) cause).token;
    		}
    		if ((token != null) && (token.getText() != null)) {
    			return relocMap.computeTargetSpan(syntaxException.getLine() - 1, syntaxException.getStartColumn() - 1,
	    				syntaxException.getLine() - 1, syntaxException.getStartColumn() + token.getText().length() - 1);
    		} else {
	    		String tokenText = null;
	            // The first matching pattern wins.
	            for (int i = 0; i < TOKEN_PATTERNS.length; i++) {
	            	Matcher m = TOKEN_PATTERNS[i].matcher(syntaxException.getMessage());
	                if (m.matches()) {
	                    tokenText = m.group(1);
	                    break;
	                }
	            }
	            int startLine, endLine, startColumn, endColumn;
	            if (tokenText != null) {
	                startLine = syntaxException.getLine() - 1;
	                endLine = syntaxException.getLine() - 1;
	                startColumn = syntaxException.getStartColumn() - 1;
	                endColumn = startColumn + tokenText.length() - 1;
	            } else {
	                startLine = syntaxException.getLine() - 1;
	                endLine = syntaxException.getLine() - 1;
	                startColumn = syntaxException.getStartColumn() - 1;
	                // Without a token or pattern match, the exception's own end column is used,
	                // shifted to 0-based like the start.
	                endColumn = syntaxException.getEndColumn() - 1;
	            }
	            return relocMap.computeTargetSpan(
	            		startLine,
	            		startColumn,
	            		endLine,
	            		endColumn);
    		}
    	}
	}
}
