package com.cyderex.commons.transform.groovy;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.ConvertException;
import com.cyderex.commons.transform.RelocationMap;

import groovy.lang.GroovyObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.ErrorCollector;

/**
 * Wrapper of a compiled groovy script, holding the information collected during compilation.
 * The method newInstance creates instances of the script.
 */
public final class GroovyScript {
	
	public static final String FILE_EXTENSION = "groovy";
	
	private static final String[] EMPTY_PARAMETER_ARRAY = new String[0];
	
	/** The file containing the source code of the script. */
	protected File scriptFile = null;
	
	/** The groovy compiled script. */
	protected Class script;
	
	private IGroovyParameterAdapter adapter;

	private Map inputs;

	private Map outputs;
	
	/** List of all problems in the script, null if there are none. */
	private List<GroovyProblem> problems = null;
		
	
	/**
	 * @param script The compiled groovy which has to be used
	 * @param classLoader the class loader
	 * @param adapter the groovy parameter adapter
	 * @param inputs List of input parameters
	 * @param outputs list of output parameters
	 * @param initialProblems the initial list of problems
	 * @param relocMap The map which has to be used to relocate errors
	 * */
	GroovyScript(Class<?> script, GroovyClassLoader2 classLoader, IGroovyParameterAdapter adapter, Map inputs, Map outputs,  List<GroovyProblem> initialProblems, RelocationMap relocMap) {
		// Problems from the initial list come first, followed by any the class loader collected
		// for this class. The list stays null when neither has any.
		this.script = script;
		this.adapter = adapter;
		this.inputs = inputs;
		this.outputs = outputs;
		this.problems = initialProblems;
		
		// add problems from classLoader
		ErrorCollector collector = classLoader.collectCompilationProblems(script);
		if (collector != null) {
			List<GroovyProblem> compilationProblems = GroovyProblem.fromErrorCollector(collector, null, relocMap);
			if (!compilationProblems.isEmpty()) {
				// copy list and sum problems
				if (problems == null) {
					problems = compilationProblems;
				} else {
					problems = ImmutableList.<GroovyProblem>builder().addAll(problems).addAll(compilationProblems).build(); 					
				}
			}
		}
		
	}
	
	/**
	 * Set the script file.
	 * @param scriptFile a value for scriptFile.
	 */
	void setScriptFile(File scriptFile) {
		this.scriptFile = scriptFile;
	}

	public File getScriptFile() {
		return scriptFile;
	}

	
	/**
	 * Never null.
	 */
	public List<GroovyProblem> getProblems() {
		return problems != null ? problems : ImmutableList.<GroovyProblem>of();
	}

	public Class getScriptClass() {
		return script;
	}

	/**
	 * Names come from the input map's keys in its iteration order. The shared empty array is
	 * returned when no map was given.
	 */
	public String[] getDeclaredInputs() {
		if (inputs != null)
			return (String[]) inputs.keySet().toArray(new String[inputs.size()]);
		else
			return EMPTY_PARAMETER_ARRAY;
	}

	public String[] getDeclaredOutputs() {
		if (outputs != null)
			return (String[]) outputs.keySet().toArray(new String[outputs.size()]);
		else
			return EMPTY_PARAMETER_ARRAY;
	}

	/**
	 * Each call creates a new object. The class needs an accessible no-arg constructor and must
	 * implement GroovyObject.
	 */
	public GroovyScriptInstance newInstance() throws IllegalAccessException, InstantiationException {
		return new GroovyScriptInstance(
				(GroovyObject)script.newInstance(),
				this
		);
	}

	boolean supportsInputOutputParameters() {
		if (adapter != null)
			return  true;
		return false;
	}
	
	/**
	 * A null object or name is ignored silently. A declared type converts the value, and
	 * undeclared names pass it unchanged. Without an adapter this always throws.
	 */
	void setInput(GroovyObject groovyObject, String name, Object value)
			throws ConvertException {
		if (adapter != null) {
			if (groovyObject != null && name != null) {
				IGroovyParameterAdapter.IType type = null;
				if (inputs != null)
					type = (IGroovyParameterAdapter.IType)inputs.get(name);
				if (type != null)
					value = type.convertTo(value);
				adapter.setInput(name, value, groovyObject);
			}
		} else {
			throw new UnsupportedOperationException("Setting inputs is only supported when the script is compiled with a parameter adapter.");
		}
	}

	Object getOutput(GroovyObject groovyObject, Object result, String name)
			throws ConvertException {
		if (adapter != null) {
			// The adapter is queried before the null checks, so it may receive a null object or
			// name. Conversion happens only when both are non-null.
			Object value = adapter.getOutput(name, result, groovyObject);
			if (groovyObject != null && name != null) {
				IGroovyParameterAdapter.IType type = null;
				if (outputs != null)
					type = (IGroovyParameterAdapter.IType)outputs.get(name);
				if (type != null)
					value = type.convertTo(value);
			}
			return value;
		} else {
			throw new UnsupportedOperationException("Getting outputs is only supported when the script is compiled with a parameter adapter.");
		}
	}

	
	/**
	 * A null adapter map is returned as null. Null keys are skipped, and keys are converted to
	 * strings, so two keys with equal strings collapse into one entry.
	 */
	Map getOutputs(GroovyObject groovyObject, Object result)
			throws ConvertException {
		if (adapter != null) {
			Map resultMap = adapter.getOutputs(result, groovyObject);
			if (resultMap  == null)
				return null;
			Map newResultMap = new HashMap(resultMap.size());
			for(Iterator i = resultMap.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				if (entry.getKey() == null)
					continue;
				String name = entry.getKey().toString();
				Object value = entry.getValue();
				IGroovyParameterAdapter.IType type = null;
				if (outputs != null)
					type = (IGroovyParameterAdapter.IType)outputs.get(name);
				if (type != null)
					value = type.convertTo(value);
				newResultMap.put(name, value);
			}			
			return newResultMap;
		} else {
			throw new UnsupportedOperationException("Getting outputs is only supported when the script is compiled with a parameter adapter.");
		}
	}

	
}
