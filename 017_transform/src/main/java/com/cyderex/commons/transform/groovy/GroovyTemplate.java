package com.cyderex.commons.transform.groovy;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.transform.RelocationMap;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyObject;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Represents a compiled Groovy Template.
 */
public final class GroovyTemplate {

	/**
	 * The default output mode: writes the template output in text format.
	 * 
	 * @see #setOutputMode(int)
	 */
	public static final int OUTPUT_MODE_DEFAULT = 0;
	
	/**
	 * The XML output mode: writes the template output in XML format.
	 * 
	 * @see #setOutputMode(int)
	 */
	public static final int OUTPUT_MODE_XML = 1;
	
	protected File templateFile = null;
	private GroovyRegistry registry;
	private GroovyClassLoader2 classLoader;
	private IGroovyTagProvider tagProvider;
	protected Class script;
	private int outputMode = OUTPUT_MODE_DEFAULT;
	private List<GroovyProblem> problems = null;

	/**
	 * Starts from initialProblems and appends any compilation problems collected for the script
	 * after them. If neither source has anything, problems stays exactly as passed in, which may
	 * be null.
	 */
	GroovyTemplate(Class<?> script, GroovyRegistry registry,
			GroovyClassLoader2 classLoader, IGroovyTagProvider tagProvider,
			List<GroovyProblem> initialProblems, RelocationMap relocMap) {
		this.script = script;
		this.registry = registry;
		this.classLoader = classLoader;
		this.tagProvider = tagProvider;
		problems = initialProblems;
		// A null collector means there is nothing to add, and the initial problems are kept
		// unchanged.
		ErrorCollector collector = classLoader
				.collectCompilationProblems(script);
		if (collector != null) {
			List<GroovyProblem> compilationProblems = GroovyProblem
					.fromErrorCollector(collector, null, relocMap);
			if (!compilationProblems.isEmpty()) {
				if (problems == null) {
					problems = compilationProblems;
				} else {
					// Builds a new immutable list rather than adding to the caller's list. Initial
					// problems come first, then compilation problems.
					problems = ImmutableList.<GroovyProblem>builder().addAll(problems).addAll(
							compilationProblems).build();
				}
			}
		}
	}

	void setTemplateFile(File templateFile) {
		this.templateFile = templateFile;
	}

	public File getTemplateFile() {
		return templateFile;
	}

	public List<GroovyProblem> getProblems() {
		// A null field means no problems were recorded, so callers always receive a non-null list.
		return problems != null ? problems : ImmutableList.<GroovyProblem>of();
	}
	
	/**
	 * Sets the output mode for this template, which determines how the output is sent to
	 * the writer. Normally, output is sent in text-mode, but if required it can be set
	 * into XML mode. 
	 * 
	 * Note: for more advanced output modes, consider directly calling 
	 * {@link #evaluate(Binding, Map, Writer)} and pass extra temporary
	 * variables in the Map.
	 * 
	 * @see {@link #OUTPUT_MODE_DEFAULT}
	 * @see {@link #OUTPUT_MODE_XML}
	 */
	public void setOutputMode(int outputMode) {
		this.outputMode = outputMode;
	}

	/**
	 * Assigns variable values in the provided map and evaluates 
	 * this template.
	 * 
	 * @param map
	 *          a map with variable names as keys and variable values as
	 *          elements. <code>null</code> accepted
	 * @param writer
	 *          the destination for the output of this template
	 * @throws EvaluateException
	 *           on errors during the evaluation of this template
	 */
	public void evaluate(Map map, Writer writer) {
		// A null map still gets a fresh, empty Binding. Both paths pass no temporary variables.
		if (map == null)
			evaluate(new Binding(), Collections.EMPTY_MAP, writer);
		else
			evaluate(new Binding(map), Collections.EMPTY_MAP, writer);
	}

	/**
	 * Assigns variable values into the provided {@link Binding binding} and
	 * evaluates this template.
	 * 
	 * @param binding
	 *          a Binding to which values can be added
	 * @param writer
	 *          the destination for the output of this template
	 * @throws EvaluateException
	 *           on errors during the evaluation of this template
	 */
	public void evaluate(Binding binding, Map tempVars, Writer writer) {
		// EvaluateException and JobCanceledException propagate unchanged, so cancellation is never
		// wrapped. Any other Throwable, including Errors, is wrapped together with the template's
		// script class.
		try {
			evaluateScript(script, binding, tempVars, writer);
		} catch (EvaluateException e) {
			throw e;
		} catch (JobCanceledException e) {
			throw e;
		} catch (Throwable e) {
			throw new EvaluateException(e, script);
		}
	}
	
	/**
	 * Assigns variable values into the provided {@link Binding binding} and
	 * evaluates the given script, in context of this template. 
	 * 
	 * @param script
	 *          the script class to evaluate
	 * @param binding
	 *          a Binding to which values can be added
	 * @param writer
	 *          the destination for the output of this template
	 * @throws EvaluateException
	 *           on errors during the evaluation of this template
	 */	
	public Object evaluateScript(Class script, Binding binding, Map tempVars, Writer writer) {
		// A new script instance is created on every call and bound to the given binding.
		Script scriptObject = InvokerHelper.createScript(script, binding);
		return evaluateObject(scriptObject, binding, tempVars, writer);		
	}
	
	Object evaluateClosure(Closure closure, Binding binding, Map tempVars, Writer writer) {
		return evaluateObject(closure, binding, tempVars, writer);		
	}
	
	/**
	 * Every variable set here is recorded in oldVars and restored in the finally block. The
	 * binding therefore returns to its previous state even when the script throws.
	 */
	private Object evaluateObject(GroovyObject object, Binding binding, Map tempVars, Writer writer) {
		// save old stuff and set handy variables
		Map oldVars = Script2.overrideVariables(binding, tempVars);
		// The fixed _wr_ variables are set after tempVars, so they are applied over any tempVars
		// entries with the same names.
		Script2.overrideVariable(binding, "_wr_template", this, oldVars);
		Script2.overrideVariable(binding, "_wr_registry", registry,	oldVars);
		Script2.overrideVariable(binding, "_wr_classLoader", classLoader, oldVars);
		// The provider is resolved before _wr_tagProvider is overridden. A provider already
		// present in the binding therefore wins over this template's own provider.
		Script2.overrideVariable(binding, "_wr_tagProvider", getTagProvider(binding), oldVars);
		Script2.overrideVariable(binding, "_wr_binding", binding, oldVars);
		PrintWriter out = null;
		// With a null writer, _out is not touched and the script prints to whatever _out the
		// binding already holds.
		if (writer != null) {
			out = new PrintWriter(writer);
			Script2.overrideVariable(binding, "_out", out, oldVars);
		}
		try {
			if (object instanceof Script2) {
				// Only XML mode triggers an action, and it runs before the script body. Default
				// mode, and any unknown value, leave the output as it is.
				switch (outputMode) {
					case OUTPUT_MODE_XML:
						InvokerHelper.invokeClosure(
								((Script2) object).setXMLOutput, null);
						break;
				}
			}
			Object result;
			if (object instanceof Script) {
				result = ((Script) object).run();
			} else if (object instanceof Closure) {
				result = ((Closure) object).call();
			} else {
				throw new IllegalArgumentException(
						"Cannot evaluate an object of type "
								+ object.getClass());
			}
			// Closing the PrintWriter also closes the writer it wraps.
			if (out != null) {
				out.flush();
				out.close();
			}
			return result;
		} finally {
			Script2.restoreVariables(binding, oldVars);
		}
	}

	/**
	 * Returns the generated script class for this template.
	 */
	public final Class getScript() {
		return script;
	}
	
	/**
	 * A binding value takes precedence over the template's provider. A missing variable or a null
	 * value falls back to tagProvider, which may itself be null.
	 */
	private IGroovyTagProvider getTagProvider(Binding binding) {
		IGroovyTagProvider provider = null;
		try {
			provider = (IGroovyTagProvider) binding.getVariable("_wr_tagProvider");
		} catch (MissingPropertyException e) {
			// nothing to do
		}
		if (provider == null) {
			provider = tagProvider;
		}
		return provider;
	}
	
}
