/*
 * Carries a user-facing generation error split into a title, a reason and a list of hints. An
 * optional target id and root XPath can be attached after construction through the setters.
 */
package com.cyderex.generator;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GenerationException extends Exception
{

	private static final long serialVersionUID = 1L;
	
	private String title;
	private String reason;
	private List<String> hints;
	private String targetId;
	private String rootXPath;

	/**
	 * A null hint list is replaced by an empty immutable list, so getHints never returns null.
	 */
	public GenerationException(final String theTitle, final String theReason, final List<String> theHints, final Throwable theCause) {
		super(theCause);
		this.title = theTitle;
		this.reason = theReason;
		this.hints = theHints;
		if(hints == null){
			hints = Collections.<String>emptyList();
		}
	}
	
	public String getTitle()
	{
		return title;
	}

	public String getReason()
	{
		return reason;
	}
	
	public List<String> getHints() {
		return hints;
	}
	
	public String getTargetId() {
		return targetId;
	}
	
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	
	public String getRootXPath() {
		return rootXPath;
	}
	
	public void setRootXPath(String rootXPath) {
		this.rootXPath = rootXPath;
	}
	
	@Override
	public String getMessage() {
		// Both parts are joined with ": " after null becomes empty, so a title of "Load" with a
		// null reason gives "Load: ".
		return StringUtils.join(new String[]{StringUtils.defaultString(getTitle()), StringUtils.defaultString(getReason())}, ": ");
	}

}
