package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.ConvertException;
import com.cyderex.commons.transform.RelocationMap;

import groovy.lang.GroovyObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.groovy.control.ErrorCollector;

/**
 * Oggetto che contiene un GroovyObject non ancora apparentemente istanziato.
 * Utilizzare il metodo {@link #newInstance()} per avere l'istanza dello script.
 */
public final class GroovyScript {
	public static final String FILE_EXTENSION = "groovy";

	private static final String[] EMPTY_PARAMETER_ARRAY = new String[0];
	
	protected File scriptFile = null;
	protected Class script;
	
	/**
	 * Parametri di input e output che può assumere lo script
	 */
	private IGroovyParameterAdapter adapter;
	private Map inputs;
	private Map outputs;
	
	/**
	 * Mappa le posizioni relative alle linee del codice.
	 */
	private RelocationMap relocMap;
	

	/**
	 * Eventuali problemi trovati nel caricare ed analizzare lo script
	 */
	private GroovyProblem[] problems = null;

	

	/**
	 * Costruisce lo script aggiungendo ai problemi iniziali quelli di
	 * compilazione registrati nel class loader.
	 * @param script la classe compilata dello script
	 * @param classLoader il class loader che ha compilato lo script
	 * @param adapter l'adapter dei parametri dello script
	 * @param inputs i tipi degli input dichiarati, per nome
	 * @param outputs i tipi degli output dichiarati, per nome
	 * @param initialProblems problemi già trovati durante l'analisi
	 * @param relocMap la mappa delle posizioni nel codice
	 */
	GroovyScript(Class script, GroovyClassLoader2 classLoader, IGroovyParameterAdapter adapter, Map inputs, Map outputs, GroovyProblem[] initialProblems, RelocationMap relocMap) {
		this.script = script;
		this.adapter = adapter;
		this.inputs = inputs;
		this.outputs = outputs;
		this.relocMap = relocMap;
        this.problems = initialProblems;
        
        // Compilation problems recorded by the loader for this class are appended after the
        // initial ones. The problems array stays null when there are none, which getProblems turns
        // into an empty array.
        ErrorCollector collector = classLoader.getCompilationProblems(script, true);
        if (collector != null) {
        	GroovyProblem[] compilationProblems = GroovyProblem.fromErrorCollector(collector, null, relocMap);
        	if (compilationProblems.length > 0) {
        		if (problems == null) {
        			problems = compilationProblems;
        		} else {
        			problems = (GroovyProblem[])ArrayUtils.addAll(problems, compilationProblems);
        		}
        	}
        }
	}

	
	/**
	 * Per uso interno al groovy registry per tenere traccia del file sorgente.
	 */
	void setScriptFile(File scriptFile) {
		this.scriptFile = scriptFile;
	}
	
	
	/**
	 * @return Il file sorgente da cui è stato creato lo script
	 */
	public File getScriptFile() {
		return scriptFile;
	}

	/**
	 * @return tutti i problemi di compilazione dello script istanziato
	 */
	public GroovyProblem[] getProblems() {
		// Returns a shallow copy, so callers cannot reorder or replace this script's problems.
		return problems != null ? (GroovyProblem[])ArrayUtils.clone(problems) : new GroovyProblem[0];
	}

	/**
	 * @return la classe associata a questo script
	 */
	public Class getScriptClass() {
		return script;
	}
	
	/**
	 * @return Gli input dichiarati dallo script 
	 * ({@link IGroovyParameterAdapter#setInput(String, Object, groovy.lang.GroovyObject)}) in 
	 * fase di compilazione.
	 */
	public String[] getDeclaredInputs() {
		if (inputs != null) {
			// The order of names follows the key order of the inputs map passed in.
			return (String[])inputs.keySet().toArray(new String[inputs.size()]);
		}
		return EMPTY_PARAMETER_ARRAY;
	}
	
	/**
	 * @return Gli output dichiarati dallo script
	 * ({@link IGroovyParameterAdapter#getOutput(String, Object, groovy.lang.GroovyObject)}) 
	 * in fase di compilazione.  
	 */
	public String[] getDeclaredOutputs() {
		if (outputs != null) {
			return (String[])outputs.keySet().toArray(new String[outputs.size()]);
		}
		return EMPTY_PARAMETER_ARRAY;
	}
	
	/**
	 * Factory method per obbiene istanze di GroovyScriptInstance
	 * @return istanze di GroovyScriptInstance, un'involucro per GroovyObject
	 */
	public GroovyScriptInstance newInstance() throws IllegalAccessException, InstantiationException {
		// The compiled class needs an accessible no-arg constructor; each call wraps a fresh
		// object that shares this script's adapter and declared types.
		return new GroovyScriptInstance((GroovyObject)script.newInstance(), this, relocMap);
	}
	
	
	/**
	 * Setta una variabile di tipo input dello script usando l'eventuale parameter
	 * adapter fornito.
	 * La conversione a {@link IGroovyParameterAdapter.IType} è attuata se esistono definizioni 
	 * per lo {@code name} passato.
	 *  
	 * @param groovyObject groovy object a cui settare l'input
	 * @param name Nome del parametro da settare
	 * @param value valore assunto dal parametro
	 */
	void setInput(GroovyObject groovyObject, String name, Object value) throws ConvertException {
		// The adapter check comes first, so a script without an adapter throws even for null
		// arguments.
		if (adapter == null)
			throw new UnsupportedOperationException("Setting inputs is only supported when the script is compiled with a parameter adapter.");
		// A null object or name is ignored silently, without calling the adapter.
		if (groovyObject == null || name == null)
			return;
		
		IGroovyParameterAdapter.IType type = null;
		if (inputs != null)
			type = (IGroovyParameterAdapter.IType)inputs.get(name);
		// Only names declared with a type are converted; others reach the adapter unchanged.
		if (type != null)
			value = type.convertTo(value);
		adapter.setInput(name, value, groovyObject);
	}

	/**
	 * Calcola un parametro di output dello script usando l'eventuale parameter
	 * adapter fornito.
	 * La conversione a {@link IGroovyParameterAdapter.IType} è attuata se esistono definizioni 
	 * per lo {@code name} passato.
	 *  
	 * @param groovyObject groovy object da cui leggere l'output
	 * @param result Il risultato calcolato dall'esecuzione dello script
	 * @param name il nome del parametro
	 * @return value Il parametro calcolato
	 */
	Object getOutput(GroovyObject groovyObject, Object result, String name) throws ConvertException {
		if (adapter == null)
			throw new UnsupportedOperationException("Getting outputs is only supported when the script is compiled with a parameter adapter.");

		// The adapter is called before the null checks, so it may receive a null object or name.
		// In that case its value is returned without conversion.
		Object value = adapter.getOutput(name, result, groovyObject);
		if (groovyObject == null || name == null)
			return value;
		
		IGroovyParameterAdapter.IType type = null;
		if (outputs != null)
			type = (IGroovyParameterAdapter.IType)outputs.get(name);
		if (type != null)
			value = type.convertTo(value);
		return value;
	}
	
	/**
	 * Calcola tutti i parametri di output dello script usando l'eventuale parameter
	 * adapter fornito. Se l'adapter non restituisce output viene restituito
	 * {@code null}.
	 * La conversione a {@link IGroovyParameterAdapter.IType} è attuata se esistono definizioni 
	 * per i nomi passati.
	 *  
	 * @param groovyObject groovy object da cui leggere gli output
	 * @param result Il risultato calcolato dall'esecuzione dello script
	 * @return i parametri calcolati, per nome
	 */
	Map getOutputs(GroovyObject groovyObject, Object result) throws ConvertException {
		if (adapter == null)
			throw new UnsupportedOperationException("Getting outputs is only supported when the script is compiled with a parameter adapter.");

		// A null map from the adapter is passed through as null, not as an empty map.
		Map resultMap = adapter.getOutputs(result, groovyObject);
		if (resultMap == null)
			return null;
		
		Map newResultMap = new HashMap(resultMap.size());		
		for (Iterator i = resultMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			// Null keys are dropped. Other keys are turned into strings, so two keys with the same
			// toString collapse into one, and the one iterated last wins.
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
	}
	
}
