/*
 * Runs Groovy scripts and templates against one shared Binding held by the runner. Callers build a
 * ScriptEvaluator or TemplateEvaluator, add inputs, binding augmenters and, for templates, output
 * names, then call evaluate, which passes the evaluator back to the runner's private
 * evaluateScript or evaluateTemplate. Both get the compiled form from the GroovyRegistry and wrap
 * the shared binding in a ScopedBinding. In a finally block they hand the variables that wrapper
 * recorded back for restoration. Template runs return a Result carrying the rendered text, when it
 * was written to memory, and the requested binding variables.
 */
package com.cyderex.commons.transform.groovy;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.cyderex.commons.transform.TransformException;

import groovy.lang.Binding;
import groovy.lang.GroovyObject;
import groovy.lang.Script;

import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.codehaus.groovy.runtime.InvokerHelper;

public final class GroovyRunner {
	
	/**
	 * Called once per registered augmenter, in registration order, before each evaluation. It
	 * receives the scoped binding, so variables it sets through it are recorded for restoration.
	 * Script runs pass a null template.
	 */
	public static interface BindingAugmenter {
		void augmentBinding(Binding binding, @Nullable GroovyTemplate template);
	}
	
	/**
	 * Parameter adapter for plain scripts. It declares no typed parameters, so getTypes and
	 * getOutputs are empty, and inputs go straight onto the script object as Groovy properties.
	 * Single typed lookups are unsupported.
	 */
	private static final class ParameterAdapter implements IGroovyParameterAdapter {
		
		/**
		 * Holds no state, so one shared instance serves every script lookup.
		 */
		private static final ParameterAdapter INSTANCE = new ParameterAdapter();

		public Map<String,IType> getTypes() {
			return ImmutableMap.of();
		}

		public IType getType(String key) {
			throw new UnsupportedOperationException();
		}

		public void setInput(String key, Object value, GroovyObject groovyObject) {
			groovyObject.setProperty(key, value);
		}

		public Object getOutput(String key, Object result, GroovyObject groovyObject) {
			throw new UnsupportedOperationException();
		}

		public Map<String,Object> getOutputs(Object result, GroovyObject groovyObject) {
			return ImmutableMap.of();
		}
		
	}

	/**
	 * Builder for one script run; as an inner class, its evaluate reaches the owning runner's
	 * registry and binding.
	 */
	public final class ScriptEvaluator extends AbstractEvaluator<ScriptEvaluator> {
		
		private final String scriptText;

		private ScriptEvaluator(String scriptText) {
			super();
			this.scriptText = checkNotNull(scriptText);
		}

		@Override
		protected ScriptEvaluator self() {
			return this;
		}

		public Object evaluate() throws TransformException {
			return GroovyRunner.this.evaluateScript(this);
		}
		
	}

	/**
	 * Builder for one template run; the output names collected here select which binding variables
	 * the Result exposes after rendering.
	 */
	public final class TemplateEvaluator extends AbstractEvaluator<TemplateEvaluator> {
		
		final URL url;
		final Charset charset;
		final ImmutableSet.Builder<String> outputs = ImmutableSet.builder();
		
		private TemplateEvaluator(URL url, Charset charset) {
			super();
			this.url = checkNotNull(url);
			this.charset = checkNotNull(charset);
		}

		@Override
		protected TemplateEvaluator self() {
			return this;
		}
		
		public TemplateEvaluator output(String name) {
			outputs.add(name);
			return this;
		}
		
		public TemplateEvaluator outputs(Iterable<String> names) {
			outputs.addAll(names);
			return this;
		}

		/**
		 * Renders into an in-memory StringWriter, so Result.getText is available afterwards.
		 */
		public Result evaluate() throws TransformException {
			return GroovyRunner.this.evaluateTemplate(this, null);
		}
		
		/**
		 * Streams into the caller's writer; getText then works only when that writer is itself a
		 * StringWriter.
		 */
		public Result evaluateTo(Writer writer) throws TransformException {
			checkNotNull(writer);
			return GroovyRunner.this.evaluateTemplate(this, writer);
		}
		
	}
	
	/**
	 * B is the concrete evaluator, so chained input and augmentWith calls keep returning it. The
	 * builders are built afresh on each evaluate, so an evaluator can run more than once.
	 * ImmutableMap rules apply: a null name or value is rejected on put, and a name given twice
	 * fails when the map is built at evaluation.
	 */
	private abstract class AbstractEvaluator<B extends AbstractEvaluator<B>> {
		
		final ImmutableMap.Builder<String, Object> inputs = ImmutableMap.builder();
		final ImmutableList.Builder<BindingAugmenter> bindingAugmenters = ImmutableList.builder();			
		
		protected abstract B self();
		
		public B input(String name, Object value) {
			inputs.put(name, value);
			return self();
		}

		public B inputs(Map<String, ?> inputs) {
			this.inputs.putAll(inputs);
			return self();
		}
	
		public B augmentWith(BindingAugmenter bindingAugumenter) {
			bindingAugmenters.add(bindingAugumenter);
			return self();
		}
		
	}
	
	/**
	 * Outcome of a template run; text is null when the output went to a writer other than a
	 * StringWriter.
	 */
	public static final class Result {
		
		private final String text;
		private final Map<String, Object> variables;
		
		private Result(String text, Map<String, Object> outputs) {
			this.text = text;
			this.variables = Collections.unmodifiableMap(Maps.newHashMap(outputs));
		}
		
		public String getText() {
			if (text == null) {
				throw new UnsupportedOperationException("Template output text was not written to memory");
			}
			return text;
		}
		
		/**
		 * A requested name whose variable was unbound is still a key with a null value, so this
		 * returns null for it. A name never requested throws IllegalArgumentException.
		 */
		public Object getOutput(String name) {
			checkNotNull(name);
			checkArgument(variables.containsKey(name), "Output variable %s not available", name);
			return variables.get(name);
		}
		
		public String toString() {
			return text;
		}
		
	}

	private final Binding binding;
	private final IGroovyTagProvider tagProvider;
	private final IGroovyLibraryProvider libraryProvider;
	private final GroovyRegistry registry;
	private final GroovyClassLoader2 classLoader;
	
	/**
	 * Absent providers are stored as null and passed on as null to the registry when templates are
	 * compiled.
	 */
	public GroovyRunner(Binding binding, Optional<IGroovyTagProvider> tagProvider, Optional<IGroovyLibraryProvider> libraryProvider,
			GroovyRegistry registry, GroovyClassLoader2 classLoader) {
		this.binding = checkNotNull(binding);
		this.tagProvider = tagProvider.orNull();
		this.libraryProvider = libraryProvider.orNull();
		this.registry = checkNotNull(registry);
		this.classLoader = checkNotNull(classLoader);
	}


	public Object evaluateScript(String scriptText) throws TransformException {
		return scriptEvaluator(scriptText).evaluate();
	}

	public Object evaluateScript(String scriptText, Map<String, ?> inputs) throws TransformException {
		return scriptEvaluator(scriptText).inputs(inputs).evaluate();
	}

	public ScriptEvaluator scriptEvaluator(String scriptText) {
		return new ScriptEvaluator(scriptText);
	}
	
	private Object evaluateScript(ScriptEvaluator evaluator) throws TransformException {
		// The compiled script is fetched with the property-setting ParameterAdapter before the
		// try, so a lookup failure leaves the binding untouched.
		GroovyScript script = registry.getGroovyScript(evaluator.scriptText, classLoader, null, ParameterAdapter.INSTANCE);
		ScopedBinding evalBinding = new ScopedBinding(binding);
		try {
			// Inputs go through the scoped binding, so each overridden variable is recorded.
			// Augmenters run afterwards and can read or replace inputs.
			for (Map.Entry<String, Object> input : evaluator.inputs.build().entrySet()) {
				evalBinding.setVariable(input.getKey(), input.getValue());
			}
			for (BindingAugmenter augmenter : evaluator.bindingAugmenters.build()) {
				augmenter.augmentBinding(evalBinding, null);
			}
			// The script runs against the scoped wrapper, whose reads and writes go to the shared
			// binding, so assignments the script makes through its binding are recorded too.
			Script s = InvokerHelper.createScript((Class<Script>)script.getScriptClass(), evalBinding);
			return s.run();
		} finally {
			// Runs even when the script throws, so the recorded values always reach
			// Script2.restoreVariables.
			evalBinding.restoreVariables();
		}
	}

	public Result evaluateTemplate(URL url, Charset charset) throws TransformException {
		return templateEvaluator(url, charset).evaluate();
	}

	public Result evaluateTemplate(URL url, Charset charset, Map<String, ?> inputs) throws TransformException {
		return templateEvaluator(url, charset).inputs(inputs).evaluate();
	}

	public Result evaluateTemplate(URL url, Charset charset, Map<String, ?> inputs, Set<String> outputs) throws TransformException {
		return templateEvaluator(url, charset).inputs(inputs).outputs(outputs).evaluate();
	}
	
	public TemplateEvaluator templateEvaluator(URL url, Charset charset) {
		return new TemplateEvaluator(url, charset);
	}

	private Result evaluateTemplate(TemplateEvaluator evaluator, Writer writer) throws TransformException {
		GroovyTemplate template = registry.getGroovyTemplate(evaluator.url, evaluator.charset, tagProvider, libraryProvider, classLoader);

		ScopedBinding evalBinding = new ScopedBinding(binding);
		try {
			for (BindingAugmenter augmenter : evaluator.bindingAugmenters.build()) {
				augmenter.augmentBinding(evalBinding, template);
			}
			writer = Objects.firstNonNull(writer, new StringWriter());
			// The template gets the shared binding itself plus the inputs as a separate map, so
			// only the augmenters' changes pass through the scoped wrapper and get recorded.
			template.evaluate(evalBinding.getBinding(), evaluator.inputs.build(), writer);
			String text = null;
			// A caller-supplied StringWriter also counts here, and its toString returns everything
			// it holds, including text written before this call.
			if (writer instanceof StringWriter) {
				text = writer.toString();
			}

			Set<String> outputVariables = evaluator.outputs.build();
			Map<String, Object> outputVariablesMap;
			// Output variables are read before the finally block restores the binding. A requested
			// name that is not bound maps to null instead of failing.
			if (!outputVariables.isEmpty()) {
				Map bindingVars = evalBinding.getVariables();
				Map<String, Object> builder = Maps.newHashMap();
				for (String outputVariable : outputVariables) {
					builder.put(outputVariable, bindingVars.get(outputVariable));
				}
				outputVariablesMap = builder;
			} else {
				outputVariablesMap = ImmutableMap.of();
			}
			return new Result(text, outputVariablesMap);
		} finally {
			evalBinding.restoreVariables();
		}
	}
	
	/**
	 * Sends reads to a shared binding and routes each write through Script2.overrideVariable
	 * together with the oldVars map, so restoreVariables can pass those recorded values to
	 * Script2.restoreVariables.
	 */
	private static final class ScopedBinding extends Binding {
		
		private final Binding binding;
		@Nullable private Map<String, Object> oldVars = null;
		
		ScopedBinding(Binding binding) {
			assert binding != null;
			this.binding = binding;
		}
		
		Binding getBinding() {
			return binding;
		}

		public Map getVariables() {
			return binding.getVariables();
		}

		public Object getVariable(String name) {
			return binding.getVariable(name);
		}

		public void setVariable(String name, Object value) {
			// Created lazily on the first write, so a run that sets nothing skips the restore.
			if (oldVars == null) {
				oldVars = Maps.newHashMap();
			}
			Script2.overrideVariable(binding, name, value, oldVars);
		}

		public boolean hasVariable(String name) {
			return binding.hasVariable(name);
		}
		
		void restoreVariables() {
			if (oldVars != null) {
				Script2.restoreVariables(binding, oldVars);
				// Cleared, so a second restore call does nothing.
				oldVars = null;
			}
		}
		
	}
	
}
