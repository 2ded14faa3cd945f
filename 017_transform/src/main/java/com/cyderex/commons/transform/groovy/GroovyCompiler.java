/*
 * Parses Groovy scripts and templates into a ScriptSource and, for verify requests, compiles the
 * generated text to collect problems. The analyze methods only fill a GroovyCompilationInfo with
 * what the parser found and discard parse failures. The verify methods also compile the text and
 * return the parser's own problems followed by the compiler's. The CompilerConfiguration is built
 * once per instance and reused by every verification.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;

public class GroovyCompiler {
	private CompilerConfiguration config;

	public GroovyCompiler() {
		this.config = createCompilerConfiguration();
	}

	/**
	 * The String overloads wrap the text in a reader and close it afterwards.
	 */
	public void analyzeScript(String text,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter, GroovyCompilationInfo info)
			throws IOException {
		Reader reader = null;
		try {
			reader = new StringReader(text);
			analyzeScript(reader, libraryProvider, parameterAdapter, info);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public void analyzeScript(Reader reader,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter, GroovyCompilationInfo info)
			throws IOException {
		// A parse failure is swallowed, and info then keeps its old values, because the fields are
		// only assigned after parsing succeeds.
		try {
			doProcessScript(reader, libraryProvider, parameterAdapter, info);
		} catch (TransformException e) {
		}
	}

	public void analyzeTemplate(Reader reader, GroovyRegistry registry,
			GroovyClassLoader2 groovyClassLoader, IGroovyTagProvider tagProvider,
			IGroovyLibraryProvider libraryProvider, GroovyCompilationInfo info)
			throws IOException {
		try {
			doProcessTemplate(reader, registry, groovyClassLoader, tagProvider,
					libraryProvider, info);
		} catch (TransformException e) {
		}
	}

	public List<GroovyProblem> verifyScript(String text,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter, ClassLoader classLoader,
			GroovyCompilationInfo info) throws IOException {
		Reader reader = null;
		try {
			reader = new StringReader(text);
			return verifyScript(reader, libraryProvider, parameterAdapter,
					classLoader, info);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public List<GroovyProblem> verifyScript(Reader reader,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter, ClassLoader classLoader, GroovyCompilationInfo info)
			throws IOException {
		try {
			ScriptSource source = doProcessScript(reader,
					libraryProvider, parameterAdapter, info);
			return verify(source, classLoader);
		} catch (TransformException e) {
			// When parsing fails, the exception's problems are the whole result and no compilation
			// happens.
			return e.getProblems();
		}
	}

	public List<GroovyProblem> verifyTemplate(Reader reader,
			GroovyRegistry registry, GroovyClassLoader2 groovyClassLoader,
			IGroovyTagProvider tagProvider,
			IGroovyLibraryProvider libraryProvider, ClassLoader classLoader, GroovyCompilationInfo info)
			throws IOException {
		try {
			ScriptSource source = doProcessTemplate(reader, registry,
					groovyClassLoader, tagProvider, libraryProvider, info);
			return verify(source, classLoader);
		} catch (TransformException e) {
			return e.getProblems();
		}
	}

	private ScriptSource doProcessScript(Reader reader,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter, GroovyCompilationInfo info)
			throws TransformException, IOException {
		ScriptSource source = new GroovyScriptParser().parseToScriptSource(
				reader, libraryProvider, parameterAdapter);
		// normalize only replaces a null reference locally, so a caller that passes null gets
		// nothing back; pass an instance to receive the sets.
		info = GroovyCompilationInfo.normalize(info);
		info.requiredLibraries = source.getRequiredLibraries();
		// Only the names of the declared inputs and outputs are kept, not their values.
		info.inputNames = source.getDeclaredInputs().keySet();
		info.outputNames = source.getDeclaredOutputs().keySet();
		return source;
	}

	private ScriptSource doProcessTemplate(Reader reader,
			GroovyRegistry registry, GroovyClassLoader2 groovyClassLoader,
			IGroovyTagProvider tagProvider,
			IGroovyLibraryProvider libraryProvider, GroovyCompilationInfo info)
			throws TransformException, IOException {
		ScriptSource source = new GroovyTemplateParser(registry)
				.parseToScriptSource(reader, groovyClassLoader, tagProvider,
						libraryProvider);
		info = GroovyCompilationInfo.normalize(info);
		// Templates report only required libraries; inputNames and outputNames keep whatever the
		// info already held.
		info.requiredLibraries = source.getRequiredLibraries();
		return source;
	}

	private List<GroovyProblem> verify(final ScriptSource source,
			ClassLoader classLoader) {
		try {
			// The code source is built in a privileged block, named by generateFileName, with
			// "/groovy/script" as its code base.
			GroovyCodeSource gcs = AccessController
					.doPrivileged(new PrivilegedAction<GroovyCodeSource>() {
						@Override
						public GroovyCodeSource run() {
							return new GroovyCodeSource(source.getScriptText(),
									generateFileName("verify"),
									"/groovy/script");
						}
					});
			ErrorCollector errors = internalVerify(gcs, classLoader);
			// Parser-collected problems come first, followed by compiler errors mapped back
			// through the relocation map to positions in the original text.
			return ImmutableList
					.<GroovyProblem> builder()
					.addAll(source.getCollector().getProblems())
					.addAll(
							GroovyProblem.fromErrorCollector(errors, null,
									source.getRelocationMap())).build();
		} catch (CompilationFailedException e) {
			// A fatal compile error still returns the parser's problems, followed by those taken
			// from the exception.
			List<GroovyProblem> problems = source.getCollector()
					.getProblems();
			return ImmutableList.<GroovyProblem> builder().addAll(
					problems).addAll(
					GroovyProblem.fromGroovyException(e, source
							.getRelocationMap())).build();
		}
	}

	private ErrorCollector internalVerify(GroovyCodeSource codeSource,
			ClassLoader classLoader) throws CompilationFailedException {
		CompilationUnit unit;
		// With a class loader, a GroovyClassLoader over it lets the compiled text resolve classes
		// visible to that loader; without one, the unit uses its default loader.
		if (classLoader != null) {
			unit = new CompilationUnit(config, null, new GroovyClassLoader(
					classLoader, config));
		} else {
			unit = new CompilationUnit(config);
		}
		// Sources built by verify come from text, so the name-and-text branch is the one taken
		// there.
		if (codeSource.getFile() == null) {
			unit.addSource(codeSource.getName(), codeSource.getScriptText());
		} else {
			unit.addSource(codeSource.getFile());
		}
		// Compilation stops at phase 4 instead of running to completion, and the errors collected
		// up to that point are returned.
		unit.compile(4);
		return unit.getErrorCollector();
	}

	private static String generateFileName(String prefix) {
		try {
			// Pause so that consecutive calls get distinct timestamps
			Thread.sleep(1);
		} catch (InterruptedException e) {
		}
		// Produces names of the form "verify" followed by the current milliseconds and ".groovy".
		return prefix + System.currentTimeMillis() + ".groovy";
	}

	private static CompilerConfiguration createCompilerConfiguration() {
		CompilerConfiguration config = new CompilerConfiguration();
		// Each compiler gets its own fresh configuration, with warning level 2 and the "all"
		// optimization option switched off.
		config.setWarningLevel(2);
		Map<String, Boolean> options = new HashMap<String, Boolean>();
		options.put("all", false);
		config.setOptimizationOptions(options);
		return config;
	}
}
