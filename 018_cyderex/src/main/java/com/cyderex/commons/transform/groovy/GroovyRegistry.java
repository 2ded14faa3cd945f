package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyObject;
import groovy.lang.GroovyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Registro di script e template groovy e metodo factory di GroovyScript istanziati.
 */
public final class GroovyRegistry {

	/**
	 * Mappa i percorsi dei file con gli script sorgenti.
	 */
    private Map scriptRegistry = new HashMap();
    
	/**
	 * Mappa gli script sorgenti direttamente con i GroovyScript.
	 */
    private Map scriptStringRegistry = new HashMap();
    
    /**
     * Mappa i percorsi dei file con i template Groovy sorgenti.
     */
    private Map templateRegistry = new HashMap();
    
    /**
     * Mappa i percorsi dei file con i tag Groovy sorgenti. 
     */
    private Map tagRegistry = new HashMap();
    
    /**
     * Ottiene un GroovyScript dato il percorso del file sorgente. 
     * @see #getGroovyScript(File, GroovyClassLoader2, IGroovyLibraryProvider)
     */
    public final GroovyObject getGroovyScript(File scriptFile, GroovyClassLoader2 classLoader) throws TransformException {
    	try {
			return getGroovyScript(scriptFile, classLoader, null).newInstance();
		} catch (IllegalAccessException e) {
			throw new TransformException(e);
		} catch (InstantiationException e) {
			throw new TransformException(e);
		}
    }
    
    public final Class getGroovyScriptClass(String source, GroovyClassLoader2 classLoader) throws TransformException {
    	return getGroovyScript(source, classLoader, null).getScriptClass();
    }
    
    /**
     * Ottiene un GroovyScript dato il percorso del file sorgente. Se non ci sono
     * problemi di integrità lo cerca in cache e inoltre è possibile mandare in
     * esecuzione questo script solo per le librerie corrette.
     * @param scriptFile il file groovy sorgente
     * @param classLoader il giusto class loader per il file groovy
     * @param libraryProvider i "true" imports degli scrips
     * @return il GroovyScript relativo al file sorgente
     * @throws TransformException nel caso specificato il file non esista
     * nel percorso indicato oppure la compilazione dello script fallisca
     */
    public final GroovyScript getGroovyScript(File scriptFile, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider) throws TransformException{
    	return getGroovyScript(scriptFile, null, classLoader, libraryProvider);
    }
    
    public final GroovyScript getGroovyScript(File scriptFile, String encoding, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider) throws TransformException{
    	return getGroovyScript(scriptFile, encoding, classLoader, libraryProvider, null);
    }

    /**
     * Ottiene un GroovyScript dato il percorso del file sorgente. Se non ci sono
     * problemi di integrità lo cerca in cache e inoltre è possibile mandare in
     * esecuzione questo script solo per le librerie corrette.
     * @param scriptFile il file groovy sorgente
     * @param encoding il tipo di codifica dei caratteri, es. "UTF-8" o "ISO-8859-1"
     * @param classLoader il giusto class loader per il file groovy
     * @param libraryProvider i "true" imports degli scrips
     * @param parameterAdapter l'adapter dei parametri dello script
     * @return il GroovyScript relativo al file sorgente
     * @throws TransformException nel caso specificato il file non esista
     * nel percorso indicato oppure la compilazione dello script fallisca
     */
    public final GroovyScript getGroovyScript(File scriptFile, String encoding, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider, IGroovyParameterAdapter parameterAdapter) throws TransformException{
    	// Checks run in this order so a null file is reported before File methods are called on
    	// it; a missing file fails before any cache lookup.
    	if (scriptFile == null)
    		throw new TransformException("Script file must not be null");
    	if (!scriptFile.exists())
    		throw new TransformException(
    				new FileNotFoundException(scriptFile.getAbsolutePath()));
    	
    	
    	try {
			long lastModified = scriptFile.lastModified();
			// The cache key is the canonical path, so different spellings of the same file share
			// one entry; getCanonicalPath can throw an IOException, which is wrapped below.
			ScriptMapEntry entry = (ScriptMapEntry)scriptRegistry.get(scriptFile.getCanonicalPath());
			// Any change in timestamp triggers a recompile, including a file restored with an
			// older one.
			if (entry == null || entry.lastModified != lastModified) {
				// The stale compiled class is passed to the loader's removeFromCache before the
				// new parse starts.
				if (entry != null)
					classLoader.removeFromCache(entry.script.getScriptClass());
				// The registry is only updated after a successful parse, so if parsing fails the
				// previous entry stays mapped.
				entry = new ScriptMapEntry();
				
				Reader reader = null;
				try {
					reader = getFileReader(scriptFile, encoding);
					GroovyScriptParser parser = new GroovyScriptParser();
		        	entry.script = parser.parse(reader, classLoader, libraryProvider, parameterAdapter);
		        	entry.script.setScriptFile(scriptFile);
		        	// The timestamp was read before parsing, so an edit made while parsing leaves
		        	// them unequal and forces a reload on the next call.
		        	entry.lastModified = lastModified;
		        	scriptRegistry.put(scriptFile.getCanonicalPath(), entry);
				} finally {
		        	IOUtils.closeQuietly(reader);
				}
			}
    	
        	return entry.script;
		} catch (IOException e) {
			throw new TransformException(e);
		} catch (TransformException e) {
			e.setSourceFile(scriptFile);
			throw e;
		}
    }
    
    public final GroovyScript getGroovyScript(String source, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider) throws TransformException{
    	return getGroovyScript(source, classLoader, libraryProvider, null);
    }
        
    public final GroovyScript getGroovyScript(String source, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider, IGroovyParameterAdapter parameterAdapter) throws TransformException{
    	if (source == null)
    		throw new TransformException("Script source must be not null");
    	
		try {
			// The key is the full source text alone, so a later call with the same text returns
			// the first compiled script whatever loader, library provider or adapter it passes.
			// Entries are only dropped by flushAll.
			GroovyScript script = (GroovyScript)scriptStringRegistry.get(source);
			if (script == null) {
				GroovyScriptParser parser = new GroovyScriptParser();
	        	script = parser.parse(new StringReader(source), classLoader, libraryProvider, parameterAdapter);
	        	scriptStringRegistry.put(source, script);
			}
			return script;
		} catch (IOException e) {
			throw new TransformException(e);
		} catch (TransformException e) {
			throw e;
		}
    }

    /**
     * Ottiene un GroovyTemplate dato il percorso del file sorgente.
     * @see #getGroovyTemplate(File, IGroovyTagProvider, GroovyClassLoader2)
     */
    public final GroovyTemplate getGroovyTemplate(File templateFile, IGroovyTagProvider tagProvider, GroovyClassLoader2 classLoader) throws TransformException{
    	return getGroovyTemplate(templateFile, null, tagProvider, null, classLoader);
    }
    
    /**
     * Ottiene un GroovyTemplate dato il percorso del file sorgente.
     * @see #getGroovyTemplate(File, IGroovyTagProvider, GroovyClassLoader2)
     */
    public final GroovyTemplate getGroovyTemplate(File templateFile, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyClassLoader2 classLoader) throws TransformException{
    	return getGroovyTemplate(templateFile, null, tagProvider, libraryProvider, classLoader);
    }
    
    /**
     * Ottiene un GroovyTemplate dato il percorso del file sorgente.
     * @see #getGroovyTemplate(File, IGroovyTagProvider, GroovyClassLoader2)
     */
    public final GroovyTemplate getGroovyTemplate(File templateFile, String encoding, IGroovyTagProvider tagProvider, GroovyClassLoader2 classLoader) throws TransformException{
    	return getGroovyTemplate(templateFile, encoding, tagProvider, null, classLoader);
    }
    
    /**
     * Ottiene un GroovyTemplate dato il percorso del file sorgente. Se non ci sono
     * problemi di integrità lo cerca in cache.
     * Consente di usare solo i tag considerati validi e i true imports.
     * @param templateFile il file groovy sorgente
     * @param encoding l'encoding dei caratteri
     * @param tagProvider fornitore di tag
     * @param libraryProvider fornitore di "true" import
     * @param classLoader class loader
     * @return il GroovyTemplate relativo al file sorgente
     * @throws TransformException nel caso specificato il file non esista
     * nel percorso indicato oppure la compilazione del template fallisca
     */
    public final GroovyTemplate getGroovyTemplate(File templateFile, String encoding, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyClassLoader2 classLoader) throws TransformException{
    	if (templateFile == null)
    		throw new TransformException("Template file must be not null");
    	if (!templateFile.exists())
    		throw new TransformException(new FileNotFoundException(templateFile.getAbsolutePath()));
    	
    	try {
			long lastModified = templateFile.lastModified();
			TemplateMapEntry entry = (TemplateMapEntry)templateRegistry.get(templateFile.getCanonicalPath());
			if (entry == null || entry.lastModified != lastModified) {
				if (entry != null)
					classLoader.removeFromCache(entry.template.getScript());
				entry = new TemplateMapEntry();
				
				Reader reader = null;
				try {
		        	reader = getFileReader(templateFile, encoding);
		        	// Unlike the script and tag parsers, the template parser is given this
		        	// registry.
		        	GroovyTemplateParser parser = new GroovyTemplateParser(this);
		        	// The class name comes from the path only; see toClassName for collisions.
		        	entry.template = parser.parse(reader, toClassName(templateFile), classLoader, tagProvider, libraryProvider);
		        	entry.template.setTemplateFile(templateFile);
		        	entry.lastModified = lastModified;
		        	templateRegistry.put(templateFile.getCanonicalPath(), entry);
				} finally {
		        	IOUtils.closeQuietly(reader);
				}
			}
        	return entry.template;
		} catch (IOException e) {
			// Unlike the script path, I/O errors here carry the template file.
			throw new TransformException(e, null, templateFile);
		} catch (TransformException e) {
			e.setSourceFile(templateFile);
			throw e;
		}
    }
    
    /**
     * Ottiene un tag dato il percorso del file sorgente.
     * @see #getGroovyTag(File, String, GroovyClassLoader2)
     */
    public final GroovyTag getGroovyTag(File tagFile, GroovyClassLoader2 classLoader) throws TransformException{
    	return getGroovyTag(tagFile, null, classLoader);
    }
    
    /**
     * Ottiene un tag dato il percorso del file sorgente. Se non ci sono
     * problemi di integrità lo cerca in cache.
     * @param tagFile il file sorgente del tag
     * @param encoding l'encoding dei caratteri
     * @param classLoader class loader
     * @return istanza del tag cercato
     * @throws TransformException nel caso specificato il file non esista
     * nel percorso indicato oppure la compilazione del tag fallisca
     */
    public final GroovyTag getGroovyTag(File tagFile, String encoding, GroovyClassLoader2 classLoader) throws TransformException{
    	if (tagFile == null)
    		throw new TransformException("Tag file must be not null");
    	if (!tagFile.exists())
    		throw new TransformException(new FileNotFoundException(tagFile.getAbsolutePath()));
    	
		// Here compile failures thrown as TransformException propagate without the tag file set,
		// and Groovy runtime errors are wrapped.
		try {
			long lastModified = tagFile.lastModified();
			TagMapEntry entry = (TagMapEntry)tagRegistry.get(tagFile.getCanonicalPath());
			if (entry == null || entry.lastModified != lastModified) {
				if (entry != null)
					classLoader.removeFromCache(entry.tag.getTemplate().getScript());
				entry = new TagMapEntry();
				
				Reader reader = null;
				try {
		        	reader = getFileReader(tagFile, encoding);
		        	GroovyTagParser parser = new GroovyTagParser();
		        	entry.tag = parser.parse(reader, toClassName(tagFile), classLoader);
		        	entry.lastModified = lastModified;
		        	tagRegistry.put(tagFile.getCanonicalPath(), entry);
				} finally {
		        	IOUtils.closeQuietly(reader);
				}
			}
        	return entry.tag;
		} catch (IOException e) {
			throw new TransformException(e);
		} catch (GroovyRuntimeException e) {
			throw new TransformException(e);
		}
    }

    /**
     * Rimuove dagli oggetti mappati il template il cui path è passato come parametro
     * @param templateFile il path da cercare
     * @param classLoader il class loader relativo al template da rimuovere o
     * flushare
     * @throws IOException Controllare {@link File#getCanonicalPath()}
     */
    public final void flushGroovyTemplate(File templateFile, GroovyClassLoader2 classLoader) throws IOException {
    	// A null file, or one never loaded, is a no-op. Only templates are flushed here; cached
    	// scripts and tags stay.
    	if (templateFile == null)
    		return;
    	String path = templateFile.getCanonicalPath();
		TemplateMapEntry entry = (TemplateMapEntry)templateRegistry.get(path);
		if (entry != null) {
			templateRegistry.remove(path);
			classLoader.removeFromCache(entry.template.getScript());
		}
    }

    /**
     * Svuota i registri contenenti gli script trattati dall'oggetto
     */
    public final void flushAll(){
    	// Only the maps are cleared; the class loader is not told, unlike per-entry reloads.
    	templateRegistry.clear();
    	scriptRegistry.clear();
    	scriptStringRegistry.clear();
    	tagRegistry.clear();
    }
    
    private Reader getFileReader(File file, String encoding) throws IOException {
    	// With no encoding, FileReader uses the platform default charset.
    	if (encoding == null)
    		return new FileReader(file);
    	return new InputStreamReader(new FileInputStream(file), encoding);
    }
    
    /**
     * Builds a class name from at most the last three path elements, replacing every character
     * outside ASCII letters and digits with '_'. For example, "web/pages/home.tpl" gives
     * "web_pages_home_tpl". Files that share those three names, or differ only in replaced
     * characters, get the same name.
     */
    private String toClassName(File file) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(file.getName().replaceAll("[^A-Za-z0-9]", "_"));
    	File parent = file.getParentFile();
    	if (parent != null) {
    		sb.insert(0, '_');
    		sb.insert(0, parent.getName().replaceAll("[^A-Za-z0-9]", "_"));
    		parent = parent.getParentFile();
    		if (parent != null) {
        		sb.insert(0, '_');
        		sb.insert(0, parent.getName().replaceAll("[^A-Za-z0-9]", "_"));
    		}
    	}
    	String className = sb.toString();
    	// A name that does not start with a letter gets a leading '_'. For example, "2x/page.tpl"
    	// gives "2x_page_tpl" and then "_2x_page_tpl".
    	if (Pattern.matches("^[^A-Za-z].*", className))
    		return new StringBuffer("_").append(className).toString();
    	return className;
    }

    private static final class ScriptMapEntry {
    	public GroovyScript script;
    	public long lastModified;
    }
    
    private static final class TemplateMapEntry {
    	public GroovyTemplate template;
    	public long lastModified;
    }
    
    private static final class TagMapEntry {
    	public GroovyTag tag;
    	public long lastModified;
    }
}
