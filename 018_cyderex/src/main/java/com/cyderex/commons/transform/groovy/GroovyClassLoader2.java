/*
 * GroovyClassLoader that compiles scripts on the Script2 base class and records, for each
 * top-level generated class name, the ErrorCollector of the compilation that produced it. The
 * progress callback fills errorsCache at the class-generation phase. getCompilationProblems reads
 * it, optionally removing the entry, and removeFromCache also drops the loaded class so the next
 * load compiles it again.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.GroovyClassLoader;

import java.security.CodeSource;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.ProcessingUnit;
import org.codehaus.groovy.control.messages.WarningMessage;
import org.codehaus.groovy.tools.GroovyClass;

// TODO Verify the class cache management
/**
 * 
 * Classloader for groovy based processing with error caching
 *
 */
public class GroovyClassLoader2 extends GroovyClassLoader {

	/**
	 * Created once per loader, so it writes into the errorsCache of the loader that built it.
	 */
	private CompilationUnit.ProgressCallback progressCallback = null;
	/**
	 * Class name to ErrorCollector. It is a plain HashMap with no synchronization.
	 */
	Map errorsCache = new HashMap();
    /**
     * Static, so it is shared by all loaders; it is filled on first use by
     * createCompilerConfiguration.
     */
    static Class scriptBaseClassCache;
	
    /**
     * @param loader
     */
    public GroovyClassLoader2(ClassLoader loader) {
        // Only this constructor installs the configuration from createCompilerConfiguration; the
        // other one passes no configuration here.
        super(loader, createCompilerConfiguration());
    }
    
    /**
     * @param parent
     */
    public GroovyClassLoader2(GroovyClassLoader parent) {
        super(parent);
    }
    
    private static CompilerConfiguration createCompilerConfiguration() {
	    CompilerConfiguration config = new CompilerConfiguration();
	    Class baseClass = scriptBaseClassCache;
	    if (baseClass==null) {
	        try {
		        // The class is looked up by name, and a missing class becomes a
		        // NoClassDefFoundError.
		        baseClass = Class.forName("com.cyderex.commons.transform.groovy.Script2");
            } catch (ClassNotFoundException e) {
    			throw new NoClassDefFoundError(e.getMessage());
            }
	        scriptBaseClassCache = baseClass;
	    }
        config.setScriptBaseClass(baseClass.getName());
        config.setWarningLevel(WarningMessage.POSSIBLE_ERRORS);
        // Tolerance is the number of non-fatal errors accepted before compilation aborts, so up to
        // 100 errors can be collected in one pass.
        config.setTolerance(100);
        return config;
    }
    
	/**
	 * @see org.codehaus.groovy.control.CompilationUnit.ProgressCallback#call(org.codehaus.groovy.control.ProcessingUnit, int)
	 */
    protected CompilationUnit createCompilationUnit(CompilerConfiguration config, CodeSource source) {
		CompilationUnit unit = super.createCompilationUnit(config, source);

		// Made once and reused for every compilation unit; it writes into this loader's
		// errorsCache.
		if (progressCallback ==null) {	
			progressCallback = new CompilationUnit.ProgressCallback() {	
				public void call(ProcessingUnit context, int phase) 
						throws CompilationFailedException {
					// Every top-level class from one unit maps to the same ErrorCollector, so
					// several classes compiled together share one report.
					if (phase == Phases.CLASS_GENERATION && context instanceof CompilationUnit){
						List generatedClasses = ((CompilationUnit)context).getClasses();

						for (Iterator i = generatedClasses.iterator(); i.hasNext();){
							GroovyClass cl = (GroovyClass) i.next();
							//Ignoro le classi inner
							if (cl.getName().indexOf('$') < 0)
								errorsCache.put(cl.getName(), (context.getErrorCollector()));
						}
					}
				}
			};
		}
		unit.setProgressCallback(progressCallback);
		return unit;
    }
    
    /**
     * Returns null for a null class or a name with no entry. With forget set, the entry is removed
     * after reading, so a second call returns null.
     */
    public ErrorCollector getCompilationProblems(Class cl, boolean forget) {
    	if (cl==null)
    		return null;
    	ErrorCollector errors = (ErrorCollector) errorsCache.get(cl.getName());
    	//Resoconto le eccezioni
    	if(forget) {
    		errorsCache.remove(cl.getName());
    	}
    	return errors;
    }
    
    public void removeFromCache(Class cl) {
    	if (cl!=null) {
    		errorsCache.remove(cl.getName());
        	removeClassCacheEntry(cl.getName());
    	}
    }
    
}
