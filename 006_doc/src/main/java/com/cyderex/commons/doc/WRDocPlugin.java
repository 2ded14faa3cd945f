/*
 * Acts as the plug-in activator and turns documentation source files into PDF, HTML or Eclipse
 * help reference output by running Groovy templates shipped inside the bundle. Each create method
 * resolves its template to a file on disk and fetches it from the shared Groovy registry. It then
 * fills a parameter map with absolute input and output paths and a named log4j logger, evaluates
 * the template, and refreshes the affected workspace resources. The HTML path also scans the
 * input's folder tree for other .wrdoc files and pairs each with a display label, taken from a
 * WRDoc.txt list beside it or derived from its camel-case name. Each create method begins a
 * progress task of 100 units and closes it in a finally block.
 */
package com.cyderex.commons.doc;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.commons.transform.xslt.XSLTRegistry;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

/**
 * The activator class controls the plug-in life cycle
 */
public final class WRDocPlugin extends Plugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.cyderex.commons.doc";

	// The shared instance
	private static WRDocPlugin instance;

	
	/**
	 * Registry from which every create method obtains its template; one instance lives as long as
	 * the plug-in.
	 */
	private GroovyRegistry groovyRegistry;
	
	/**
	 * Class loader handed to the registry for templates; it is the static loader from
	 * GroovyHelper, so it is shared with other users of that helper rather than owned by this
	 * plug-in.
	 */
	private GroovyClassLoader2 groovyClassLoader;
	
	private XSLTRegistry xsltRegistry;

	/**
	 * The constructor
	 */
	public WRDocPlugin() {
		// The platform creates the activator, and this sets the static shared instance; getDefault
		// returns null until this constructor has run.
		instance = this;
		this.groovyRegistry = new GroovyRegistry();
		this.groovyClassLoader = GroovyHelper.CLASS_LOADER;
		this.xsltRegistry = new XSLTRegistry();
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static WRDocPlugin getDefault() {
		return instance;
	}

	public GroovyClassLoader2 getGroovyClassLoader() {
		return this.groovyClassLoader;
	}

	public GroovyRegistry getGroovyRegistry() {
		return this.groovyRegistry;
	}

	public XSLTRegistry getXSLTRegistry() {
		return this.xsltRegistry;
	}

	public void createPDF(IFile inputFile, IFile outputFile, IProgressMonitor monitor) throws CoreException, IOException, TransformException {
		monitor.beginTask("Creating PDF", 100);
		try {
			Bundle bundle = Platform.getBundle(PLUGIN_ID);
			// toFileURL extracts the bundle entry to the file system when the bundle is packaged,
			// so a plain File can be built from the URL's path; the entry path is relative to the
			// bundle root.
			URL templateURL = FileLocator.toFileURL(bundle.getEntry("PDF/Main.template"));
			File templateFile = new File(templateURL.getFile());
			// The template is fetched by its file, with null for the middle argument and the
			// shared class loader.
			GroovyTemplate template = getGroovyRegistry().getGroovyTemplate(templateFile, null, getGroovyClassLoader());
			monitor.worked(10);
	
			// Any previous output is removed first; force set to true deletes it even when the
			// workspace is out of sync with the file system.
			if (outputFile.exists()) {
				outputFile.delete(true, null);
			}
			monitor.worked(10);
			Map<String, Object> map = new HashMap<String, Object>();
			// The template receives absolute file system paths, not workspace paths; imagesDir is
			// the input's parent folder as a File object.
			map.put("inputDocPath", inputFile.getLocation().toFile().getAbsolutePath());
			map.put("outputDocPath", outputFile.getLocation().toFile().getAbsolutePath());
			map.put("imagesDir", inputFile.getParent().getLocation().toFile());
			// Root of the bundle on disk, so the template can reach other resources shipped with
			// the plug-in.
			map.put("docPluginDirPath", new File(FileLocator.toFileURL(bundle.getEntry("/")).getFile()).getAbsolutePath());
			map.put("logger", Logger.getLogger("CydeRexConsoleLogger"));

			// Whatever the template writes to this writer is discarded.
			template.evaluate(map, new StringWriter());
			monitor.worked(70);
			// Output is produced at the absolute paths in the map, so the parent folder is
			// refreshed one level deep for the new file to show in the workspace; this uses the
			// last 10 units.
			outputFile.getParent().refreshLocal(IResource.DEPTH_ONE, new SubProgressMonitor(monitor, 10));
		} finally {
			// Runs even when loading, deletion or evaluation throws, so the progress task is
			// always closed.
			monitor.done();
		}
	}


	public void createHTML(IFile inputFile, IFile outputFile, IProgressMonitor monitor) throws CoreException, IOException, TransformException, TransformerException, SAXException, ParserConfigurationException {
		monitor.beginTask("Creating HTML", 100);
		try {
			Bundle bundle = Platform.getBundle(PLUGIN_ID);
			URL templateURL = FileLocator.toFileURL(bundle.getEntry("EclipseHelp/Main.template"));
			File templateFile = new File(templateURL.getFile());
			GroovyTemplate template = getGroovyRegistry().getGroovyTemplate(templateFile, null, getGroovyClassLoader());
			monitor.worked(10);
	
			if (outputFile.exists()) {
				outputFile.delete(true, null);
			}
			monitor.worked(10);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("inputDocPath", inputFile.getLocation().toFile().getAbsolutePath());
			map.put("outputDocPath", outputFile.getLocation().toFile().getAbsolutePath());
			map.put("imagesDir", inputFile.getParent().getLocation().toFile());
			map.put("docPluginDirPath", new File(FileLocator.toFileURL(bundle.getEntry("/")).getFile()).getAbsolutePath());
			
			// htmlDir carries the same value as outputDocPath, the output file's absolute path.
			map.put("htmlDir", outputFile.getLocation().toFile().getAbsolutePath());
			map.put("pathToRoot", "../");
			
			// Maps every .wrdoc file in the input's folder and its subfolders to a label; the key
			// is the canonical path without the extension, so /docs/a/Intro.wrdoc gives key
			// /docs/a/Intro, and the value comes from getLabel.
			Map<String, String> validPaths = new HashMap<String, String>();
      // The true flag makes the search recursive; the extension filter takes names without the
      // dot.
      Iterator files = FileUtils.iterateFiles(inputFile.getParent().getLocation().toFile(), new String[]{"wrdoc"}, true);
      while (files.hasNext()) {
    	  File file = (File)files.next();
    	  if (file.getName().endsWith(".wrdoc")) {
    		  validPaths.put(StringUtils.substringBeforeLast(file.getCanonicalPath(), ".wrdoc"), getLabel(file));
    	  }
			}
			
			map.put("validPaths", validPaths);
		
			map.put("logger", Logger.getLogger("CydeRexConsoleLogger"));
			template.evaluate(map, new StringWriter());
			monitor.worked(70);
			outputFile.getParent().refreshLocal(IResource.DEPTH_ONE, new SubProgressMonitor(monitor, 5));
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Unlike the other two methods, nothing is deleted beforehand, the output is a folder passed
	 * as outputDirPath, and no imagesDir is given.
	 */
	public void createEclipseHelpReference(IFile inputFile, IFolder outputFolder, IProgressMonitor monitor) throws CoreException, IOException, TransformException {
		monitor.beginTask("Creating Eclipse help reference", 100);
		try {
			Bundle bundle = Platform.getBundle(PLUGIN_ID);
			URL templateURL = FileLocator.toFileURL(bundle.getEntry("EclipseHelpReference/Main.template"));
			File templateFile = new File(templateURL.getFile());
			GroovyTemplate template = getGroovyRegistry().getGroovyTemplate(templateFile, null, getGroovyClassLoader());
			monitor.worked(10);
	
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("inputDocPath", inputFile.getLocation().toFile().getAbsolutePath());
			map.put("outputDirPath", outputFolder.getLocation().toFile().getAbsolutePath());
			map.put("docPluginDirPath", new File(FileLocator.toFileURL(bundle.getEntry("/")).getFile()).getAbsolutePath());
			
			map.put("logger", Logger.getLogger("CydeRexConsoleLogger"));
			template.evaluate(map, new StringWriter());
			monitor.worked(80);
			// DEPTH_INFINITE refreshes the whole folder tree, so files written anywhere under the
			// output folder become visible to the workspace.
			outputFolder.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 10));
		} finally {
			monitor.done();
		}
	}
	
	
	
	/**
	 * Forwards JAXP transformer diagnostics to a log4j logger at the matching level with an empty
	 * message; none of the handlers rethrows the exception.
	 */
	private static final class LoggerErrorListener implements ErrorListener {
		private Logger logger;
		
		public LoggerErrorListener(Logger logger) {
			this.logger = logger;
		}
		
		
		public void error(TransformerException exception) throws TransformerException {
			this.logger.error("", exception);
		}


		public void fatalError(TransformerException exception) throws TransformerException {
			this.logger.fatal("", exception);
		}


		public void warning(TransformerException exception) throws TransformerException {
			this.logger.warn("", exception);
		}
	}
	
	
	/**
	 * Splits a camel-case name into words and fixes known acronyms. Uppercase letters are
	 * collected in a set so each distinct letter is processed once, and every occurrence gets a
	 * space before it. Example: "CydeRexURL" becomes " Web Ratio U R L", then " CydeRex URL",
	 * and trim gives "CydeRex URL".
	 */
	private String getNormalizedLabel(String elementName) {
  	String result = elementName;
  	
  	//general
  	Set<String> upperChars = new HashSet<String>();
    for (Character c : CharSetUtils.keep(elementName, "A-Z").toCharArray()) {
    	upperChars.add(c.toString());
    }
    // The order of the set does not matter, since each pass puts a space before one letter and
    // adds no new capitals; for example ParamXML becomes " Param X M L", and the X M L rule later
    // turns it into Param XML.
    for (String c : upperChars) {
    	result = StringUtils.replace(result, c, " " + c);
    }
    
    //dedicated cases
    result = StringUtils.replace(result, "Web Ratio", "CydeRex");
    // These rules run on the already split text, so a lowercase run inside a word is upcased too:
    // Loadxml becomes " Loadxml", then " LoadXML", then LoadXML after trimming.
    result = StringUtils.replace(result, "xsl", "XSL");
    result = StringUtils.replace(result, "xml", "XML");
    result = StringUtils.replace(result, "url", "URL");
    result = StringUtils.replace(result, "uri", "URI");
    result = StringUtils.replace(result, "X M L", "XML");
    result = StringUtils.replace(result, "X S L", "XSL");
    result = StringUtils.replace(result, "U R L", "URL");
    result = StringUtils.replace(result, "U R I", "URI");
    result = StringUtils.replace(result, "N S", "NS");
    result = StringUtils.replace(result, "O K", "OK");
    result = StringUtils.replace(result, "K O", "KO");
    result = StringUtils.replace(result, "S M T P", "SMTP");
    result = StringUtils.replace(result, "W S D L", "WSDL");
    result = StringUtils.replace(result, "W R", "WR");
    result = StringUtils.replace(result, "B P M", "BPM");
    result = StringUtils.replace(result, "B A M", "BAM");
    
    
    // trim removes the space put before the first capital.
    return result.trim();
	}
	
	/**
	 * Finds the display label for a .wrdoc file or a folder in the WRDoc.txt file of the same
	 * parent folder, and falls back to getNormalizedLabel when no non-blank label is found.
	 */
	private String getLabel(File file) {
		Map<String, String> map = new HashMap<String, String>();
		File wrDocFile = new File(file.getParentFile(), "WRDoc.txt");
	  if(wrDocFile.exists() && wrDocFile.isFile()) {
	  	List<String> fileNames = new ArrayList<String>();
	  	// If reading fails the exception is swallowed and no lines are kept, so the name-based
	  	// label is returned.
	  	try {
	    	for (Object line : FileUtils.readLines(wrDocFile)) {
	    		// Blank lines are skipped; other lines are kept untrimmed.
	    		if (!((String)line).trim().equals("") && !((String)line).trim().equals("\n") && !((String)line).trim().equals("\r")) {
	    			fileNames.add((String)line);
	    		}
	    	}
	  	} catch (IOException e) {
	  	}
	  	for (String fileName : fileNames) {
	  		// Each line is split at its first bar, so Intro|Getting started maps Intro to Getting
	  		// started; a line without a bar gives an empty label that falls back later, and a
	  		// repeated name keeps its last label.
	  		map.put(StringUtils.substringBefore(fileName, "|"), StringUtils.substringAfter(fileName, "|"));
	  	}
	  }
	  
	  if (file.isFile()) {
	  	// For files the key is the name without its .wrdoc suffix, so Intro.wrdoc looks up Intro.
	  	String label = map.get(StringUtils.substringBeforeLast(file.getName(), ".wrdoc"));	  	
	  	if (StringUtils.isBlank(label)) {
	  		return getNormalizedLabel(StringUtils.substringBeforeLast(file.getName(), ".wrdoc"));
	  	}
			return label;
	  } else {
	  	
	  	// For folders the whole name is the key.
	  	String label = map.get(file.getName());
	  	if (StringUtils.isBlank(label)) {
	  		return getNormalizedLabel(file.getName());
	  	}
			return label;
	  }
	}
	
}
