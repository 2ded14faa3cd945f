/*
 * Describes the exception behind the current request for an error page. The constructor finds the
 * exception among request attributes and unwraps ServletException root causes. It then derives the
 * message, the failing service, the distinct detail messages and suggested fixes, in that order.
 * The getters return these as raw text or escaped for XML or HTML, selected by the format
 * constants. Exception classes used to choose fixes are looked up by name once and kept in static
 * fields shared by all instances.
 */
package com.cyderex.struts.exceptions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public final class ErrorInterpreter {

	/**
	 * Format selectors for the getters; any value other than XML_FORMAT or HTML_FORMAT returns
	 * text unchanged.
	 */
	public static final int XML_FORMAT = 1;

	public static final int HTML_FORMAT = 2;

	public static final int TEXT_FORMAT = 3;

	private HttpServletRequest request;

	private Throwable exception;

	private String message;

	private String occurred;

	private List details;

	private List fixes;

	/**
	 * These are filled lazily by computeFixes and reused by later instances.
	 */
	static Class rtxExceptionClass;

	static Class queryExceptionClass;

	static Class hibernateExceptionClass;

	static Class sqlExceptionClass;

	static Class stackOverflowErrorClass;

	/**
	 * The order matters: computeDetails compares against this.message, so the message must already
	 * be set. Fixes are wrapped unmodifiable, while details are kept as built.
	 */
	public ErrorInterpreter(HttpServletRequest request) {
		this.request = request;
		this.exception = extractException();
		this.message = computeMessage();
		this.occurred = computeOccurred();
		this.details = computeDetails();
		this.fixes = Collections.unmodifiableList(computeFixes());
	}

	/**
	 * The Struts attribute is checked first, then the servlet error attribute, then the JSP
	 * exception attribute. Unwrapping stops at a null root cause or at a cause that refers to
	 * itself. The result may be null.
	 */
	private Throwable extractException() {
		Throwable exc = (Throwable) request.getAttribute("org.apache.struts.action.EXCEPTION");
		if (exc == null) {
			exc = (Throwable) request.getAttribute("javax.servlet.error.exception");
		}
		if (exc == null) {
			exc = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
		}
		while (exc instanceof ServletException && ((ServletException) exc).getRootCause() != null
				&& ((ServletException) exc).getRootCause() != exc) {
			exc = ((ServletException) exc).getRootCause();
		}
		return exc;
	}

	/**
	 * The message comes from the deepest throwable in the cause chain, falling back to its class
	 * name when its message is empty. It is "" when there is no exception.
	 */
	private String computeMessage() {
		if (exception != null) {
			Throwable exc = exception;
			List list = ExceptionUtils.getThrowableList(exception);
			if (!list.isEmpty()) {
				exc = (Throwable) list.get(list.size() - 1);
			}
			if (exc != null) {
				String msg = exc.getLocalizedMessage();
				if (StringUtils.isEmpty(msg)) {
					msg = exc.getClass().getName();
				}
				return msg;
			}
		}
		return "";
	}

	/**
	 * Each RTXException in the chain that carries a service overwrites the result, so the
	 * innermost one wins. Its class name is reduced to the simple name, with any javassist proxy
	 * suffix removed; a service with id "ord" and class "a.b.OrderService_$$_javassist_7" gives
	 * "ord [OrderService]". The result is null if no such exception is found.
	 */
	private String computeOccurred() {
		String occurred = null;
		for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) {
			Throwable exc = (Throwable) i.next();
			if (exc instanceof RTXException) {
				RTXService service = ((RTXException) exc).getService();
				if (service != null) {
					String className = service.getClass().getName();
					className = StringUtils.substringAfterLast(className, ".");
					className = StringUtils.substringBeforeLast(className, "_$$_javassist_");
					occurred = service.getId() + " [" + className + "]";
				}
			}
		}
		return occurred;
	}

	/**
	 * Non-empty messages are collected from outermost to innermost, skipping one that equals the
	 * previous entry; the messages "A", "A", "B" give ["A", "B"]. A single remaining entry equal
	 * to the main message is dropped so that it is not shown twice.
	 */
	private List computeDetails() {
		List details = new ArrayList();
		if (exception != null) {
			for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) {
				Throwable t = (Throwable) i.next();
				String msg = t.getLocalizedMessage();
				if (!StringUtils.isEmpty(msg)
						&& (details.isEmpty() || !msg.equals(details.get(details.size() - 1)))) {
					details.add(msg);
				}
			}
		}
		if (details.size() == 1 && details.get(0).equals(this.message)) {
			details.clear();
		}
		return details;
	}

	/**
	 * Hints from every RTXException in the chain come first. After that, one exclusive branch adds
	 * fixed advice, checked in this order: QueryException, then HibernateException with or without
	 * an SQLException, then a StackOverflowError whose full trace mentions Hibernate's
	 * StringHelper.replace. A failed class lookup is rethrown as NoClassDefFoundError, which
	 * aborts the constructor.
	 */
	private List computeFixes() {
		List fixes = new ArrayList();

		Class rtxClass = rtxExceptionClass;
		if (rtxClass == null) {
			try {
				rtxClass = Class.forName("com.cyderex.rtx.RTXException");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			rtxExceptionClass = rtxClass;
		}
		for (Iterator i = getExceptions(rtxClass).iterator(); i.hasNext();) {
			RTXException exc = (RTXException) i.next();
			fixes.addAll(exc.getHints());
		}

		Class queryClass = queryExceptionClass;
		if (queryClass == null) {
			try {
				queryClass = Class.forName("org.hibernate.QueryException");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			queryExceptionClass = queryClass;
		}

		if (hasException(queryClass)) {
			fixes.add("Run the 'Find Model Problems' command on the accessed page/operation");
			fixes.add("Run the 'Generate Selection' command on the accessed page/operation");
		} else {
			Class hibernateClass = hibernateExceptionClass;
			if (hibernateClass == null) {
				try {
					hibernateClass = Class.forName("org.hibernate.HibernateException");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				hibernateExceptionClass = hibernateClass;
			}
			if (hasException(hibernateClass)) {
				Class sqlClass = sqlExceptionClass;
				if (sqlClass == null) {
					try {
						sqlClass = Class.forName("java.sql.SQLException");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					sqlExceptionClass = sqlClass;
				}
				if (hasException(sqlClass)) {
					fixes
							.add("Refresh the database(s) and run the 'Find Model Problems' command on the data model");
					fixes.add("Check the database Runtime properties (if defined)");
					fixes.add("Run the 'Generate Selection' command on the accessed page/operation");
				} else {
					fixes.add("Run the 'Find Model Problems' command on the data model");
					fixes.add("Run the 'Generate Selection' command on the data model");
				}
			} else {
				Class overflowClass = stackOverflowErrorClass;
				if (overflowClass == null) {
					try {
						overflowClass = Class.forName("java.lang.StackOverflowError");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					stackOverflowErrorClass = overflowClass;
				}
				// Both checks must hold: the overflow error must be in the chain, and the named
				// frame must appear in its full trace text.
				if (hasException(overflowClass)
						&& ExceptionUtils.getFullStackTrace(exception).indexOf(
								"org.hibernate.util.StringHelper.replace") != -1) {
					fixes
							.add("Check the runtime log for a unit receiving too many parameters, thus leading to a very long SQL query");
				}
			}
		}

		return fixes;
	}

	/**
	 * Matches subclasses as well, anywhere in the cause chain.
	 */
	private boolean hasException(Class excClass) {
		for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) {
			Throwable exc = (Throwable) i.next();
			if (excClass.isAssignableFrom(exc.getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the matches in chain order, outermost first.
	 */
	private List getExceptions(Class excClass) {
		List excs = new ArrayList();
		for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) {
			Throwable exc = (Throwable) i.next();
			if (excClass.isAssignableFrom(exc.getClass())) {
				excs.add(exc);
			}
		}
		return excs;
	}

	public String getMessage(int format) {
		return format(message, format);
	}

	/**
	 * This is false both when no RTXException with a service was found and when no exception
	 * exists at all.
	 */
	public boolean hasOccurred() {
		return !StringUtils.isEmpty(occurred);
	}

	public String getOccurred() {
		return occurred;
	}

	public boolean hasDetails() {
		return !details.isEmpty();
	}

	/**
	 * For formats other than XML or HTML, the held list itself is returned rather than a copy.
	 */
	public List getDetails(int format) {
		return format(details, format);
	}

	public boolean hasFixes() {
		return !fixes.isEmpty();
	}

	public List getFixes(int format) {
		return format(fixes, format);
	}

	public String getExceptionStackTrace(int format) {
		return format(ExceptionUtils.getFullStackTrace(exception), format);
	}

	/**
	 * For example, "a<b's" becomes "a&lt;b&#39;s" in XML format.
	 */
	private String format(String s, int format) {
		if (format == XML_FORMAT) {
			// &apos; is not defined in HTML 4, so the numeric reference is used in its place.
			return StringUtils.replace(StringEscapeUtils.escapeXml(s), "&apos;", "&#39;");
		} else if (format == HTML_FORMAT) {
			return StringEscapeUtils.escapeHtml(s);
		} else {
			return s;
		}
	}

	/**
	 * Escaping builds a new list of the same size; the raw format returns the input list.
	 */
	private List format(List strs, int format) {
		if (format != XML_FORMAT && format != HTML_FORMAT) {
			return strs;
		} else {
			List formatted = new ArrayList(strs.size());
			for (Iterator i = strs.iterator(); i.hasNext();) {
				formatted.add(format((String) i.next(), format));
			}
			return formatted;
		}
	}

}
