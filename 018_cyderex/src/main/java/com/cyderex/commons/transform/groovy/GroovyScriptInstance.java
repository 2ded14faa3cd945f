package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.ConvertException;
import com.cyderex.commons.transform.EvaluateException;
import com.cyderex.commons.transform.RelocationMap;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import java.util.Map;

import org.codehaus.groovy.runtime.InvokerInvocationException;

/**
 * Wraps one compiled script object: GroovyObject calls go straight to it, while inputs and outputs
 * go through the parent's adapter and declared types.
 */
public class GroovyScriptInstance implements GroovyObject {
	
	private GroovyScript parent;
	
	private GroovyObject gobject;

	/**
	 * The last successful run's result, used by getOutput and getOutputs; it is null before the
	 * first run and unchanged by a failed one.
	 */
	private Object result;
	
	private RelocationMap relocMap;
	
	private boolean collectRunInfo = false;
	private GroovyRunInfo runInfo;
	
	
	GroovyScriptInstance(GroovyObject gobject, GroovyScript parent, RelocationMap relocMap) {
		this.gobject = gobject;
		this.parent = parent;
		this.relocMap = relocMap;
	}
	
	public MetaClass getMetaClass() {
		return gobject.getMetaClass();
	}

	public Object getProperty(String propertyName) {
		return gobject.getProperty(propertyName);
	}

	public Object invokeMethod(String name, Object args) {
		return gobject.invokeMethod(name, args);
	}

	public void setMetaClass(MetaClass metaClass) {
		gobject.setMetaClass(metaClass);
	}

	public void setProperty(String propertyName, Object newValue) {
		gobject.setProperty(propertyName, newValue);
	}
	
	/**
	 * Esegue lo script per le sue parti non in una classe.
	 * @throws EvaluateException se l'esecuzione dello script fallisce
	 */
	public Object run() {
		// Collected data is reset before each run so the info covers this invocation only.
		if (collectRunInfo) {
			GroovyRunInfo.startCollecting(gobject);
		}
		
		try {
			result = gobject.invokeMethod("run", null);  // da cache result
			return result;
		} catch (InvokerInvocationException e) {
			// The invoker wrapper is removed so the problem points at the script's own exception,
			// with positions mapped back through relocMap. Other runtime exceptions propagate
			// unchanged.
			Throwable cause = e.getCause();
			throw new EvaluateException(cause, EvaluateProblem.fromThrowable(cause, relocMap, parent));
		} finally {
			// This runs in finally, so run info is also captured for a run that threw.
			if (collectRunInfo) {
				runInfo = GroovyRunInfo.finishCollecting(gobject);
			}
		}
	}
	
	/**
	 * Setta una variabile di tipo input nello script usando l'eventuale parameter
	 * adapter fornito.
	 * La conversione a {@link IGroovyParameterAdapter.IType} è attuata se esistono definizioni 
	 * per lo {@code name} passato.
	 *  
	 * @param name Nome del parametro da settare
	 * @param value valore assunto dal parametro
	 */
	public void setInput(String name, Object value) throws ConvertException {
		parent.setInput(gobject, name, value);
	}
	
	/**
	 * Calcola un parametro di output dello script usando l'eventuale parameter
	 * adapter fornito.
	 * La conversione a {@link IGroovyParameterAdapter.IType} è attuata se esistono definizioni 
	 * per lo {@code name} passato.
	 *  
	 * @param name il nome del parametro
	 * @return value Il parametro calcolato
	 */
	public Object getOutput(String name) throws ConvertException {
		return parent.getOutput(gobject, result, name);
	}
	
	/**
	 * Calcola tutti i parametri di output dello script usando l'eventuale parameter
	 * adapter fornito. Se l'adapter non restituisce output viene restituito
	 * {@code null}.
	 * La conversione a {@link IGroovyParameterAdapter.IType} è attuata se esistono definizioni 
	 * per i nomi passati.
	 *  
	 * @return i parametri calcolati, per nome
	 */
	public Map getOutputs() throws ConvertException {
		return parent.getOutputs(gobject, result);
	}
	
	/**
	 * Attiva la raccolta di informazioni su un'invocazione.
	 */
	public void enableRunInfo() {
		// The binding is instrumented before the flag is set; if the object is not a Script this
		// throws and collection stays off.
		GroovyRunInfo.instrumentScript(gobject);
		collectRunInfo = true;
	}
	
	/**
	 * Restituisce le info dell'ultima invocazione "debug enabled" oppure <code>null</code>.
	 */
	public GroovyRunInfo getRunInfo() {
		// This is null until a run with collection enabled, or if the script replaced its binding.
		return runInfo;
	}	
}
