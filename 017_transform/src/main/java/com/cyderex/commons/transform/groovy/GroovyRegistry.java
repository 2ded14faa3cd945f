/*
 * Caches parsed Groovy scripts, templates and tags, keyed by the URI of the file or URL they come
 * from, plus a separate cache of scripts keyed by their raw source text. Each public getter builds
 * a Source for the file or URL and hands it to a private doGet method. That method reuses the
 * cached entry unless the source's last-modified time differs from the one recorded at parse time.
 * When it does differ, the old class is evicted from the class loader's cache and the source is
 * parsed again. A per-thread flag and the shared generation counter let a thread skip existence
 * and timestamp checks. Entries checked during the current generation are then reused without
 * touching the source. All public methods synchronize on the registry, which also guards the maps.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharSource;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Registry for groovy scripts, templates and tags.
 */
public final class GroovyRegistry {
	/**
	 * Keyed by File.toURI() or URL.toURI(). File.toURI() is absolute but not canonical, so two
	 * spellings of one path, such as one containing "..", get separate entries.
	 */
	private Map<URI, MapEntry<GroovyScript>> scriptRegistry = Maps.newHashMap();
	/**
	 * Keyed by the exact script text, so any whitespace difference parses a new script. Entries
	 * carry no timestamp and leave only through flushAll.
	 */
	private Map<String, GroovyScript> scriptStringRegistry = Maps.newHashMap();
    private Map<URI, MapEntry<GroovyTemplate>> templateRegistry = Maps.newHashMap();
    private Map<URI, MapEntry<GroovyTag>> tagRegistry = Maps.newHashMap();
    /**
     * Null, the default, or TRUE means checks run on this thread. Only FALSE enables skipping,
     * which Source.exists and Source.isChanged test for.
     */
    private ThreadLocal<Boolean> fileChecksEnabled = new SafeThreadLocal<Boolean>("GroovyRegistry.skipUpdateChecks");
	/**
	 * Compared with each entry's lastCheckGeneration so that a thread with checks disabled still
	 * re-checks each entry once per generation.
	 */
	private int generation = 0;
    
    /**
     * Sets whether check around files update should be executed in current thread.
     * By default check is done for every request.
     * @param fileChecksEnabled Whether check around files is done or not.
     */
    public void setFileChecksEnabledForCurrentThread(boolean fileChecksEnabled) {
    	// Passing false makes exists() answer true without touching the source. isChanged() then
    	// reuses any entry already checked in the current generation.
    	this.fileChecksEnabled.set(fileChecksEnabled);
    }

    /**
     * Unset whether check around files update should is executed in current thread.
     * By default check is done for every request.
     */
    public void unsetFileChecksEnabledForCurrentThread() {
    	this.fileChecksEnabled.set(null);
    	// Bumping the generation makes every entry's lastCheckGeneration stale. The next lookup of
    	// each entry then reads its timestamp once, even on threads that still have checks
    	// disabled.
    	generation++;
    }

    /**
     * Returns a groovy script.
     * @param scriptFile The groovy script file.
     * @param classLoader The class loader.
     * @param libraryProvider The library provider.
     * @return The groovy script object created.
     * @throws TransformException
     */
    public final synchronized GroovyScript getGroovyScript(File scriptFile, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider)
            throws TransformException {
    	return getGroovyScript(scriptFile, null, classLoader, libraryProvider);
    }
    

    /**
     * Returns a groovy script.
     * @param scriptFile The groovy script file.
     * @param encoding The script file encoding, or null for the default charset.
     * @param classLoader The class loader.
     * @param libraryProvider The library provider.
     * @return The groovy script object created.
     * @throws TransformException
     */
    public final synchronized GroovyScript getGroovyScript(File scriptFile, String encoding,  GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider)
            throws TransformException {
    	return getGroovyScript(scriptFile, encoding, classLoader, libraryProvider, null);
    }
    /**
     * Returns a groovy script.
     * @param scriptFile The groovy script file.
     * @param encoding The script file encoding, or null for the default charset.
     * @param classLoader The class loader.
     * @param libraryProvider The library provider.
     * @param parameterAdapter The parameter adapter.
     * @return The groovy script object created.
     * @throws TransformException
     */
    public final synchronized GroovyScript getGroovyScript(File scriptFile, String encoding,  GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider, IGroovyParameterAdapter parameterAdapter)
            throws TransformException {
        if (scriptFile == null) {
            throw new TransformException("Script file must not be null");
        }
        // Charset.forName throws an unchecked exception for an unknown or illegal name, and that
        // exception is not wrapped in a TransformException.
        Charset charset = encoding != null ? Charset.forName(encoding) : Charset.defaultCharset();
        Source source = new FileSource(scriptFile, charset);
        // With checks disabled on this thread this is always true, so a missing file surfaces
        // later as an IOException from parsing, wrapped by doGetGroovyScript.
        if (!source.exists()) {
            throw new TransformException(new FileNotFoundException(scriptFile
                    .getAbsolutePath()));
        }
        return doGetGroovyScript(source, classLoader, libraryProvider, parameterAdapter);
    }

    /**
     * Returns a groovy script.
     * @throws TransformException
     * @pre scriptURL != null
     * @pre charset != null
     */
    public final synchronized GroovyScript getGroovyScript(URL scriptURL, Charset charset, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider,IGroovyParameterAdapter parameterAdapter)
            throws TransformException {
    	
    	// Unlike the File overloads, a null argument here raises NullPointerException rather than
    	// TransformException.
    	Preconditions.checkNotNull(scriptURL);
    	Preconditions.checkNotNull(charset);
    	
        // A URLSource always reports that it exists, so a missing resource shows up as an
        // IOException when its timestamp or stream is read.
        return doGetGroovyScript(new URLSource(scriptURL, charset), classLoader, libraryProvider, parameterAdapter);
    }
    
    /**
     * Returns a groovy script, reloading it if its source has changed.
     * @param source The groovy script source.
     * @param classLoader The class loader.
     * @param libraryProvider The library provider.
     * @param parameterAdapter The parameter adapter.
     * @return The groovy script object created.
     * @throws TransformException
     */
    private GroovyScript doGetGroovyScript(Source source, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider, IGroovyParameterAdapter parameterAdapter)
    	throws TransformException {

    	URI uri = source.getURI();
    	// Only file: URIs give a File. For other schemes such as jar: or http: there is no
    	// canonical path, the script file is not set, and exceptions carry a null source file.
    	File scriptFile = "file".equals(uri.getScheme()) ? new File(uri) : null;
    	
    	MapEntry<GroovyScript> entry = scriptRegistry.get(uri);
        try {
            // A cache hit returns the stored object without using this call's class loader,
            // library provider or parameter adapter.
            if (entry == null || source.isChanged(entry)) {
            	// Flush the script before reloading
                if (entry != null) {
                    // Evicts the previously compiled class before reparsing. Entries only enter
                    // the map after a successful parse, so entry.object is not null here.
                    classLoader.removeFromCache(entry.object.getScriptClass());
                }
            	
                // The fresh entry enters the map only after parsing succeeds. If parsing throws,
                // the previous entry stays with its old timestamp, so the next call detects the
                // change again and retries.
                entry = new MapEntry<GroovyScript>();
                Reader reader = null;
                try {
                	reader = source.asCharSource().openStream();
                	String filePath = scriptFile != null ? scriptFile.getCanonicalPath() : null;
					
					GroovyScriptParser parser = new GroovyScriptParser();
		            entry.object = parser.parse(reader, filePath, classLoader, libraryProvider, parameterAdapter);
		            if (scriptFile != null) {
		            	entry.object.setScriptFile(scriptFile);
		            }
					// Read after parsing; later isChanged calls compare against this value by
					// inequality.
					entry.lastModified = source.lastModified();
					scriptRegistry.put(uri, entry);
                }
                finally {
                	// closeQuietly accepts a null reader, which is what remains if openStream
                	// threw.
                	IOUtils.closeQuietly(reader);
                }
            }
            return entry.object;
        }
        catch(IOException e) {
            throw new TransformException(e);
        }
        catch(TransformException e) {
            // Tags the exception with the file before rethrowing; this is null for non-file URIs.
            e.setSourceFile(scriptFile);
            throw e;
        }
    }
    

    /**
     * Returns a groovy script parsed from the given source code.
     * @throws TransformException
     */
    public final synchronized GroovyScript getGroovyScript(String source, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider)
            throws TransformException {
    	return getGroovyScript(source, classLoader, libraryProvider, null);
    }
    
    /**
     * Returns a groovy script parsed from the given source code.
     * @throws TransformException
     */
    public final synchronized GroovyScript getGroovyScript(String source, GroovyClassLoader2 classLoader, IGroovyLibraryProvider libraryProvider, IGroovyParameterAdapter parameterAdapter)
            throws TransformException {
        if (source == null) {
            throw new TransformException("Script source must be not null");
        }
        
        try {
        	
            // Cached scripts are returned regardless of the class loader, library provider or
            // adapter given on later calls.
            GroovyScript script = scriptStringRegistry.get(source);
            if (script == null) {
            	
                GroovyScriptParser parser = new GroovyScriptParser();
                // Parsed without a file path, so the script has no source file.
                script = parser.parse(
                		new StringReader(source), 
                		null, 
                		classLoader, 
                		libraryProvider, 
                		parameterAdapter
                	);
                // Only flushAll removes these entries, and it does not evict their classes from
                // the class loader.
                scriptStringRegistry.put(source, script);
            	
            }
            return script;
        }
        catch(IOException e) {
            throw new TransformException(e);
        }
        catch(TransformException e) {
            throw e;
        }
    }

    /**
     * Returns a groovy template.
     * @throws TransformException
     */
    public final synchronized GroovyTemplate getGroovyTemplate(File templateFile, IGroovyTagProvider tagProvider, GroovyClassLoader2 classLoader)
            throws TransformException {
    	// Delegates with the default charset and no library provider.
    	return getGroovyTemplate(templateFile, null, tagProvider, null, classLoader);
    }
    
    /**
     * Returns a groovy template.
     * @throws TransformException
     */
    public final synchronized GroovyTemplate getGroovyTemplate(File templateFile, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyClassLoader2 classLoader)
            throws TransformException {
    	return getGroovyTemplate(templateFile, null, tagProvider, libraryProvider, classLoader);
    }

	/**
     * Returns a groovy template.
     * @throws TransformException
     */
    public final synchronized GroovyTemplate getGroovyTemplate(File templateFile, String encoding, IGroovyTagProvider tagProvider, GroovyClassLoader2 classLoader)
            throws TransformException {
    	return getGroovyTemplate(templateFile, encoding, tagProvider, null, classLoader);
    }
    
    /**
     * Returns a groovy template.
     * @throws TransformException
     */
    public final synchronized GroovyTemplate getGroovyTemplate(File templateFile, String encoding, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyClassLoader2 classLoader)
            throws TransformException {
        if (templateFile == null) {
            throw new TransformException("Template file must be not null");
        }
        Charset charset = encoding != null ? Charset.forName(encoding) : Charset.defaultCharset();
        Source source = new FileSource(templateFile, charset);
        // Skips the disk lookup when checks are disabled for this thread, as in the script path.
        if (!source.exists()) {
            throw new TransformException(new FileNotFoundException(templateFile
                    .getAbsolutePath()));
        }
        return doGetGroovyTemplate(source, tagProvider, libraryProvider, classLoader);
    }

    /**
     * Returns a groovy template.
     * @throws TransformException
     * @pre templateURL != null
     * @pre charset != null
     */
    public final synchronized GroovyTemplate getGroovyTemplate(URL templateURL, Charset charset, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyClassLoader2 classLoader)
            throws TransformException {
    	
    	Preconditions.checkNotNull(templateURL);
    	Preconditions.checkNotNull(charset);
    	
        return doGetGroovyTemplate(new URLSource(templateURL, charset), tagProvider, libraryProvider, classLoader);
    }
    
    /**
     * Returns a groovy template, reloading it if its source has changed.
     * @throws TransformException
     */
    private GroovyTemplate doGetGroovyTemplate(Source source, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyClassLoader2 classLoader)
            throws TransformException {
    	
    	URI uri = source.getURI();
    	File templateFile = "file".equals(uri.getScheme()) ? new File(uri) : null;
    	
        MapEntry<GroovyTemplate> entry = templateRegistry.get(uri);
        try {
            if (entry == null || source.isChanged(entry)) {
            	
            	// Flush the script before reloading
                if (entry != null) {
                    // For templates, the class to evict is taken from the template's script.
                    classLoader.removeFromCache(entry.object.getScript());
                }
            	
                entry = new MapEntry<GroovyTemplate>();
                Reader reader = null;
                try {
                	reader = source.asCharSource().openStream();
                	String filePath = templateFile != null ? templateFile.getCanonicalPath() : null;
					
					// The parser is given this registry. Public methods are synchronized and Java
					// monitors are reentrant, so a call back into the registry during parsing on
					// the same thread does not block.
					GroovyTemplateParser parser = new GroovyTemplateParser(this);
		            // The generated class name comes from the last three segments of the URI's
		            // path; see toClassName.
		            entry.object = parser.parse(reader, toClassName(uri), filePath, classLoader, tagProvider, libraryProvider);
		            if (templateFile != null) {
		            	entry.object.setTemplateFile(templateFile);
		            }
					entry.lastModified = source.lastModified();
					templateRegistry.put(uri, entry);
                }
                finally {
                	IOUtils.closeQuietly(reader);
                }
            }
            return entry.object;
        }
        catch(IOException e) {
            // Unlike the script path, the IOException is wrapped together with the template file.
            throw new TransformException(e, null, templateFile);
        }
        catch(TransformException e) {
            e.setSourceFile(templateFile);
            throw e;
        }
    }

	/**
	 * Returns a groovy tag.
	 * @param tagFile Tag file.
	 * @param classLoader Class loader.
	 * @throws TransformException
	 */
	public final synchronized GroovyTag getGroovyTag(File tagFile, GroovyClassLoader2 classLoader)
			throws TransformException {
		// Delegates with the default charset.
		return getGroovyTag(tagFile, null, classLoader);
	}
	
    /**
     * Returns a groovy tag.
     * @throws TransformException
     */
    public final synchronized GroovyTag getGroovyTag(File tagFile, String encoding, GroovyClassLoader2 classLoader)
            throws TransformException {
        if (tagFile == null) {
            throw new TransformException("Tag file must be not null");
        }
        
        Charset charset = encoding != null ? Charset.forName(encoding) : Charset.defaultCharset();
        Source source = new FileSource(tagFile, charset);
        if (!source.exists()) {
            throw new TransformException(new FileNotFoundException(tagFile
                    .getAbsolutePath()));
        }
        return doGetGroovyTag(source, classLoader);
    }

    /**
     * Returns a groovy tag.
     * @throws TransformException
     * @pre tagURL != null
     * @pre charset != null
     */
    public final synchronized GroovyTag getGroovyTag(URL tagURL, Charset charset, GroovyClassLoader2 classLoader)
            throws TransformException {
    	
    	Preconditions.checkNotNull(tagURL);
    	Preconditions.checkNotNull(charset);
    	
        return doGetGroovyTag(new URLSource(tagURL, charset), classLoader);
    }
    
    /**
     * Follows the same check, evict, parse and store sequence as doGetGroovyScript. The tag
     * parser, however, receives no file path, and no file is set on the parsed tag.
     */
    private GroovyTag doGetGroovyTag(Source source, GroovyClassLoader2 classLoader) throws TransformException {

    	URI uri = source.getURI();
    	File tagFile = "file".equals(uri.getScheme()) ? new File(uri) : null;

        MapEntry<GroovyTag> entry = tagRegistry.get(uri);
        try {
            if (entry == null || source.isChanged(entry)) {

                // Flush the script before reloading
                if (entry != null) {
                    // A tag's compiled class is reached through its template's script.
                    classLoader.removeFromCache(entry.object.getTemplate().getScript());
                }
                
            	entry = new MapEntry<GroovyTag>();
                Reader reader = null;
                try {
                	reader = source.asCharSource().openStream();
					
					GroovyTagParser parser = new GroovyTagParser();
		            entry.object = parser.parse(reader, toClassName(uri), classLoader);
					entry.lastModified = source.lastModified();
					tagRegistry.put(uri, entry);
                }
                finally {
                	IOUtils.closeQuietly(reader);
                }
            }
            return entry.object;
        }
        catch(IOException e) {
            throw new TransformException(e, null, tagFile);
        }
        catch(TransformException e) {
            e.setSourceFile(tagFile);
            throw e;
        }
    }

    /**
     * Flushes the specified groovy template.
     * @throws IOException
     */
    public final synchronized void flushGroovyTemplate(File templateFile, GroovyClassLoader2 classLoader)
            throws IOException {
        if (templateFile == null) {
            // A null file is ignored rather than rejected.
            return;
        }
        // Templates are registered by the URI of their file
        URI uri = templateFile.toURI();
        MapEntry<GroovyTemplate> entry = templateRegistry.get(uri);
        if (entry != null) {
            templateRegistry.remove(uri);
            // Removes the map entry before evicting its class. Scripts and tags have no equivalent
            // per-file flush.
            classLoader.removeFromCache(entry.object.getScript());
        }
    }

    /**
     * Flushes all cache contents.
     */
    public final synchronized void flushAll() {
        // Only the maps are cleared; classes compiled for the dropped entries are not removed from
        // any class loader cache.
        templateRegistry.clear();
        scriptRegistry.clear();
        scriptStringRegistry.clear();
        tagRegistry.clear();
    }

    /**
     * Builds a class name from up to the last three path segments, splitting on both slash and
     * backslash. For example, file:/home/app/tpl/main.gtpl splits into "", "home", "app", "tpl",
     * "main.gtpl", which gives "app_tpl_main_gtpl".
     */
    private String toClassName(URI uri) {
    	
    	List<String> parts = null; 
    	// Hierarchical URIs such as file: have a path. Opaque ones such as
    	// jar:file:/x.jar!/a/b.tpl return null and fall through to the '!' split.
    	if (uri.getPath() != null) {
    		parts = Lists.newArrayList(Splitter.onPattern("[\\\\/]").split(uri.getPath().toString()));
    	}
    	else {
    		String uriStr = uri.toString();
    		int jarSep = uriStr.indexOf('!');
    		if (jarSep > -1) {
    			// For jar:file:/x.jar!/a/b.tpl the text after '!' is "/a/b.tpl", which splits into
    			// "", "a", "b.tpl".
    			parts = Lists.newArrayList(Splitter.onPattern("[\\\\/]").split(uriStr.substring(jarSep+1)));
    		}
    	}
    	
    	StringBuilder sb = new StringBuilder();
    	// Each character outside A-Z, a-z and 0-9 becomes an underscore, so "b.tpl" becomes
    	// "b_tpl".
    	sb.append(parts.get(parts.size() - 1).replaceAll("[^A-Za-z0-9]", "_"));
    	if(parts.size() > 1) {
	    	sb.insert(0, '_');
	    	sb.insert(0, parts.get(parts.size() - 2).replaceAll("[^A-Za-z0-9]", "_"));
	        if(parts.size() > 2) {
	        	// Segments are prepended one by one, so the jar example builds "b_tpl", then
	        	// "a_b_tpl", then "_a_b_tpl", because its third segment is the empty string.
	        	sb.insert(0, '_');
	        	sb.insert(0, parts.get(parts.size() - 3).replaceAll("[^A-Za-z0-9]", "_"));
	        }
    	}

        String s = sb.toString();
        // A name starting with a digit or underscore gets one more underscore in front, so
        // "_a_b_tpl" becomes "__a_b_tpl". An empty string does not match and is returned as is.
        if (Pattern.matches("^[^A-Za-z].*", s)) {
            return new StringBuilder("_").append(s).toString();
        }
        return s;
    }
    
    /**
     * Holds a parsed object, the source timestamp recorded when it was parsed, and the generation
     * in which that timestamp was last compared.
     */
    private static class MapEntry<T> {
    	public T object;
    	public long lastModified;
    	/**
    	 * Starts at 0 and is set only by isChanged. A new entry created after generation was
    	 * bumped therefore gets one real check, even on a thread with checks disabled.
    	 */
    	public int lastCheckGeneration = 0;
    }

    /**
     * An inner class, so every Source reads the enclosing registry's per-thread flag and
     * generation counter.
     */
    private abstract class Source {
    	
    	final boolean exists() {
        	// Null and TRUE both mean the existence check really runs.
        	if(!Boolean.FALSE.equals(fileChecksEnabled.get())) {
        		return doExists();
        	}
        	return true;
    	}
    	protected abstract boolean doExists();

    	final boolean isChanged(MapEntry<?> entry) throws IOException {
        	// Skipping needs both conditions. For example, with generation 3, an entry last
        	// checked at 3 and the thread flag FALSE, this returns false without reading a
        	// timestamp. After unsetFileChecksEnabledForCurrentThread moves generation to 4, the
        	// next call checks once and records 4.
        	if(entry.lastCheckGeneration >= generation && Boolean.FALSE.equals(fileChecksEnabled.get())) {
        		return false;
        	}
        	boolean result = doIsNewwer(entry.lastModified);
        	// Recorded even when checks are enabled, so a thread that later disables checks can
        	// reuse this result.
        	entry.lastCheckGeneration = generation;
        	return result;
    	}
    	protected abstract boolean doIsNewwer(long referenceTimestamp) throws IOException;

        abstract long lastModified() throws IOException;
        
        abstract URI getURI();
        
        abstract CharSource asCharSource();

    }
    
    private final class FileSource extends Source {

        private final File file;
        private final Charset charset;

        FileSource(File file, Charset charset) {
            super();
            this.file = file;
            this.charset = charset;
        }
        
    	@Override protected boolean doExists() {
            return file.exists();
    	}

    	@Override protected boolean doIsNewwer(long referenceTimestamp) {
            // The test is inequality, not "newer", so a file restored to an older timestamp also
            // reloads. File.lastModified returns 0 for a missing file, so a deleted file counts as
            // changed.
            if(referenceTimestamp != file.lastModified()) {
            	return true;
            }
            return false;
    	}

        @Override long lastModified() {
            return file.lastModified();
        }
        
        @Override public URI getURI() {
            return file.toURI();
        }
        
        @Override CharSource asCharSource() {
            return Files.asCharSource(file, charset);
        }
        
    }

    private final class URLSource extends Source {

        private final URL url;
        private final Charset charset;

        URLSource(URL url, Charset charset) {
            super();
            this.url = url;
            this.charset = charset;
        }
        
    	/**
    	 * URL sources are never checked for existence.
    	 */
    	@Override protected boolean doExists() {
            return true;
    	}
    	
    	@Override protected boolean doIsNewwer(long referenceTimestamp) throws IOException {
            // Opens a new connection on every check. URLConnection.getLastModified returns 0 when
            // the time is unknown, and two zeros compare equal, so such a source is never seen as
            // changed.
            if(referenceTimestamp != url.openConnection().getLastModified()) {
            	return true;
            }
            return false;
    	}

        @Override long lastModified() throws IOException {
            // Opens yet another connection; this is the value doGet methods store in the entry
            // after parsing.
            return url.openConnection().getLastModified();
        }

        @Override public URI getURI() {
			try {
				return url.toURI();
			} catch (URISyntaxException e) {
				// Throwables.propagate wraps the checked URISyntaxException in a RuntimeException,
				// which escapes the doGet methods without being turned into a TransformException.
				throw Throwables.propagate(e);
			}
        }
        
        @Override CharSource asCharSource() {
            return Resources.asCharSource(url, charset);
        }

    }

}
