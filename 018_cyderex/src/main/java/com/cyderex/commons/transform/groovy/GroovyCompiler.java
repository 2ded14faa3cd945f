package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.messages.WarningMessage;

/**
 * Compiles Groovy scripts and templates only as far as semantic analysis, to report problems and
 * fill a GroovyCompilationInfo. All calls share one configuration, so it must not be changed per
 * call.
 */
public class GroovyCompiler {

	private CompilerConfiguration config;
	
	public GroovyCompiler() {
		config = createCompilerConfiguration();
	}

	/**
	 * Analyze a Groovy script and collect info from it
	 * @param text the source code, cannot be null 
	 * @param libraryProvider
	 * @param outputAdapter
	 * @param info
	 */
	public void analyzeScript(String text, IGroovyLibraryProvider libraryProvider,
										IGroovyParameterAdapter outputAdapter,
										GroovyCompilationInfo info) throws IOException {
		Reader reader = null;
		try {
			reader = new StringReader(text);
			analyzeScript(reader, libraryProvider, outputAdapter, info);
		} finally {
			// The StringReader is closed even when the analysis throws.
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Analyze a Groovy script and collect info from it
	 * @param reader the input, cannot be null
	 * @param libraryProvider
	 * @param outputAdapter
	 * @param info
	 */
	public void analyzeScript(Reader reader, IGroovyLibraryProvider libraryProvider,
										IGroovyParameterAdapter outputAdapter,
										GroovyCompilationInfo info) throws IOException {
		// The info fields are set only after parsing succeeds, so a TransformException leaves info
		// as it was and only ends the analysis.
		try {
			doProcessScript(reader, libraryProvider, outputAdapter, info);
		} catch (TransformException e) {
			return;
		}
	}
	
	/**
	 * Analyze a Groovy template and collect info from it
	 * @param reader the input, cannot be null 
	 * @param registry
	 * @param groovyClassLoader
	 * @param tagProvider
	 * @param libraryProvider
	 * @param info
	 */
	public void analyzeTemplate(Reader reader, GroovyRegistry registry,
			GroovyClassLoader2 groovyClassLoader,
			IGroovyTagProvider tagProvider,
			IGroovyLibraryProvider libraryProvider,
			GroovyCompilationInfo info)
			throws IOException {
		// Parse problems carried by the exception are dropped here; use verifyTemplate to get
		// them.
		try {
			doProcessTemplate(reader, registry,
					groovyClassLoader, tagProvider, libraryProvider,
					info);
		} catch (TransformException e) {
		}
	}
	
	/**
	 * Safely compile a Groovy script and collect errors/warnings.
	 * @param text the source code, cannot be null
	 * @param libraryProvider 
	 * @param outputAdapter
	 * @param classLoader a valid class loader in which the instantiated classes are available
	 * @param info
	 * @return a list of problems, if any, otherwise an empty list is returned
	 * @throws IOException
	 */
	public GroovyProblem[] verifyScript(String text, IGroovyLibraryProvider libraryProvider,
										IGroovyParameterAdapter outputAdapter,
										ClassLoader classLoader,
										GroovyCompilationInfo info)
			throws IOException {
		Reader reader = null;
		try {
			reader = new StringReader(text);
			return verifyScript(reader, libraryProvider, outputAdapter, classLoader, info);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Safely compile a Groovy script and collect errors/warnings.
	 * @param reader the input, cannot be null
	 * @param libraryProvider
	 * @param outputAdapter
	 * @param classLoader the class loader in which the instantiated classes are available
	 * @param info
	 * @return a list of problems, if any, otherwise an empty list is returned
	 * @throws IOException 
	 */
	public GroovyProblem[] verifyScript(Reader reader, IGroovyLibraryProvider libraryProvider,
								IGroovyParameterAdapter outputAdapter,
								ClassLoader classLoader,
								GroovyCompilationInfo info)
			throws IOException {
		try {
			// Compilation runs only once parsing has succeeded. Parse failures come back as the
			// exception's problems, with no compile step.
			ScriptSource scriptSource = doProcessScript(reader,
					libraryProvider, outputAdapter, info);
			return verify(scriptSource, classLoader);
		} catch (TransformException e) {
			// return all collected problems
			return e.getProblems();
		}
	}
	
	/**
	 * Safely compile a Groovy template and collect errors/warnings.
	 * @param reader the input, cannot be null
	 * @param registry 
	 * @param groovyClassLoader
	 * @param tagProvider
	 * @param libraryProvider
	 * @param classLoader the class loader in which the instantiated classes are available
	 * @param info
	 * @return a list of problems, if any, otherwise an empty list is returned
	 * @throws IOException
	 */
	public GroovyProblem[] verifyTemplate(Reader reader,
			GroovyRegistry registry,
			GroovyClassLoader2 groovyClassLoader,
			IGroovyTagProvider tagProvider,
			IGroovyLibraryProvider libraryProvider,
			ClassLoader classLoader,
			GroovyCompilationInfo info)
			throws IOException {
		try {
			ScriptSource scriptSource = doProcessTemplate(reader, registry,
					groovyClassLoader, tagProvider, libraryProvider, info);
			return verify(scriptSource, classLoader);
		} catch (TransformException e) {
			return e.getProblems();
		}
	}

	private ScriptSource doProcessScript(Reader reader,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter outputAdapter,
			GroovyCompilationInfo info)
			throws TransformException, IOException {
		// Parsing comes before any info update, so a parse failure leaves info untouched.
		ScriptSource scriptSource = new GroovyScriptParser()
				.parseToScriptSource(reader, libraryProvider, outputAdapter);
				
		info = GroovyCompilationInfo.normalize(info);
		info.requiredLibraries = scriptSource.getRequiredLibraries();
		// Only scripts record input and output names; templates record just the required
		// libraries.
		info.inputNames = scriptSource.getDeclaredInputs().keySet();
		info.outputNames = scriptSource.getDeclaredOutputs().keySet();
		return scriptSource;
	}
	
	private ScriptSource doProcessTemplate(Reader reader,
			GroovyRegistry registry,
			GroovyClassLoader2 groovyClassLoader,
			IGroovyTagProvider tagProvider,
			IGroovyLibraryProvider libraryProvider,
			GroovyCompilationInfo info)
			throws TransformException, IOException {
		ScriptSource scriptSource = new GroovyTemplateParser(registry).parseToScriptSource(
				reader, groovyClassLoader, tagProvider, libraryProvider);
		
		info = GroovyCompilationInfo.normalize(info);
		info.requiredLibraries = scriptSource.getRequiredLibraries();
		return scriptSource;
	}
	
    private GroovyProblem[] verify(ScriptSource scriptSource,
    		ClassLoader classLoader) {
    	try {
    		// The text is encoded with the configured source encoding, which the compilation unit
    		// uses to decode it again.
    		final byte[] bytes = scriptSource.getScriptText().getBytes(config.getSourceEncoding());	
            // The code source is built in a privileged block, so creating it does not depend on
            // the caller's permissions under a security manager.
            GroovyCodeSource groovyCodeSource = (GroovyCodeSource) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    GroovyCodeSource codeSource = new GroovyCodeSource(new ByteArrayInputStream(bytes),
                    		generateFileName("verify"), "/groovy/script");
                    return codeSource;
                }
            });
            // The compiler's positions refer to the generated script. The relocation map turns
            // them back into positions in the input.
            ErrorCollector collector = internalVerify(groovyCodeSource, classLoader);
            // Parser problems come first, followed by problems found by the compiler.
            return (GroovyProblem[]) ArrayUtils.addAll(scriptSource.getCollector().getProblems(),
            		GroovyProblem.fromErrorCollector(collector, null,
            				scriptSource.getRelocationMap()));
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    		return new GroovyProblem[0];
    	} catch (CompilationFailedException e) {
    		// We're talking about some fatal error here 
    		return (GroovyProblem[]) ArrayUtils.addAll(scriptSource.getCollector().getProblems(),
    				GroovyProblem.fromGroovyException(e,
    						scriptSource.getRelocationMap()));
    	}
	}
    
    private ErrorCollector internalVerify(GroovyCodeSource codeSource, ClassLoader classLoader)
    		throws CompilationFailedException {
    	CompilationUnit unit;
    	// With a class loader, the script's references are resolved against it through a child
    	// GroovyClassLoader. Without one, the unit uses its default loader.
    	if (classLoader != null) {
    		unit = new CompilationUnit(config, null, new GroovyClassLoader(classLoader, config));
    	} else {
    		unit = new CompilationUnit(config);
    	}
    	// The code source built in verify has no file, so the stream branch is the one taken
    	// there.
    	if (codeSource.getFile() == null) {
    		unit.addSource(codeSource.getName(),codeSource.getInputStream());
    	} else {
    		unit.addSource(codeSource.getFile());
    	}
    	// Compilation stops after names and types are resolved, so no bytecode is generated.
    	// Non-fatal errors stay in the collector and are returned, not thrown.
    	unit.compile(Phases.SEMANTIC_ANALYSIS);
    	return unit.getErrorCollector(); 
    }
	

    //----------------------------------------------------
    
    private static String generateFileName(String prefix) {
        // Allow time for the timestamp to be updated
        try {
            // The 1 ms pause gives successive calls on the same thread distinct timestamps, and so
            // distinct names. Calls on different threads can still get the same name.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            // do nothing
        }
        // For prefix "verify" at time 12345 ms, this yields "verify12345.groovy". A null prefix
        // gives "null12345.groovy".
        return new StringBuffer(String.valueOf(prefix)).append(System.currentTimeMillis())
                                       .append(".groovy")
                                       .toString();
    }

    private static CompilerConfiguration createCompilerConfiguration() {
        CompilerConfiguration config = new CompilerConfiguration();
        // Warnings at POSSIBLE_ERRORS level and above are collected, and fromErrorCollector
        // reports them with WARNING severity.
        config.setWarningLevel(WarningMessage.POSSIBLE_ERRORS);
        return config;
    }
}
