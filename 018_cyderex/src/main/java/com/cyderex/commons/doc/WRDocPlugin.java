/*
 * Plugin singleton that holds shared Groovy and XSLT registries and a Groovy class loader. It
 * produces PDF, HTML and Eclipse help reference output from a document file by evaluating a Groovy
 * template stored inside the bundle. Each generator resolves its template to a local file and
 * passes it a variable map of absolute input and output locations plus a logger. After evaluating
 * the template, it refreshes the workspace so the files on disk become visible. The HTML generator
 * also scans the input's folder tree for .wrdoc files and gives the template a map from each path
 * to a display label.
 */
package com.cyderex.commons.doc;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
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

public final class WRDocPlugin extends Plugin {
	public static final String PLUGIN_ID = "com.cyderex.commons.doc";

	/**
	 * Set by the constructor, so getDefault returns null until the platform has created the
	 * plugin, and afterwards the most recently constructed instance.
	 */
	private static WRDocPlugin instance;

	private GroovyRegistry groovyRegistry;
	private GroovyClassLoader2 groovyClassLoader;
	private XSLTRegistry xsltRegistry;

	public WRDocPlugin() {
		instance = this;
		this.groovyRegistry = new GroovyRegistry();
		this.groovyClassLoader = new GroovyClassLoader2(Thread.currentThread()
				.getContextClassLoader());
		this.xsltRegistry = new XSLTRegistry();
	}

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

	public void createPDF(IFile inputFile, IFile outputFile, IProgressMonitor monitor) throws CoreException, IOException,
			TransformException {
		monitor.beginTask("Creating PDF", 100);

		try {
			Bundle bundle = Platform.getBundle(PLUGIN_ID);
			// FileLocator.toFileURL yields a file: URL, extracting the entry to disk when the
			// bundle is packed, so the template can be opened as a plain File.
			URL templateURL = FileLocator.toFileURL(bundle.getEntry("PDF/Main.template"));
			File templateFile = new File(templateURL.getFile());
			GroovyTemplate template = getGroovyRegistry().getGroovyTemplate(templateFile, null, getGroovyClassLoader());

			monitor.worked(10);

			// Earlier output is removed first. The force flag deletes it even when the workspace
			// is out of sync with the disk.
			if (outputFile.exists()) {
				outputFile.delete(true, null);
			}

			monitor.worked(10);

			Map<String, Object> map = new HashMap<String, Object>();
			// The template receives only file-system paths, not workspace resources. imagesDir is
			// the input's parent folder as a File.
			map.put("inputDocPath", inputFile.getLocation().toFile().getAbsolutePath());
			map.put("outputDocPath", outputFile.getLocation().toFile().getAbsolutePath());
			map.put("imagesDir", inputFile.getParent().getLocation().toFile());
			map.put("docPluginDirPath", new File(FileLocator.toFileURL(bundle.getEntry("/")).getFile()).getAbsolutePath());
			map.put("logger", Logger.getLogger("CydeRexConsoleLogger"));

			// Text written to this StringWriter is discarded; only what the evaluation does with
			// the paths in the map takes effect.
			template.evaluate(map, new StringWriter());
			monitor.worked(70);
			// Files created through plain paths are unknown to the workspace until this one-level
			// refresh of the output's folder, which consumes the last 10 of the 100 units.
			outputFile.getParent().refreshLocal(IResource.DEPTH_ONE, new SubProgressMonitor(monitor, 10));
		} finally {
			// Runs even on failure, closing the task begun above.
			monitor.done();
		}
	}

	public void createHTML(IFile inputFile, IFile outputFile, IProgressMonitor monitor) throws CoreException, IOException,
			TransformException, TransformerException, SAXException, ParserConfigurationException {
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
			// htmlDir repeats the output file's own path, and pathToRoot is a fixed one-level
			// relative prefix.
			map.put("htmlDir", outputFile.getLocation().toFile().getAbsolutePath());
			map.put("pathToRoot", "../");

			// Keys are canonical paths with the trailing .wrdoc removed, and values are display
			// labels. For example, /ws/docs/Intro.wrdoc maps key /ws/docs/Intro to its label.
			Map<String, String> validPaths = new HashMap<String, String>();

			@SuppressWarnings("unchecked")
			Iterator<File> i = FileUtils.iterateFiles(inputFile.getParent().getLocation().toFile(), new String[] {"wrdoc"}, true);

			while (i.hasNext()) {
				File candidate = i.next();
				// The suffix test is case-sensitive, and substringBeforeLast strips only the final
				// .wrdoc.
				if (candidate.getName().endsWith(".wrdoc")) {
					validPaths.put(StringUtils.substringBeforeLast(candidate.getCanonicalPath(), ".wrdoc"), getLabel(candidate));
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

	public void createEclipseHelpReference(IFile inputFile, IFolder outputFolder, IProgressMonitor monitor) throws CoreException,
			IOException, TransformException {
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
			// Refreshed to full depth, so files created anywhere below outputDirPath become
			// visible in the workspace.
			outputFolder.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 10));
		} finally {
			monitor.done();
		}
	}

	/**
	 * JAXP error listener that sends each warning, error and fatal error to the given logger with
	 * an empty message. None of its methods rethrows.
	 */
	private static final class LoggerErrorListener implements ErrorListener {
		private Logger logger;

		public LoggerErrorListener(Logger logger) {
			this.logger = logger;
		}

		public void error(TransformerException exception) throws TransformerException {
			logger.error("", exception);
		}

		public void fatalError(TransformerException exception) throws TransformerException {
			logger.fatal("", exception);
		}

		public void warning(TransformerException exception) throws TransformerException {
			logger.warn("", exception);
		}
	}

	/**
	 * Puts a space before every ASCII capital letter and then rejoins known acronyms, trimming the
	 * result. For example, "CydeRexXMLGuide" becomes " Web Ratio X M L Guide", then "CydeRex XML
	 * Guide". An empty label stays empty.
	 */
	private String getNormalizedLabel(String label) {
		String ret = label;

		Set<String> specialChars = new HashSet<String>();

		// Collecting the distinct capitals means each is replaced only once. Because a replacement
		// adds only a space before that same letter, the iteration order of the set does not
		// change the result.
		for (Character c : CharSetUtils.keep(label, "A-Z").toCharArray()) {
			specialChars.add(c.toString());
		}

		for (String specialChar : specialChars) {
			ret = StringUtils.replace(ret, specialChar, new StringBuilder(" ").append(specialChar).toString());
		}

		// Replacements run in order on the spaced text, and the lower-case rules match inside
		// words too, so "parsexml" becomes "parseXML".
		ret = StringUtils.replace(ret, "Web Ratio", "CydeRex");
		ret = StringUtils.replace(ret, "xsl", "XSL");
		ret = StringUtils.replace(ret, "xml", "XML");
		ret = StringUtils.replace(ret, "url", "URL");
		ret = StringUtils.replace(ret, "uri", "URI");
		ret = StringUtils.replace(ret, "X M L", "XML");
		ret = StringUtils.replace(ret, "X S L", "XSL");
		ret = StringUtils.replace(ret, "U R L", "URL");
		ret = StringUtils.replace(ret, "U R I", "URI");
		ret = StringUtils.replace(ret, "N S", "NS");
		ret = StringUtils.replace(ret, "O K", "OK");
		ret = StringUtils.replace(ret, "K O", "KO");
		// For example, "SendSMTPMail" is first spaced to " Send S M T P Mail", and this rule plus
		// the trim give "Send SMTP Mail".
		ret = StringUtils.replace(ret, "S M T P", "SMTP");
		ret = StringUtils.replace(ret, "W S D L", "WSDL");
		ret = StringUtils.replace(ret, "W R", "WR");
		ret = StringUtils.replace(ret, "B P M", "BPM");
		ret = StringUtils.replace(ret, "B A M", "BAM");

		return ret.trim();
	}

	/**
	 * Finds a display label for a .wrdoc file or a folder in the WRDoc.txt beside it, falling back
	 * to a normalized form of its name.
	 */
	private String getLabel(File file) {
		Map<String, String> labels = new HashMap<String, String>();

		File wrDocFile = new File(file.getParentFile(), "WRDoc.txt");
		if (wrDocFile.exists() && wrDocFile.isFile()) {
			List<String> fileLabels = new ArrayList<String>();

			try {
				// Non-blank lines are kept untrimmed. A read failure leaves the list empty, so
				// every name falls back to its normalized form.
				for (Object row : FileUtils.readLines(wrDocFile)) {
					String line = (String) row;
					if (!line.trim().equals("") && !line.trim().equals("\n") && !line.trim().equals("\r")) {
						fileLabels.add(line);
					}
				}
			} catch (IOException e) {
			}

			for (String row : fileLabels) {
				// Each line is split at its first bar, so "Intro|Getting started" maps Intro to
				// "Getting started". A line without a bar gets an empty label, a later duplicate
				// key overwrites the earlier one, and spaces around the bar stay part of key and
				// label.
				labels.put(StringUtils.substringBefore(row, "|"), StringUtils.substringAfter(row, "|"));
			}
		}

		if (file.isFile()) {
			// Regular files are looked up by name minus the final .wrdoc, so Intro.wrdoc uses key
			// Intro. A missing or blank label falls back to normalizing that stem.
			String ret = labels.get(StringUtils.substringBeforeLast(file.getName(), ".wrdoc"));
			if (StringUtils.isBlank(ret)) {
				return getNormalizedLabel(StringUtils.substringBeforeLast(file.getName(), ".wrdoc"));
			} else {
				return ret;
			}
		} else {
			// Anything that is not a regular file, such as a folder, is looked up by its full
			// name.
			String ret = labels.get(file.getName());
			if (StringUtils.isBlank(ret)) {
				return getNormalizedLabel(file.getName());
			} else {
				return ret;
			}
		}
	}

}
