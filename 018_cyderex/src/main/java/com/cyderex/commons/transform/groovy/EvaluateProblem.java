package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.RelocationMap;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Bean class to represent an evaluation problem. ({@link GroovyScript.evaluate()}
 *
 */
public class EvaluateProblem implements Serializable {

	private static final long serialVersionUID = 434087999516029220L;

	private String description;
	private File file;
	private Span location;

	/**
	 * Constructs a problem with unknown source file
	 */
	public EvaluateProblem() {
	}

	/**
	 * Constructs a problem with unknown source file
	 * 
	 * @param description
	 */
	public EvaluateProblem(String description) {
		this(description, null, null);
	}

	/**
	 * Constructs a problem
	 * 
	 * @param description
	 * @param file
	 * @param location
	 */
	public EvaluateProblem(String description, File file, Span location) {
		// A null description becomes "Problem", and the first letter is always upper-cased.
		this.description = StringUtils.capitalize(
				StringUtils.defaultString(description, "Problem"));
		this.file = file;
		this.location = location;
	}

	/**
	 * Returns the description of the problem
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the file where the problem was detected
	 * @return
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the location of the error in the source file
	 * @return
	 */
	public Span getLocation() {
		return location;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if ((obj==null) ||
			!(obj instanceof EvaluateProblem))
			return false;
		EvaluateProblem p = (EvaluateProblem) obj;
		if (!ObjectUtils.equals(file, p.file) || !ObjectUtils.equals(location, p.location) ||
			!ObjectUtils.equals(description, p.description))
			return false;
		else
			return true;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// XOR of the same three fields that equals compares, so equal problems hash alike.
		return ObjectUtils.hashCode(file) ^ ObjectUtils.hashCode(location) ^ ObjectUtils.hashCode(description);
	}
	
	
	static EvaluateProblem fromThrowable(Throwable e, RelocationMap relocMap, GroovyScript script) {
		return fromThrowable(e, relocMap, script.getScriptClass(), script.getScriptFile());
	}
	
	static EvaluateProblem fromThrowable(Throwable e, RelocationMap relocMap, GroovyTemplate template) {
		return fromThrowable(e, relocMap, template.getScript(), template.getTemplateFile());
	}
	
	/**
	 * A TransformException keeps its own source file and first error, and the sourceFile argument
	 * is ignored.
	 */
	private static EvaluateProblem fromThrowable(Throwable e, RelocationMap relocMap, 
			Class compiledClass, File sourceFile) {
		if (e instanceof TransformException ) {
			TransformException te = (TransformException) e;
			GroovyProblem error = te.getFirstError();
			if (error!=null)
				return new EvaluateProblem(error.getDescription(), 
					te.getSourceFile(), error.getLocation());
			else
				return new EvaluateProblem(te.getMessage(), 
						te.getSourceFile(), null);
		}
		Span location = null;
		String scriptClassName = compiledClass.getName();
		StackTraceElement[] stack = e.getStackTrace();
		// Walks the stack from the innermost frame. Closure classes like Foo$_run_closure1 match
		// Foo through the text before '$'.
		for (int i=0; i<stack.length; i++) {
			if (StringUtils.substringBefore(stack[i].getClassName(), "$").
					equals(scriptClassName)) {
				int line = stack[i].getLineNumber();
				// Frames without line info are skipped. If no frame matches, the location stays
				// null.
				if (line > 0) {
					// Stack lines are 1-based and the relocation map is 0-based. Line 12 looks up
					// 11.
					location = relocMap.computeTargetSpan(line-1);
					break;
				}
			}
		}
		return new EvaluateProblem(e.getMessage(), sourceFile, location);
	}
	
}
