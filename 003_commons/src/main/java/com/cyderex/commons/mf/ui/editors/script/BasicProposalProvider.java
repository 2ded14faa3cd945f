/*
 * Holds a script editor's text proposals and reads proposal configuration XML from an OSGi bundle,
 * either as bundle entries or as entries inside a JAR packed in the bundle. A path containing "!"
 * is split into the JAR location and the folder inside it. Each parsed document contributes its
 * root element, tagged with a "_path" attribute naming its source. Read and parse failures are
 * logged and skipped, so callers get partial or empty lists rather than exceptions.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TextProposal;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

class BasicProposalProvider implements IProposalProvider {
	protected static final Image STMT_IMAGE = MFImages.STATEMENT.get();
	protected static final Image INPUT_IMAGE = MFImages.SCRIPT_INPUT.get();
	protected static final Image DIRECTIVE_IMAGE = MFImages.DIRECTIVE.get();

    /**
     * The list of all possible proposals.
     */
    private List<TextProposal> textProposals = new ArrayList<TextProposal>();
    
    protected BasicProposalProvider() {
    }
    
    /**
     * Returns the field itself, so the caller's changes affect this provider.
     */
    public List<TextProposal> getTextProposals() {
		return textProposals;
	}
    
    public void sortProposals() {
    	Collections.sort(textProposals);
	}

	/**
	 * Adds a new proposal to this provider.
	 * @param field the proposal to be added
	 */
    public final void addTextProposal(TextProposal field) {
        textProposals.add(field);
    }
    
    /**
     * Returns null unless exactly one element was read, for example when the file is missing or
     * fails to parse.
     */
    protected static final Element readProposalConfig(String bundleID, String pathInBundle, String name) {
    	List<Element> configs = readProposalConfigs(bundleID, pathInBundle, name, true);
		return configs.size() == 1 ? configs.get(0) : null;
    }
    
    protected static final List<Element> readProposalConfigs(String bundleID, String pathInBundle, String pattern) {
    	return readProposalConfigs(bundleID, pathInBundle, pattern, false);
    }
    
    private static List<Element> readProposalConfigs(String bundleID, String pathInBundle, String pattern, boolean isFile) {
    	// Example: "lib/defs.jar!conf" splits into jar path "lib/defs.jar" and folder "conf". A
    	// path without "!" has one part and goes to the bundle-entry lookup.
    	String[] paths = StringUtils.split(pathInBundle, "!", 2);
    	if (paths.length > 1) {
    		return readProposalConfigsFromJAR(bundleID, paths[0], paths[1], pattern, isFile);
    	}
    	return readProposalConfigsFromFiles(bundleID, pathInBundle, pattern, isFile);
    }

	private static List<Element> readProposalConfigsFromJAR(String bundleID, String jarPath, String pathInJar, 
			String pattern, boolean isFile) {
		List<Element> configList = Collections.emptyList();
		Pattern searchPattern;
		
		if (!isFile) {
			// Converts the glob to a regex. With folder "conf" and pattern "*.xml", the quoted
			// "conf/" is followed by ".*?" and a quoted ".xml", so "conf/a.xml" matches. A "?"
			// becomes "." for one character. Since ".*?" also crosses "/", "conf/sub/a.xml"
			// matches too.
			StringBuffer s = new StringBuffer(Pattern.quote(pathInJar + "/"));
			Pattern p = Pattern.compile("[*?]|[^*?]+");
			Matcher m = p.matcher(pattern);
			while (m.find()) {
				if ("*".equals(m.group())) {
					m.appendReplacement(s, ".*?");
				} else if ("?".equals(m.group())) {
					m.appendReplacement(s, ".");
				} else {
					// Backslashes and dollar signs are escaped so appendReplacement inserts the
					// quoted literal as text instead of reading group references.
					m.appendReplacement(s, Pattern.quote(m.group()).replaceAll("[\\\\\\$]", "\\\\$0"));
				}
			}
			m.appendTail(s);
			searchPattern = Pattern.compile(s.toString());
		} else {
			// In single-file mode the entry name must equal folder/name exactly.
			searchPattern = Pattern.compile(Pattern.quote(pathInJar + "/" + pattern));
		}
		
		Bundle bundle = Platform.getBundle(bundleID);
		URL jarURL = bundle.getEntry(jarPath);
		if (jarURL != null) {
			JarURLConnection jarConnection = null;
			JarFile jarFile = null;
			try {
				URL url = new URL("jar:" + jarURL.toExternalForm() + "!/");
				jarConnection = (JarURLConnection) url.openConnection();
				jarFile = jarConnection.getJarFile();
				// The list becomes mutable only here. A missing entry or an early IO failure
				// leaves the immutable empty list.
				configList = new ArrayList<Element>();
				Enumeration<JarEntry> jarEntries = jarFile.entries();
				while (jarEntries.hasMoreElements()) {
					JarEntry jarEntry = jarEntries.nextElement();
		        	String jarEntryName = jarEntry.getName();
					if (!jarEntry.isDirectory() && searchPattern.matcher(jarEntryName).matches()) {
		        		try {
							configList.add(readProposalConfigFromStream(jarFile.getInputStream(jarEntry), 
									jarPath + "!" + jarEntryName));
						} catch (DocumentException e) {
							Logs.logError(e, "Could not parse " + jarPath + "!" + jarEntryName, MFUIPlugin.getDefault().getBundle());
						}
						// Single-file mode stops at the first matching entry, even when that entry
						// failed to parse.
						if (isFile) {
							break;
						}
					}
				}
			} catch (IOException e) {
				Logs.logError(e, "Could not read from " + jarURL, MFUIPlugin.getDefault().getBundle());
			} finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (Throwable e) {}
				}
			}
		}
		return configList;
	}

	private static List<Element> readProposalConfigsFromFiles(String bundleID, String basePath, String pattern, boolean isFile) {
		// Remains the immutable empty list when nothing is found; a single file yields an
		// immutable one-element list.
		List<Element> configList = Collections.emptyList();
		Bundle bundle = Platform.getBundle(bundleID);
		Enumeration<URL> urls = null;
		if (isFile) {
			URL url = bundle.getEntry(basePath + "/" + pattern);
			if (url != null) {
				try {
					Element element = readProposalConfigFromStream(url.openStream(), url.getPath());
					configList = Collections.singletonList(element);
				} catch (IOException e) {
					Logs.logError(e, "Could not read from " + url, MFUIPlugin.getDefault().getBundle());
				} catch (DocumentException e) {
					Logs.logError(e, "Could not parse " + url, MFUIPlugin.getDefault().getBundle());
				}
			}
		} else {
			// Non-recursive search of basePath, using the bundle's own file-name pattern matching.
			urls = bundle.findEntries(basePath, pattern, false);
			if (urls != null) {
				configList = new ArrayList<Element>();
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					try {
						Element element = readProposalConfigFromStream(url.openStream(), url.getPath());
						configList.add(element);
					} catch (IOException e) {
						Logs.logError(e, "Could not read from " + url, MFUIPlugin.getDefault().getBundle());
					} catch (DocumentException e) {
						Logs.logError(e, "Could not parse " + url, MFUIPlugin.getDefault().getBundle());
					}
				}
			}
		}
		return configList;
	}

	private static Element readProposalConfigFromStream(InputStream stream, String streamDescription) throws DocumentException {
		SAXReader xmlReader = new SAXReader();
		try {
			// Turns off resolution of external general and parameter entities; a parser lacking
			// these features keeps its defaults.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features; keep its defaults
		}
		try {
			Document doc = xmlReader.read(stream);
			Element element = doc.getRootElement();
			// Records the source, such as "lib/defs.jar!conf/a.xml" for JAR entries or the URL
			// path for bundle entries.
			element.addAttribute("_path", streamDescription);
			return element;
		} finally {
			// The stream is closed whether parsing succeeds or fails.
			IOUtils.closeQuietly(stream);
		}
	}

}
