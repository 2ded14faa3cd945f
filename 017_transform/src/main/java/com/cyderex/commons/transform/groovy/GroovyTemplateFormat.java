package com.cyderex.commons.transform.groovy;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the format of the templates.
 */
public final class GroovyTemplateFormat implements Cloneable {

	/**
	 * The default {@link #setDelimiters(String, String, String, String) section
	 * start delimiter}. The default is a group of <%
	 */
	public static final String DEFAULT_SECT_START_DELIMITER = "<%";
	
	/**
	 * The default {@link #setDelimiters(String, String, String, String) section
	 * end delimiter}. The default is a group of %>
	 */
	public static final String DEFAULT_SECT_END_DELIMITER = "%>";
	
	/**
	 * The default {@link #setDelimiters(String, String, String, String) expression
	 * start delimiter}. The default is a group of <%=
	 */
	public static final String DEFAULT_EXPR_START_DELIMITER = "<%=";
	
	/**
	 * The default {@link #setDelimiters(String, String, String, String) expression
	 * end delimiter}. The default is a group of %>
	 */
	public static final String DEFAULT_EXPR_END_DELIMITER = "%>";
	
	/**
	 * These fields are package-private so that GroovyTemplatePrinter can read them directly.
	 */
	String sectStartDelimiter = DEFAULT_SECT_START_DELIMITER;
	String sectEndDelimiter = DEFAULT_SECT_END_DELIMITER;
	String exprStartDelimiter = DEFAULT_EXPR_START_DELIMITER;
	String exprEndDelimiter = DEFAULT_EXPR_END_DELIMITER;
	boolean hideDelimitersDirective = false;
	
	public GroovyTemplateFormat() {
		
	}
	
	/**
	 * A null base leaves every field at its default value.
	 */
	public GroovyTemplateFormat(GroovyTemplateFormat baseFormat) {
		if (baseFormat != null) {
			this.sectStartDelimiter = baseFormat.sectStartDelimiter;
			this.sectEndDelimiter = baseFormat.sectEndDelimiter;
			this.exprStartDelimiter = baseFormat.exprStartDelimiter;
			this.exprEndDelimiter = baseFormat.exprEndDelimiter;
			this.hideDelimitersDirective = baseFormat.hideDelimitersDirective;
		}
	}

	/**
	 * Sets the delimiters for the scripts. In a template, you can insert pieces
	 * of Groovy script:
	 * <ul>
	 * <li>by using a <em>section</em>, a block of source text enclosed by two
	 * specific delimiters.
	 * <pre>
	 * {@code
	 * <% println("hello") %>
	 * }
	 * </pre>
	 * </li>
	 * <li>by using an <em>expression</em>, a shortcut to print to output the
	 * result of a block of source text enclosed by two specific delimiters,
	 * which is invoked toString on the resulting object. Invoking an expression
	 * such as {@code <%= greeting %>}
	 * <pre>
	 * {@code
	 * <%= greeting %>
	 * }
	 * </pre>
	 * is equivalent to: {@code<% print (greeting) %>}
	 * <pre>
	 * {@code
	 * <% print (greeting) %>
	 * }
	 * </pre>
	 * </li>
	 * </ul>
	 * In general, when defining multi-char delimiters, avoid using
	 * bracket-notation in order to avoid conflicts with Groovy code. For
	 * example, avoid: [% &lt;% %&gt; %]
	 * 
	 * 
	 * @param sectStartDelimiter
	 *          the start delimiter for a <em>section</em>.
	 * @param sectEndDelimiter
	 *          the end delimiter for a <em>section</em>.
	 * @param exprStartDelimiter
	 *          the start delimiter for an <em>expression</em>.
	 * @param exprEndDelimiter
	 *          the end delimiter for an <em>expression</em>.
	 *          
	 * @throws IllegalArgumentException
	 *           if any of parameters is <code>null</code> or
	 *           {@link StringUtils#isBlank(String) blank}, or if the section
	 *           and expression start delimiters are the same
	 */
	public final void setDelimiters(String sectStartDelimiter,
			String sectEndDelimiter, String exprStartDelimiter,
			String exprEndDelimiter) {
		// End delimiters may be equal to each other, and the defaults are both "%>". Only the two
		// start delimiters must differ. One start delimiter may be a prefix of the other, as with
		// "<%" and "<%=".
		if (StringUtils.isBlank(sectStartDelimiter)) {
			throw new IllegalArgumentException(
					"Section start delimiter is required");
		}
		this.sectStartDelimiter = sectStartDelimiter;
		if (StringUtils.isBlank(sectEndDelimiter)) {
			throw new IllegalArgumentException(
					"Section end delimiter is required");
		}
		this.sectEndDelimiter = sectEndDelimiter;
		if (StringUtils.isBlank(exprStartDelimiter)) {
			throw new IllegalArgumentException(
					"Expression start delimiter is required");
		}
		this.exprStartDelimiter = exprStartDelimiter;
		if (StringUtils.isBlank(exprEndDelimiter)) {
			throw new IllegalArgumentException(
					"Expression end delimiter is required");
		}
		this.exprEndDelimiter = exprEndDelimiter;
		// This check runs after all four fields have been assigned.
		if (sectStartDelimiter.equals(exprStartDelimiter)) {
			throw new IllegalArgumentException(
					"Section and expression start delimiters cannot be the same");
		}
	}

	/**
	 * Sets whether the <code>#?... </code> directive should be hidden during
	 * the externalization of edited templates.
	 */
	public final void setHideDelimitersDirective(
			boolean hideDelimitersDirective) {
		this.hideDelimitersDirective = hideDelimitersDirective;
	}

	/**
	 * For internal use only: builds a format from legacy properties
	 */
	static final GroovyTemplateFormat fromLegacyMap(Map properties) {
		// The four delimiter keys are required, and a missing key throws IllegalArgumentException.
		// Their values are cast to String, so a value of any other type fails the cast.
		String sectionStartDelim = (String) getProperty(
				"sectionStartDelimiter", properties, true);
		String sectionEndDelim = (String) getProperty("sectionEndDelimiter",
				properties, true);
		String exprStartDelim = (String) getProperty(
				"expressionStartDelimiter", properties, true);
		String exprEndDelim = (String) getProperty("expressionEndDelimiter",
				properties, true);
		boolean hideDelimsDir = false;
		// This key is optional. The value is read through toString, so Boolean.TRUE and the text
		// "true" (in any letter case) both give true. Any other value gives false.
		if (getProperty("hideDelimitersDirective", properties, false) != null) {
			hideDelimsDir = Boolean.valueOf(
					getProperty("hideDelimitersDirective", properties, false)
							.toString()).booleanValue();
		}
		GroovyTemplateFormat format = new GroovyTemplateFormat();
		format.setDelimiters(sectionStartDelim, sectionEndDelim,
				exprStartDelim, exprEndDelim);
		format.setHideDelimitersDirective(hideDelimsDir);
		return format;
	}

	private final static Object getProperty(String name, Map properties,
			boolean required) {
		// properties must not be null. A key that maps to null is treated the same as an absent
		// key.
		Object value = properties.get(name);
		if (required && value == null) {
			throw new IllegalArgumentException("Expected a property named '"
					+ name + "'");
		}
		return value;
	}

}
